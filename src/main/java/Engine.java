import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game. The world itself (map, walking, fights) is not rebuilt: the play screen is a plain
 * stand-in that lists the NPCs of /option/npc.txt.
 */
public class Engine implements GameScreen {

    /**
     * GameCanvas sets this too, so helpers such as Draw.readTable can reach the canvas through it.
     */
    static GameCanvas canvas;
    static Sound sound = new Sound();
    static boolean musicEnabled;
    static Image arrowImage;
    /** the game's frame counter */
    static int tick;
    /** the NPC picked on the play screen */
    int npcIndex;
    Image[] npcHeads;
    Player player;
    PlayerMenuScreen playerMenu = new PlayerMenuScreen(this);
    boolean menuOpen;
    /** the open shop or bag panel, null while none is open */
    ShopPanel activePanel;
    /** the one-line status shown over the current screen; null hides it */
    String statusText;
    boolean statusScrolls;
    /** the message box that the next key closes; null while none is shown */
    String message;
    AnimationSet animSet = new AnimationSet();
    SkillBar skillBar = new SkillBar();
    /** {monster id, kills} for the monsters the tasks name */
    int[][] killCounts = {{0, 2}, {1, 0}};
    int maxSkillLevel = 5;

    public Engine(GameCanvas canvas, int slot) {
        Engine.canvas = canvas;
        // loadImage keeps an arrow that is already loaded, so a new Engine does not reload it.
        arrowImage = Draw.loadImage(arrowImage, "/ui/arrow.png");
        // The tables load before the player and before Chooser.load, which looks up skills with
        // SkillUtil.skillAt.
        NpcLoader.loadNpcs();
        ItemData.load();
        SkillUtil.load();
        TaskData.load();
        this.player = new Player();
        // Slot -1 starts a new game.
        if (slot >= 0) {
            new Chooser(this, canvas).load(slot);
        }
        this.npcHeads = new Image[NpcLoader.npcs.length];
        for (int i = 0; i < this.npcHeads.length; ++i) {
            this.npcHeads[i] = Draw.loadImage(null, NpcLoader.npcs[i].headImage);
        }
    }

    public void update() {
        ++tick;
        // Without a key only tick advances.
        if (GameCanvas.keyCode == 0) {
            return;
        }
        // One key goes to one layer only, in this order: message, menu, panel, then play.
        if (this.message != null) {
            this.message = null;
            return;
        }
        if (this.menuOpen) {
            this.playerMenu.update();
            return;
        }
        if (this.activePanel != null) {
            this.activePanel.handleInput();
            return;
        }
        switch (GameCanvas.keyCode) {
            // Number keys are 1 << (7 + n). So 512 is key 2, beside up; 32768 is key 8, beside
            // down; 4096 is key 5, beside fire.
            case 1:
            case 512:
                // The selection wraps around both ends.
                if (--this.npcIndex < 0) {
                    this.npcIndex = NpcLoader.npcs.length - 1;
                }
                break;
            case 2:
            case 32768:
                if (++this.npcIndex >= NpcLoader.npcs.length) {
                    this.npcIndex = 0;
                }
                break;
            case 16:
            case 4096:
                // a shopkeeper opens its shop, anyone else buys from the bag
                this.activePanel = new ShopPanel(this, this.npcIndex < ItemData.shopNames.length ? this.npcIndex : -1);
                break;
            case 32:
                this.menuOpen = true;
                this.playerMenu.open();
                break;
        }
    }

    public void render(Graphics g) {
        if (this.menuOpen) {
            this.playerMenu.paint(g);
        } else if (this.activePanel != null) {
            this.activePanel.paint(g);
        } else {
            paintScene(g);
            paintSceneOverlay(g);
            drawHud(g, 0);
        }
        // The status line is drawn over every screen, above the soft-key bar.
        if (this.statusText != null) {
            int y = canvas.screenHeight - 2 * GameCanvas.fontHeight - 4;
            g.setColor(0);
            g.fillRect(0, y, canvas.screenWidth, GameCanvas.fontHeight + 2);
            g.setColor(0xFFFFFF);
            int width = GameCanvas.font.stringWidth(this.statusText);
            int x = 2;
            if (this.statusScrolls && width > canvas.screenWidth - 4) {
                // runs in from the right edge and out at the left
                x = canvas.screenWidth - tick * 2 % (width + canvas.screenWidth);
            }
            Draw.drawString(canvas, g, this.statusText, x, y + 1, 0);
        }
        // The message box is drawn last so it covers everything else.
        if (this.message != null) {
            Draw.drawMessageBox(g, this.message, 0);
        }
    }

    /** Shows text on the status line; scrolls lets a line wider than the screen run across it. */
    public void showStatus(String text, boolean scrolls) {
        this.statusText = text;
        this.statusScrolls = scrolls;
    }

    /** Shows a message box that the next key closes. */
    public void showMessage(String text) {
        this.message = text;
    }

    /** Leaves the player menu or the shop and goes back to play. */
    public void resumeGame() {
        this.menuOpen = false;
        // This also hides the status line.
        this.statusText = null;
    }

    /** Ends the game and shows the main menu from its opening. */
    public void backToMenu() {
        MenuScreen menu = MenuScreen.getInstance(canvas);
        menu.reset();
        menu.loadMenu();
        // -1 keeps step from starting a game until MenuScreen sets 0.
        GameCanvas.screenState = -1;
        canvas.screen = menu;
    }

    /** The play screen's stand-in: one row per NPC with its head image and name. */
    public void paintScene(Graphics g) {
        g.setColor(0x3A5F2A);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        for (int i = 0; i < this.npcHeads.length; ++i) {
            // Rows are 30 pixels apart, with the name centred in a 24-pixel height.
            int y = 10 + i * 30;
            if (i == this.npcIndex) {
                g.setColor(0xFF8A00);
                g.fillRect(5, y - 2, canvas.screenWidth - 10, 28);
            }
            if (this.npcHeads[i] != null) {
                g.drawImage(this.npcHeads[i], 10, y, 0);
            }
            g.setColor(0xFFFFFF);
            g.drawString(NpcLoader.npcs[i].name, 40, y + (24 - GameCanvas.fontHeight) / 2, 0);
        }
    }

    /** Over the scene: the skill bar. */
    public void paintSceneOverlay(Graphics g) {
        // The bar sits above the status line and the soft-key bar.
        this.skillBar.draw(g, 0, canvas.screenHeight - GameCanvas.fontHeight - 60);
    }

    /** The soft-key bar: mode 0 draws the select and back labels, 1 only back. */
    public static void drawHud(Graphics g, int mode) {
        int y = canvas.screenHeight - GameCanvas.fontHeight;
        g.setColor(0xFFFFFF);
        if (mode == 0) {
            g.drawString("Ch\u1ecdn", 2, y, 0);
        }
        g.drawString("Tr\u1edf v\u1ec1", canvas.screenWidth - 2 - GameCanvas.font.stringWidth("Tr\u1edf v\u1ec1"), y, 0);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }
}
