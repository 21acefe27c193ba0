/**
 * One row of /option/npc.txt.
 */
public class NpcInfo {

    String name;
    int aniId;
    String headImage;
}
