import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The learned skills shown on the play screen, each at its place on the bar.
 */
public class SkillBar {

    /**
     * skills and places run in parallel by index; a place stays null until place() sets it.
     */
    Vector skills = new Vector();
    Vector places = new Vector();
    int last;

    /** Puts the skill on the bar, once; place() then places it. */
    public void add(SkillItem skill) {
        if (!this.skills.contains(skill)) {
            this.skills.addElement(skill);
            this.places.addElement(null);
        }
        // Set also when the skill is already there, so a later place() moves that entry instead of
        // adding one.
        this.last = this.skills.indexOf(skill);
    }

    /** Places the skill of the latest add() at x, y of the bar. */
    public void place(int x, int y) {
        this.places.setElementAt(new int[]{x, y}, this.last);
    }

    /** Draws the placed skills: a box each with the skill's initial and level. */
    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < this.skills.size(); ++i) {
            int[] place = (int[]) this.places.elementAt(i);
            // Unplaced skills are not drawn.
            if (place == null) {
                continue;
            }
            SkillItem skill = (SkillItem) this.skills.elementAt(i);
            Draw.drawPanel(g, x + place[0], y + place[1], 24, 24, true, 3);
            g.setColor(0);
            // The name must not be empty, as its first letter is drawn.
            g.drawString(SkillUtil.skillAt(skill.nodeId).name.substring(0, 1) + skill.level, x + place[0] + 3, y + place[1] + 4, 0);
        }
    }
}
