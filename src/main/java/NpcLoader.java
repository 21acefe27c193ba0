public class NpcLoader {

    static NpcInfo[] npcs;

    public static void loadNpcs() {
        int i = 0;
        int pos = 0;
        String text = Engine.canvas.readText("/option/npc.txt");
        i = text.indexOf("=", text.indexOf("@count"));
        // Each search starts from the previous match, so records must appear in file order after
        // @count; a missing key or a non-numeric value throws.
        final int count = Integer.parseInt(text.substring(i + 1, text.indexOf("\r\n", i)));
        NpcLoader.npcs = new NpcInfo[count];
        for (int n = 0; n < count; ++n) {
            pos = text.indexOf("=", text.indexOf("@npc", i));
            final String name = text.substring(pos + 1, text.indexOf("|", pos));
            pos = text.indexOf("=", text.indexOf("@ani", pos));
            final int aniId = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            i = text.indexOf("=", text.indexOf("@imgHead", pos));
            final String headImage = text.substring(i + 1, text.indexOf("|", i));
            NpcLoader.npcs[n] = new NpcInfo();
            NpcLoader.npcs[n].name = name;
            NpcLoader.npcs[n].aniId = aniId;
            NpcLoader.npcs[n].headImage = headImage;
        }
    }
}
