import java.util.Hashtable;

/**
 * The player's animations, one per body type and hair style: /player/<body>_<hair>.ani.
 */
public class AnimationSet {

    Hashtable loaded = new Hashtable();

    /**
     * Each path is read once and then kept, so later calls return the same Animation.
     */
    public Animation get(int bodyType, int hairStyle) {
        String path = "/player/" + bodyType + "_" + hairStyle + ".ani";
        Animation anim = (Animation) this.loaded.get(path);
        if (anim == null) {
            anim = new Animation(path);
            this.loaded.put(path, anim);
        }
        return anim;
    }
}
