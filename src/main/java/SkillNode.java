/**
 * One node of the skill tree, a row of /option/skill.txt.
 */
public class SkillNode {

    /**
     * The grid cell; the node above sits at row - 1 in the same column.
     */
    int row;
    int col;
    /** the node's index in the tree, and of player.skillItems */
    int slot;
    int skillId;
    String name;
    /** the node's tier; 0 for a basic skill */
    int level;
    /** the item type the skill uses, or -1 */
    int requiredItem;
    /** where the learned skill sits on the skill bar */
    int[] pos;
    String description;
}
