/*
 * Runs the title and main menu as a screen driven by update, render and handleKey. An opening
 * sequence of phases 0 to 5 shows a music prompt, a flash, character and falling-page animations
 * and a white screen, then settles in phase 99 where the menu entries can be browsed. Selecting an
 * entry calls loadSubPage to fill options or sound state and then sets inSub, after which render
 * and handleKey switch on menuIndex to draw and drive that page. While introMode or inInfo is set,
 * a scrolling text view takes over update, render and key handling. loadMenu sets phase 0 and
 * loads what the phases draw; until it runs, phase stays -1 and no phase step matches.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameScreen {

    /**
     * Shared instance created on demand by getInstance; the static block sets it to null when the
     * class loads.
     */
    static MenuScreen instance;
    private GameCanvas canvas;
    private String url;
    /**
     * Names for the phase values; the switches in update and render compare against the literal
     * numbers 0 to 5 and 99 instead of these fields.
     */
    private final byte stateHidden, stateShown, stateWait, stateFade, stateDone, stateLast, stateEnd;
    /**
     * Current opening phase: -1 before loadMenu, 0 to 5 while the opening plays, 99 once the menu
     * can be browsed.
     */
    private byte phase;
    /**
     * Selected main-menu entry; it also chooses the menuText row that is drawn and the page that
     * loadSubPage prepares.
     */
    private int menuIndex;
    /**
     * Position inside a sub-page: the option row on page 1, the value handed to and returned by
     * drawTextScroll on pages 3 and 4, and row 0 (music toggle) or row 1 (volume) on page 2.
     */
    private int cursor;
    private int itemCount;
    /**
     * Highest menuIndex reachable when cycling; loadMenu derives it from itemCount and hasKeypad.
     */
    private int lastIndex;
    private Image menuText;
    private Animation menuAnim;
    private Image menuBg, titleImg, musicImg, bgImg;
    private Animation questionAnim, renAnim1, renAnim2, pageAnim;
    /**
     * Three falling page sprites, each holding x, y and an animation frame.
     */
    private int[][] sprites;
    private Image tgImg;
    /**
     * Height of one menuText row and width of the strip, measured from the image in loadMenu.
     */
    private int textRowH, textWidth;
    /**
     * True while a page chosen from the menu is shown in place of the main menu.
     */
    private boolean inSub;
    private String[] options;
    private static int tick;
    private boolean soundOn;
    /**
     * Volume in steps of 10; update clamps it to 0..100 while page 2 is open.
     */
    private int volume;
    private boolean introMode;
    /**
     * The two header images of the intro text; introFrame picks which one paints.
     */
    private Image[] startImgs;
    /**
     * Stays 0 until updateIntro's counter passes 100, then becomes 1.
     */
    private int introFrame;
    int scrollY;
    /**
     * Fill colour of phase 1: black until its fourth step, then white.
     */
    int flashColor;
    /**
     * Counter reused by every phase: an animation frame in phases 0, 2 and 4, a plain step count
     * in 1, 3 and 5, and the delay counter in updateIntro.
     */
    int frame;
    /**
     * Top y of the first scrolling text line in intro and info modes; starts at the screen height
     * and decreases by one per update.
     */
    int introY;
    Image introImg;
    /**
     * Parallel tables indexed by the same random pick in startInfo: the link to open, the text to
     * wrap and the image to show.
     */
    static String[] urls;
    static String[] textFiles;
    static String[] imageNames;
    String[] introLines;
    /**
     * While set, update only scrolls and render only paints the info page.
     */
    boolean inInfo;
    boolean inDialog;
    /**
     * Set by selecting a page-1 option that ends in "Không"; while set, the move and back keys on
     * that page return before doing anything.
     */
    boolean confirmSave;
    /**
     * Chooses the right-hand label and the key-64 action on the info page: exit the game when
     * true, return to the menu when false.
     */
    boolean showExit;

    /**
     * Sets the same defaults as the canvas constructor but does not assign canvas.
     */
    public MenuScreen() {
        stateHidden = 0;
        stateShown = 1;
        stateWait = 2;
        stateFade = 3;
        stateDone = 4;
        stateLast = 5;
        stateEnd = 99;
        phase = -1;
        itemCount = 7;
        menuText = null;
        menuAnim = null;
        menuBg = null;
        titleImg = null;
        musicImg = null;
        bgImg = null;
        questionAnim = null;
        renAnim1 = null;
        renAnim2 = null;
        pageAnim = null;
        sprites = null;
        tgImg = null;
        inSub = false;
        options = null;
        soundOn = false;
        volume = 20;
        introMode = false;
        startImgs = null;
        introFrame = 0;
        scrollY = 0;
        flashColor = 0;
        frame = 2;
        introImg = null;
        inInfo = false;
        inDialog = false;
        confirmSave = false;
        showExit = true;
    }

    /**
     * Creates the instance with the given canvas only on the first call; later calls return it
     * unchanged and their argument is not used.
     */
    public static MenuScreen getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new MenuScreen(canvas);
        }
        return instance;
    }

    /**
     * Starts at phase -1 with seven menu items, volume 20 and showExit true; the canvas supplies
     * screen size, frame counts, text reading, repaint and exit.
     */
    public MenuScreen(GameCanvas canvas) {
        this.stateHidden = 0;
        this.stateShown = 1;
        this.stateWait = 2;
        this.stateFade = 3;
        this.stateDone = 4;
        this.stateLast = 5;
        this.stateEnd = 99;
        this.phase = -1;
        this.itemCount = 7;
        this.menuText = null;
        this.menuAnim = null;
        this.menuBg = null;
        this.titleImg = null;
        this.musicImg = null;
        this.bgImg = null;
        this.questionAnim = null;
        this.renAnim1 = null;
        this.renAnim2 = null;
        this.pageAnim = null;
        this.sprites = null;
        this.tgImg = null;
        this.inSub = false;
        this.options = null;
        this.soundOn = false;
        this.volume = 20;
        this.introMode = false;
        this.startImgs = null;
        this.introFrame = 0;
        this.scrollY = 0;
        this.flashColor = 0;
        this.frame = 2;
        this.introImg = null;
        this.inInfo = false;
        this.inDialog = false;
        this.confirmSave = false;
        this.showExit = true;
        this.canvas = canvas;
    }
    
    /**
     * Drops the menu's images, animations, sprites and option list and returns to phase -1 with
     * cursor and menuIndex at 0, so loadMenu has to run again before the opening can play. Volume,
     * soundOn and confirmSave keep their values.
     */
    public void reset() {
        this.cursor = 0;
        this.menuIndex = 0;
        this.phase = -1;
        this.options = null;
        this.tgImg = null;
        this.menuText = null;
        this.menuAnim = null;
        this.inSub = false;
        this.menuBg = null;
        this.titleImg = null;
        this.questionAnim = null;
        this.renAnim1 = null;
        this.renAnim2 = null;
        this.pageAnim = null;
        this.startImgs = null;
        this.musicImg = null;
        this.bgImg = null;
        this.sprites = null;
    }

    /**
     * Loads what the opening and the menu draw and starts phase 0 at frame 0.
     */
    public void loadMenu() {
        this.startImgs = new Image[2];
        this.inInfo = false;
        this.phase = 0;
        this.menuIndex = 0;
        this.pageAnim = new Animation("/menu/page.ani");
        // For each sprite, x is the screen width plus a random offset, y is 60 minus a random
        // offset, and the third slot is a random starting frame.
        this.sprites = new int[3][3];
        for (int i = 0; i < 3; ++i) {
            this.sprites[i][0] = this.canvas.screenWidth + Draw.randomInt(this.canvas.screenWidth);
            this.sprites[i][1] = 60 - Draw.randomInt(30);
            this.sprites[i][2] = Draw.randomInt(6);
        }
        // Loaded only when absent; handleKey applies the same check when it skips to phase 99.
        if (this.titleImg == null) {
            this.titleImg = Draw.loadImage(this.titleImg, "/menu/title1.png");
        }
        this.questionAnim = new Animation("/menu/mo.ani");
        this.bgImg = Draw.loadImage(this.bgImg, "/UIbg.png");
        this.musicImg = Draw.loadImage(this.musicImg, "/music.png");
        // With itemCount 7, a keypad device gets lastIndex 7 - 1 = 6 and any other gets 6 - 1 = 5,
        // so only keypad devices can reach entry 6.
        if (GameCanvas.hasKeypad) {
            this.lastIndex = this.itemCount;
        } else {
            this.lastIndex = this.itemCount - 1;
        }
        --this.lastIndex;
        this.menuText = Draw.loadImage(this.menuText, "/menu/menutext.png");
        this.menuAnim = new Animation("/menu/menudi.ani");
        // menuText is treated as a vertical strip of itemCount equal rows; a 140-pixel-tall image
        // with 7 entries gives 20-pixel rows.
        this.textRowH = this.menuText.getHeight() / this.itemCount;
        this.textWidth = this.menuText.getWidth();
        if (GameCanvas.touchScreen) {
            this.tgImg = Draw.loadImage(this.tgImg, "/tg.png");
        }
        this.menuBg = Draw.loadImage(this.menuBg, "/menu/menubg.png");
        // Copies the canvas's current size into the fields that the drawing and sprite code read.
        this.canvas.screenWidth = this.canvas.getWidth();
        this.canvas.screenHeight = this.canvas.getHeight();
        this.frame = 0;
    }

    /**
     * Advances by one step: keys are handled first, then either the info or intro text scrolls and
     * the method returns, or the current opening phase steps and the sprites and page-2 values are
     * updated.
     */
    public void update() {
        ++tick;
        // keyCode is shared with the canvas and is not cleared here; handleKey runs on every
        // update in which it is non-zero.
        if (GameCanvas.keyCode != 0) {
            this.handleKey();
        }
        if (this.inInfo) {
            scrollIntro();
            return;
        }
        if (this.introMode) {
            updateIntro();
            return;
        }
        switch (this.phase) {
            case 0: {
                // Phase 0 steps the question animation on every third canvas frame.
                if (this.canvas.frameCount % 3 == 0) {
                    ++this.frame;
                }
                // frameCount - 1 is the last frame index; on reaching it the question animation is
                // dropped and the two character animations used from phase 1 onward are loaded.
                if (this.frame == Animation.frameCount(this.questionAnim, 0) - 1) {
                    this.questionAnim = null;
                    this.renAnim2 = new Animation("/menu/ren2.ani");
                    this.renAnim1 = new Animation("/menu/ren1.ani");
                    this.frame = 0;
                    this.flashColor = 0;
                    this.phase = 1;
                    break;
                }
                break;
            }
            // Phase 1 counts updates: the fill stays black for steps 1 to 3, turns white at step
            // 4, and phase 2 begins at step 6.
            case 1: {
                ++this.frame;
                if (this.frame == 4) {
                    this.flashColor = 16777215;
                    break;
                }
                if (this.frame == 6) {
                    this.phase = 2;
                    this.frame = 0;
                    break;
                }
                break;
            }
            case 2: {
                // Phase 2 steps renAnim2 on every fourth canvas frame; render covers the scene
                // behind it with black while frame is below 7.
                if (this.canvas.frameCount % 4 == 0) {
                    ++this.frame;
                }
                if (this.frame == Animation.frameCount(this.renAnim2, 0) - 1) {
                    this.renAnim2 = null;
                    this.pageAnim = new Animation("/menu/page.ani");
                    this.frame = 0;
                    this.phase = 3;
                    break;
                }
                break;
            }
            // Phase 3 holds for 30 updates while the page sprites fall.
            case 3: {
                ++this.frame;
                if (this.frame == 30) {
                    this.frame = 0;
                    this.phase = 4;
                    break;
                }
                break;
            }
            // Phase 4 steps the menu animation on every second canvas frame until its last frame.
            case 4: {
                if (this.canvas.frameCount % 2 == 0) {
                    ++this.frame;
                }
                if (this.frame == Animation.frameCount(this.menuAnim, 0) - 1) {
                    this.frame = 0;
                    this.phase = 5;
                    break;
                }
                break;
            }
            // Phase 5 keeps a white screen for 8 updates, then the menu becomes browsable in phase
            // 99.
            case 5: {
                ++this.frame;
                if (this.frame == 8) {
                    this.frame = 0;
                    this.phase = 99;
                    break;
                }
                break;
            }
        }
        // Sprites move only in the phases that draw them; the array comes from loadMenu.
        if (this.phase == 3 || this.phase == 4 || this.phase == 99) {
            for (int i = 0; i < 3; ++i) {
                // Each step moves a sprite left by 3 plus a random amount and down by a random
                // amount; passing the left edge or the bottom puts it 20 pixels past the right
                // edge at a new height.
                this.sprites[i][0] -= 3 + Draw.randomInt(3);
                this.sprites[i][1] += Draw.randomInt(5);
                if (this.sprites[i][0] < 0 || this.sprites[i][1] > this.canvas.screenHeight) {
                    this.sprites[i][0] = this.canvas.screenWidth + 20;
                    this.sprites[i][1] = 60 - Draw.randomInt(30);
                }
                // The frame advances on every third canvas frame and wraps from 6 back to 0, so it
                // stays within 0 to 5.
                if (this.canvas.frameCount % 3 == 1) {
                    ++this.sprites[i][2];
                }
                if (this.sprites[i][2] == 6) {
                    this.sprites[i][2] = 0;
                }
            }
        }
        // On the sound page, handleKey changes cursor and volume without bounds; here the cursor
        // wraps between rows 0 and 1 and the volume is clamped, so 100 plus one step of 10 gives
        // 110 and is set back to 100.
        if (this.inSub && this.menuIndex == 2) {
            if (this.cursor < 0) {
                this.cursor = 1;
            } else if (this.cursor > 1) {
                this.cursor = 0;
            }
            if (this.volume < 0) {
                this.volume = 0;
            } else if (this.volume > 100) {
                this.volume = 100;
            }
        }
    }

    /**
     * Paints the active mode: the main-menu branch draws by phase, the sub-page branch by
     * menuIndex over a shared background panel.
     */
    public void render(Graphics g) {
        if (this.inInfo) {
            this.paintInfo(g);
            return;
        }
        if (this.introMode) {
            this.paintIntro(g);
            return;
        }
        if (!this.inSub) {
            switch (this.phase) {
                case 0: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    g.drawImage(this.musicImg, this.canvas.screenWidth / 2 - 15, this.canvas.screenHeight / 2 - 30, 0);
                    g.setColor(0);
                    g.drawString("Music\uff1f", (this.canvas.screenWidth - GameCanvas.font.stringWidth("Music\uff1f")) / 2, this.canvas.screenHeight / 2, 0);
                    g.drawString("Yes", 0, this.canvas.screenHeight - GameCanvas.fontHeight, 0);
                    g.drawString("No", this.canvas.screenWidth - GameCanvas.font.stringWidth("No"), this.canvas.screenHeight - GameCanvas.fontHeight, 0);
                    Animation.draw(this.questionAnim, g, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2, 0, this.frame, false);
                    break;
                }
                case 1: {
                    g.setColor(this.flashColor);
                    g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    break;
                }
                case 2: {
                    g.setColor(0);
                    g.drawImage(this.menuBg, 0, 0, 0);
                    Animation.draw(this.renAnim1, g, this.canvas.screenWidth / 2 + 25, this.canvas.screenHeight / 2, 0, 0, false);
                    // During the first seven frames a black fill is drawn over the background and
                    // renAnim1 but under renAnim2, so only renAnim2 is visible.
                    if (this.frame < 7) {
                        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    }
                    Animation.draw(this.renAnim2, g, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2, 0, this.frame, false);
                    break;
                }
                case 3: {
                    g.drawImage(this.menuBg, 0, 0, 0);
                    // renAnim1 cycles frames 0 to 2, one step per three canvas frames; frameCount
                    // 10 gives 10 / 3 % 3 = 0 and frameCount 12 gives 4 % 3 = 1.
                    Animation.draw(this.renAnim1, g, this.canvas.screenWidth / 2 + 25, this.canvas.screenHeight / 2, 0, this.canvas.frameCount / 3 % 3, false);
                    for (int i = 0; i < 3; ++i) {
                        Animation.draw(this.pageAnim, g, this.sprites[i][0], this.sprites[i][1], 0, this.sprites[i][2], false);
                    }
                    break;
                }
                case 4: {
                    g.drawImage(this.menuBg, 0, 0, 0);
                    Animation.draw(this.renAnim1, g, this.canvas.screenWidth / 2 + 25, this.canvas.screenHeight / 2, 0, this.canvas.frameCount / 3 % 3, false);
                    Animation.draw(this.menuAnim, g, 120, this.canvas.screenHeight / 2 + 125, 0, this.frame, false);
                    for (int i = 0; i < 3; ++i) {
                        Animation.draw(this.pageAnim, g, this.sprites[i][0], this.sprites[i][1], 0, this.sprites[i][2], false);
                    }
                    break;
                }
                case 5: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    break;
                }
                case 99: {
                    g.drawImage(this.menuBg, 0, 0, 0);
                    Animation.draw(this.renAnim1, g, this.canvas.screenWidth / 2 + 25, this.canvas.screenHeight / 2, 0, this.canvas.frameCount / 3 % 3, false);
                    g.drawImage(this.titleImg, 20, 20, 0);
                    Animation.draw(this.menuAnim, g, 120, this.canvas.screenHeight / 2 + 125, 1, this.canvas.frameCount / 3 % 4, false);
                    // Passes the row size and menuIndex so that the selected entry's row of the
                    // menuText strip is drawn centred under the animation.
                    Draw.drawCell(g, this.menuText, (this.canvas.screenWidth - this.textWidth) / 2, this.canvas.screenHeight / 2 + 114, this.textWidth, this.textRowH, this.menuIndex);
                    // tgImg is loaded only on touch screens, so it is drawn only under the same
                    // check.
                    if (GameCanvas.touchScreen) {
                        g.drawImage(this.tgImg, this.canvas.screenWidth - this.tgImg.getWidth(), this.canvas.screenHeight - this.tgImg.getHeight(), 0);
                    }
                    for (int i = 0; i < 3; ++i) {
                        Animation.draw(this.pageAnim, g, this.sprites[i][0], this.sprites[i][1], 0, this.sprites[i][2], false);
                    }
                    break;
                }
            }
        } else {
            g.drawImage(this.bgImg, 0, 0, 0);
            Draw.drawPanel(g, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, false, 2);
            switch (this.menuIndex) {
                case 1: {
                    Draw.drawTextScroll(this.canvas, g, this.options, this.cursor, 10, 10, this.canvas.screenWidth - 20, this.canvas.screenHeight - 20, true);
                    Engine.drawHud(g, 0);
                    // The confirmation bar is a panel one font height plus 10 pixels tall, centred
                    // vertically, with the prompt centred on it.
                    if (this.confirmSave) {
                        Draw.drawPanel(g, 0, (this.canvas.screenHeight - (GameCanvas.fontHeight + 10)) / 2, this.canvas.screenWidth, GameCanvas.fontHeight + 10, true, 3);
                        g.setColor(0);
                        g.drawString("L\u01b0u tr\u1eef kh\u00f4ng", (this.canvas.screenWidth - GameCanvas.font.stringWidth("L\u01b0u tr\u1eef kh\u00f4ng")) / 2, (this.canvas.screenHeight - GameCanvas.fontHeight) / 2, 0);
                        break;
                    }
                    break;
                }
                case 2: {
                    g.setColor(16777215);
                    // The white highlight sits under the first label when sound is on and is
                    // shifted half a screen to the right, under the second label, when it is off.
                    g.fillRect((this.canvas.screenWidth / 2 - GameCanvas.charWidth * 5) / 2 + ((this.soundOn) ? 0 : (this.canvas.screenWidth / 2)), (this.canvas.screenHeight / 2 - GameCanvas.fontHeight) / 2 - 2, GameCanvas.charWidth * 5, GameCanvas.fontHeight + 4);
                    // Row 1 also highlights the volume label in the middle of the screen.
                    if (this.cursor == 1) {
                        g.fillRect((this.canvas.screenWidth / 2 - GameCanvas.charWidth * 4) / 2, this.canvas.screenHeight / 2 - GameCanvas.fontHeight / 2 - 2, GameCanvas.charWidth * 4, GameCanvas.fontHeight + 4);
                    }
                    g.setColor(0);
                    g.drawString("M\u1edf nh\u1ea1c", (this.canvas.screenWidth / 2 - GameCanvas.charWidth * 3) / 2, (this.canvas.screenHeight / 2 - GameCanvas.fontHeight) / 2, 0);
                    g.drawString("T\u1eaft nh\u1ea1c", (this.canvas.screenWidth / 2 - GameCanvas.charWidth * 3) / 2 + this.canvas.screenWidth / 2, (this.canvas.screenHeight / 2 - GameCanvas.fontHeight) / 2, 0);
                    g.drawString("\u00c2m l\u01b0\u1ee3ng", (this.canvas.screenWidth / 2 - GameCanvas.charWidth * 2) / 2, this.canvas.screenHeight / 2 - GameCanvas.fontHeight / 2, 0);
                    g.setColor(16777215);
                    // volume bars: filled up to the current level, the current one in red
                    final int filledBars = this.volume / 10;
                    // Bars are 1/20 of the width less margins and spaced two widths apart, and bar
                    // i is barStep * i taller than bar 0; with width 240, barWidth is 11 and bar 3
                    // starts at x = 5 + 10 + 11 * 3 * 2 = 81.
                    final int barWidth = (this.canvas.screenWidth - 20) / 20;
                    final int barStep = (this.canvas.screenHeight - 20) / 22;
                    for (int i = 0; i < 10; ++i) {
                        // Volume 20 gives filledBars 2: bars 0 and 1 are filled, bar 2 is filled
                        // red and the rest are outlines; at volume 100 all ten are filled and none
                        // is red.
                        if (i < filledBars) {
                            g.fillRect(barWidth / 2 + 10 + barWidth * i * 2, this.canvas.screenHeight - 20 - barStep * i, barWidth, barStep * i + 10);
                        } else if (i == filledBars) {
                            g.setColor(16711680);
                            g.fillRect(barWidth / 2 + 10 + barWidth * i * 2, this.canvas.screenHeight - 20 - barStep * i, barWidth, barStep * i + 10);
                            g.setColor(16777215);
                        } else {
                            g.drawRect(barWidth / 2 + 10 + barWidth * i * 2, this.canvas.screenHeight - 20 - barStep * i, barWidth, barStep * i + 10);
                        }
                    }
                    Engine.drawHud(g, 0);
                    break;
                }
                case 3:
                case 4: {
                    g.setColor(16777215);
                    // drawTextScroll's return value is stored as the new cursor, so the next key
                    // press starts from the position it reports.
                    this.cursor = Draw.drawTextScroll(this.canvas, g, this.options, this.cursor, 10, 10, this.canvas.screenWidth - 20, this.canvas.screenHeight - 20, false);
                    Engine.drawHud(g, 1);
                    break;
                }
            }
        }
    }

    /**
     * Picks one random index into the three parallel tables, loads that image, remembers that link
     * and wraps that text to 20 pixels under the screen width, then starts info mode with the text
     * below the screen.
     */
    void startInfo() {
        final int i = Draw.randomInt(MenuScreen.imageNames.length);
        this.introY = this.canvas.getHeight();
        this.introImg = Draw.loadImage(this.introImg, MenuScreen.imageNames[i]);
        this.url = MenuScreen.urls[i];
        this.introLines = Draw.wrapText(MenuScreen.textFiles[i], this.canvas.getWidth() - 20, Engine.canvas);
        this.inInfo = true;
    }

    /**
     * Loads both header images into the array allocated by loadMenu, wraps the /intro text without
     * its first character to 10 pixels under the screen width, and starts intro mode with the text
     * below the screen.
     */
    void startIntro() {
        this.introY = this.canvas.getHeight();
        this.startImgs[0] = Draw.loadImage(this.startImgs[0], "/menu/start1.png");
        this.startImgs[1] = Draw.loadImage(this.startImgs[1], "/menu/start2.png");
        final String text = this.canvas.readText("/intro");
        // The first character of the file is dropped, as the help page in loadSubPage also does.
        this.introLines = Draw.wrapText(text.substring(1, text.length()), this.canvas.getWidth() - 10, Engine.canvas);
        this.introMode = true;
    }

    /**
     * Draws the lines from introY with a 3-pixel gap, then paints the top 60 pixels and the bottom
     * line band black, so the text scrolls behind the header image and the skip label. The
     * caller's colour is restored at the end.
     */
    void paintIntro(final Graphics g) {
        final int col = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(255, 255, 255);
        final int lineHeight = GameCanvas.font.getHeight();
        final int lineGap = 3;
        for (int i = 0; i < this.introLines.length; ++i) {
            g.drawString(this.introLines[i], 5, this.introY + i * (lineHeight + lineGap), 0);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), 60);
        if (this.startImgs[this.introFrame] != null) {
            g.drawImage(this.startImgs[this.introFrame], 0, 0, 0);
        }
        g.fillRect(0, this.canvas.screenHeight - lineHeight, this.canvas.getWidth(), lineHeight);
        g.setColor(255, 255, 255);
        g.drawString("B\u1ecf qua", this.canvas.screenWidth - GameCanvas.font.stringWidth("B\u1ecf qua"), this.canvas.screenHeight - lineHeight, 0);
        g.setColor(col);
    }

    /**
     * Same layout as paintIntro, with introImg centred in the header, a fixed left label, and a
     * right label that follows showExit.
     */
    void paintInfo(final Graphics g) {
        final int col = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(255, 255, 255);
        final int lineHeight = GameCanvas.font.getHeight();
        final int lineGap = 3;
        for (int i = 0; i < this.introLines.length; ++i) {
            g.drawString(this.introLines[i], 5, this.introY + i * (lineHeight + lineGap), 0);
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.screenWidth, 60);
        if (this.introImg != null) {
            g.drawImage(this.introImg, (this.canvas.screenWidth - this.introImg.getWidth()) / 2, 0, 0);
        }
        g.fillRect(0, this.canvas.screenHeight - lineHeight, this.canvas.getWidth(), lineHeight);
        g.setColor(255, 255, 255);
        g.drawString("\u0110\u1ec3 xem", 0, this.canvas.screenHeight - lineHeight, 0);
        String s = "V\u1ec1";
        if (this.showExit) {
            s = "Tho\u00e1t";
        }
        g.drawString(s, this.canvas.screenWidth - GameCanvas.font.stringWidth(s), this.canvas.screenHeight - lineHeight, 0);
        g.setColor(col);
    }

    /**
     * Scrolls the text and, while the first header image is shown, counts frames; once frame
     * passes 100 the second image is shown and counting stops.
     */
    void updateIntro() {
        this.scrollIntro();
        if (this.introFrame == 1) {
            return;
        }
        ++this.frame;
        if (this.frame > 100) {
            this.introFrame = 1;
        }
    }

    /**
     * Moves the text up one pixel per update. Once the block has passed the 60-pixel header, it
     * restarts at the bottom. The limit steps by lineHeight plus the 3-pixel gap, as the painting
     * does.
     */
    void scrollIntro() {
        --this.introY;
        final int lineHeight = GameCanvas.font.getHeight();
        // With 10 lines and a 12-pixel font the block spans 150 pixels, so introY wraps back to
        // the screen height when it drops below 60 - 150 = -90.
        if (this.introY < 60 - this.introLines.length * (lineHeight + 3)) {
            this.introY = this.canvas.getHeight();
        }
    }

    /**
     * Only key code 64 acts here: it sets the canvas screen state to 0, leaves intro mode and
     * resets the menu, which drops its images and returns phase to -1.
     */
    void handleIntroKey() {
        switch (GameCanvas.keyCode) {
            case 64: {
                GameCanvas.screenState = 0;
                this.introMode = false;
                this.reset();
            }
    	}
    }

    /**
     * The select keys ask the platform to open the link chosen by startInfo; key 64 either exits
     * the game or, when showExit is false, returns to the menu and sets showExit back to true for
     * the next visit.
     */
    void handleInfoKey() {
        switch (GameCanvas.keyCode) {
            case 16:
            case 32:
            case 4096: {
                try {
                    // Resources are released before the platform request, and failures of either
                    // step are ignored, so the request is attempted even if the release throws.
                    this.canvas.releaseResources();
                } catch (Exception ex) {}
                try {
                    this.canvas.midlet.platformRequest(this.url);
                } catch (ConnectionNotFoundException ex) {}
                break;
            }
            case 64: {
                if (this.showExit) {
                    this.canvas.exitGame();
                    break;
                }
                this.inSub = false;
                this.inInfo = false;
                this.showExit = true;
                this.canvas.repaint();
            }
    	}
    }

    /**
     * Prepares the page for menuIndex; handleKey sets inSub right after this returns.
     */
    public void loadSubPage() {
        switch (this.menuIndex) {
            case 0: {
                this.startIntro();
                break;
            }
            // Page 1 lists the canvas's first three option labels; handleKey wraps the cursor over
            // exactly these three rows.
            case 1: {
                this.options = new String[3];
                this.options[0] = this.canvas.optionLabels[0];
                this.options[1] = this.canvas.optionLabels[1];
                this.options[2] = this.canvas.optionLabels[2];
                break;
            }
            // Page 2 starts from the engine's current music flag, while volume keeps the value it
            // last had.
            case 2: {
                this.soundOn = Engine.musicEnabled;
                break;
            }
            // Page 3 wraps the /help text without its first character to 40 pixels under the
            // screen width; page 4 wraps the canvas's helpText to the same width.
            case 3: {
                final String text = this.canvas.readText("/help");
                this.options = Draw.wrapText(text.substring(1, text.length()), this.canvas.screenWidth - 40, this.canvas);
                break;
            }
            case 4: {
                this.options = Draw.wrapText(this.canvas.helpText, this.canvas.screenWidth - 40, this.canvas);
                break;
            }
            // Entry 5 exits at once on devices without a touch screen and opens the random info
            // page on touch screens.
            case 5: {
                if (!GameCanvas.touchScreen) {
                    this.canvas.exitGame();
                    break;
                }
                this.startInfo();
                break;
            }
            // Entry 6 releases resources and asks the platform to open the canvas's help link,
            // ignoring failures; inSub is still set afterwards by handleKey.
            case 6: {
                try {
                    this.canvas.releaseResources();
                } catch (Exception ex) {}
                try {
                    this.canvas.midlet.platformRequest(GameCanvas.helpUrl);
                } catch (ConnectionNotFoundException ex) {}
                break;
            }
        }
    }

    /**
     * When the menu is not idle, any select key skips the opening straight to phase 99 and loads
     * what that phase draws. Every path through the main menu and its pages ends in a repaint,
     * unless the save-confirmation state returns early.
     */
    public void handleKey() {
        if (this.inInfo) {
            this.handleInfoKey();
            return;
        }
        if (this.introMode) {
            this.handleIntroKey();
            return;
        }
        if (!this.inSub) {
            // Until the opening reaches phase 99, keys outside the select group do nothing.
            if (this.phase != 99) {
                switch (GameCanvas.keyCode) {
                    case 16:
                    case 32:
                    case 4096: {
                        this.phase = 99;
                        if (this.titleImg == null) {
                            this.titleImg = Draw.loadImage(this.titleImg, "/menu/title1.png");
                        }
                        if (this.renAnim1 == null) {
                            this.renAnim1 = new Animation("/menu/ren1.ani");
                        }
                        this.frame = 0;
                    }
            	}
            } else {
                switch (GameCanvas.keyCode) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048: {
                        // The first key group decrements menuIndex and wraps below 0 to lastIndex,
                        // and the second increments it and wraps past lastIndex to 0; with
                        // lastIndex 5, index 0 becomes 5 and index 5 becomes 0.
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = this.lastIndex;
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 8:
                    case 8192:
                    case 32768: {
                        ++this.menuIndex;
                        if (this.menuIndex > this.lastIndex) {
                            this.menuIndex = 0;
                            break;
                        }
                        break;
                    }
                    // The page is prepared before inSub switches rendering to it, so render finds
                    // its options or sound state ready.
                    case 16:
                    case 32:
                    case 4096: {
                        this.loadSubPage();
                        this.inSub = true;
                        break;
                    }
                    // On touch screens key 64 opens the info page with showExit false, so key 64
                    // on that page returns to the menu instead of exiting.
                    case 64: {
                        if (GameCanvas.touchScreen) {
                            this.startInfo();
                            this.showExit = false;
                        }
                        break;
                    }
                }
            }
        } else if (this.menuIndex != 1 && this.menuIndex != 3 && this.menuIndex != 4) {
            // Among the pages handled in this branch, only page 2 reacts to keys.
            if (this.menuIndex == 2) {
                switch (GameCanvas.keyCode) {
                    case 1:
                    case 512: {
                        // Cursor and volume change without bounds here; update wraps the cursor
                        // and clamps the volume.
                        --this.cursor;
                        break;
                    }
                    case 2:
                    case 32768: {
                        ++this.cursor;
                        break;
                    }
                    case 4:
                    case 2048: {
                        // On row 0 both of the next key groups toggle soundOn; on row 1 they lower
                        // or raise the volume by 10.
                        if (this.cursor == 0) {
                            if (this.soundOn) {
                                this.soundOn = false;
                                break;
                            }
                            this.soundOn = true;
                            break;
                        } else {
                            this.volume -= 10;
                            break;
                        }
                    }
                    case 8:
                    case 8192: {
                        if (this.cursor == 0) {
                            if (this.soundOn) {
                                this.soundOn = false;
                                break;
                            }
                            this.soundOn = true;
                            break;
                        } else {
                            this.volume += 10;
                            break;
                        }
                    }
                    // Select applies the volume, passes track 0 when sound is on or -1 when it is
                    // off, and leaves the page.
                    case 16:
                    case 32:
                    case 4096: {
                        Engine.sound.setVolume(this.volume);
                        if (this.soundOn) {
                            Engine.sound.playMusic((byte) 0, -1);
                        } else {
                            Engine.sound.playMusic((byte) (-1), -1);
                        }
                        this.inSub = false;
                        this.options = null;
                        break;
                    }
                    // Key 64 leaves the page without applying anything; the edited volume stays
                    // for the next visit, while soundOn is reloaded by loadSubPage.
                    case 64: {
                        this.inSub = false;
                        this.options = null;
                        break;
                    }
                }
            }
        } else {
            // Pages 1, 3 and 4 share this key handling.
            switch (GameCanvas.keyCode) {
                case 1:
                case 4:
                case 512:
                case 2048: {
                    // While the confirmation bar is up, these keys return before the repaint at
                    // the end of the method.
                    if (this.confirmSave) {
                        return;
                    }
                    --this.cursor;
                    // Only page 1 wraps the cursor over its three rows; on pages 3 and 4 the value
                    // goes unchecked to drawTextScroll, whose result replaces it.
                    if (this.menuIndex == 1 && this.cursor < 0) {
                        this.cursor = 2;
                        break;
                    }
                    break;
                }
                case 2:
                case 8:
                case 8192:
                case 32768: {
                    if (this.confirmSave) {
                        return;
                    }
                    ++this.cursor;
                    if (this.menuIndex == 1 && this.cursor > 2) {
                        this.cursor = 0;
                        break;
                    }
                    break;
                }
                case 16:
                case 32:
                case 4096: {
                    // On page 1, an option ending in "Không" toggles the confirmation bar; any
                    // other option sets screenState 0 and publishes the cursor as selectedIndex.
                    // Select does nothing on pages 3 and 4.
                    if (this.menuIndex == 1) {
                        if (this.options[this.cursor].endsWith("Kh\u00f4ng")) {
                            this.confirmSave = !this.confirmSave;
                            break;
                        }
                        GameCanvas.screenState = 0;
                        GameCanvas.selectedIndex = this.cursor;
                        break;
                    }
                    break;
                }
                case 64: {
                    if (this.confirmSave) {
                        return;
                    }
                    this.inSub = false;
                    this.options = null;
                    this.cursor = 0;
                    break;
                }
            }
        }
        // One repaint covers every change made above.
        this.canvas.repaint();
    }

    static {
        // Class-load defaults for the shared instance and the update counter.
        MenuScreen.instance = null;
        MenuScreen.tick = 0;
    }

    /**
     * The pause, resume and pointer callbacks of GameScreen have empty bodies here.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }
}
