/**
 * A learned skill.
 */
public class SkillItem {

    int skillId;
    /** the slot of its SkillNode */
    int nodeId;
    int level;

    /**
     * game is not kept; slot becomes nodeId, the index into SkillUtil.nodes.
     */
    public SkillItem(Engine game, int skillId, int slot, int level) {
        this.skillId = skillId;
        this.nodeId = slot;
        this.level = level;
    }
}
