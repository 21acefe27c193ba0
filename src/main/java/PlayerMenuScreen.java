/*
 * Runs an in-game menu with an animated top-level chooser and five sub-screens: character stats,
 * inventory, skills, tasks and options. update() acts on the current GameCanvas.keyCode and
 * switches on state, where -1 is the chooser and 0 to 4 pick a screen; paint() switches the same
 * way and then draws the HUD. Each screen has an open or load method, a paint method and an update
 * method, and most have a close method. The open method must run before the screen is painted,
 * because it loads the images and resets the cursors that the paint method reads. The screens
 * share cursor, subState, subCursor, menuOptions and taskNames, and a screen returns to the
 * chooser by setting state to -1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerMenuScreen {
    /**
     * Shared engine object; every screen reads the player through it and shows messages and status
     * text through it.
     */
    private Engine game;
    /**
     * -1 shows the animated chooser; 0 to 4 select the screen with the same MENU_ value, and both
     * update() and paint() switch on it.
     */
    private int state = -1;
    /**
     * Step within the current screen, with a meaning per screen: the confirm dialog in stats, the
     * popup and shortcut steps in the inventory, the popup and key assignment in skills, and the
     * entry list versus a detail page in options.
     */
    private int subState = 0;
    /**
     * Shared highlight index whose range depends on the screen: stat rows 0 to 3, the popup row in
     * the inventory, the skill slot in skills, the task row in tasks and the entry or page row in
     * options.
     */
    private int cursor = 0;
    private Image bgImage = null;
    private Image bigUIImage = null;
    /**
     * Index of the first bag item shown in the 5 by 3 grid; the scrolling code sets it only to 0
     * or to a multiple of 5, so the view starts on a row boundary.
     */
    private int scrollOffset = 0;
    private Animation menuAnimation = null;
    /**
     * Animation sequence played in the chooser: 6 plays when the menu opens, 5 follows, 7 plays on
     * exit, and 0 to 4 match menuIndex.
     */
    int introPhase = 0;
    /**
     * Frame counter for introPhase; paint() shows frame introTick / 3, so each animation frame
     * stays on screen for three paints.
     */
    int introTick = 0;
    /**
     * Top-left corner of the big UI image, centred by open(); every screen's drawing is placed
     * relative to originX and originY.
     */
    int originX = 0;
    int originY = 0;
    private Image engFont = null;
    private Image stateFont = null;
    private Image numFont = null;
    private Image uiBackground = null;
    private Image packageOp2Image = null;
    private Image packageOpImage = null;
    private Image mainImage = null;
    /**
     * Inventory tab 0 to 4; it is passed to filterItems to choose which items fill the bag grid.
     */
    private int tabIndex = 0;
    /**
     * The filtered bag list for tabIndex. It is rebuilt after every action that can change the
     * player's items.
     */
    private Vector items = null;
    /**
     * Equipment slot 0 to 5 in a grid of 2 columns and 3 rows, so slot = row * 2 + column.
     */
    private int equipCursor = 0;
    /**
     * Absolute index into items, not relative to scrollOffset.
     */
    private int itemCursor = 0;
    /**
     * 0 for the tab row, 1 for the equipment grid, 2 for the bag grid; it decides which cursor the
     * direction keys move.
     */
    private int focusArea = 0;
    /**
     * Item under the focused cell, re-synced at the end of updateInventory; the popup and the stat
     * preview read it.
     */
    private Item selectedItem = null;
    /**
     * Labels of the popup menu, rebuilt on each confirm. Both the inventory and skills screens use
     * it, and applyAction and applyNamedAction choose their branch by matching the label string.
     */
    private String[] menuOptions = null;
    private Image skillPointImage = null;
    /**
     * Grid position handed to SkillUtil.drawGrid. paintSkills eases it toward currentPos with
     * moveToward, and skill navigation waits until the two are equal.
     */
    private int[] targetPos = new int[]{100, 100};
    private int[] currentPos = new int[2];
    /**
     * True from openSkills until targetPos has eased onto the centre point of the skill grid area.
     */
    public boolean slidingIn = false;
    /**
     * Node under the cursor; its row and col give the grid neighbours used for left and right
     * moves.
     */
    private SkillNode selectedSkill = null;
    /**
     * Neighbour found by the last navigation key, consumed by moveToSkill.
     */
    private SkillNode pendingSkill = null;
    /**
     * Second cursor: the popup row in skills, the first visible task in tasks, and the chosen
     * entry in options.
     */
    private int subCursor = 0;
    /**
     * Wrapped description of selectedSkill, drawn scrolling in the lower skills box.
     */
    private String[] descLines = null;
    /**
     * Pixels the skill description has risen so far; reset when the text has fully passed and
     * after each move.
     */
    private int scrollTick = 0;
    private Image taskFont = null;
    /**
     * Number of task rows that fit in 76 pixels; rowHeight is 76 divided by it, so the rows fill
     * the box.
     */
    private int visibleRows = 0;
    private int rowHeight = 0;
    /**
     * True while focus is on the current-task row above the task list rather than on a list row.
     */
    private boolean onTitleRow = true;
    private Image optionMenuImage = null;
    private Image optionIcons = null;
    private Image optionSetImage = null;
    /**
     * Values of state for each sub-screen. The chooser copies menuIndex into state, so menuLabels
     * is indexed in the same order.
     */
    private final int MENU_INVENTORY = 1;
    private final int MENU_STATS = 0;
    private final int MENU_SKILLS = 2;
    private final int MENU_TASKS = 3;
    private final int MENU_OPTIONS = 4;
    private int menuIndex = 0;
    int reserved = 0;
    /**
     * Rows of the task list; the options screen reuses it for the three option labels or the
     * wrapped help text.
     */
    private String[] taskNames = null;
    /**
     * Task ids matching taskNames row for row, used to look up the chosen task.
     */
    private int[] taskIndexes = null;
    private String[] menuLabels = new String[]{"N.vật", "Túi đồ", "Skill", "N.vụ", "Cài đặt"};
    /**
     * Working copies edited on the sound page of options. They reach Engine.sound only on confirm
     * there, and open() reloads them from Engine.musicEnabled and Constants.musicVolume.
     */
    private boolean musicOn = false;
    private int volume = 0;
    /**
     * Set while the skills popup lists shortcut keys, so the next confirm stores a key rather than
     * running an action.
     */
    boolean awaitingKey = false;

    public PlayerMenuScreen(Engine game) {
        this.game = game;
    }

    /**
     * Must run before the first paint. It loads the images paint() draws and centres the big UI
     * image: a screen 240 wide with an image 188 wide gives originX (240 - 188) / 2 = 26. Setting
     * introPhase to 6 plays the opening animation in the chooser.
     */
    public void open() {
        this.bgImage = Draw.loadImage(this.bgImage, "/ui/bg.png");
        this.bigUIImage = Draw.loadImage(this.bigUIImage, "/ui/bigUI.png");
        this.menuAnimation = new Animation("/ui/menuPackage.ani");
        this.uiBackground = Draw.loadImage(this.uiBackground, "/UIbg.png");
        this.state = -1;
        this.introPhase = 6;
        this.originX = (Engine.canvas.screenWidth - this.bigUIImage.getWidth()) / 2;
        this.originY = (Engine.canvas.screenHeight - this.bigUIImage.getHeight()) / 2;
        this.subCursor = 0;
        this.cursor = 0;
        this.menuIndex = 0;
        this.subState = 0;
        this.musicOn = Engine.musicEnabled;
        this.volume = Constants.musicVolume;
    }

    /**
     * Loads the three glyph images paintStats reads; the chooser calls it when the stats screen is
     * entered.
     */
    public void loadBaseFonts() {
        this.engFont = Draw.loadImage(this.engFont, "/ui/eng.png");
        this.stateFont = Draw.loadImage(this.stateFont, "/ui/statefont.png");
        this.numFont = Draw.loadImage(this.numFont, "/ui/num.png");
        this.subState = 0;
    }

    /**
     * Drops the stats glyph images when stats is left; the inventory and skills screens load their
     * own copies of stateFont and numFont.
     */
    public void releaseBaseFonts() {
        this.engFont = null;
        this.stateFont = null;
        this.numFont = null;
    }

    /**
     * Draws a portrait panel, the gold value and three cur/max pairs, then a stat grid of 2
     * columns by 5 rows whose cell index is column * 5 + row, giving 0 to 9.
     */
    public void paintStats(Graphics g) {
        int i;
        g.setColor(0x0);
        g.fillRect(this.originX + 34, this.originY + 36, 120, 68);
        g.fillRect(this.originX + 34, this.originY + 106, 120, 82);
        g.setColor(0xF5E2C1);
        g.fillRect(this.originX + 36, this.originY + 38, 38, 64);
        g.setColor(0xD1C0A5);
        g.fillRect(this.originX + 38, this.originY + 40, 34, 60);
        g.setColor(0x645247);
        g.fillRect(this.originX + 74, this.originY + 38, 78, 64);
        g.fillRect(this.originX + 36, this.originY + 108, 116, 78);
        g.setColor(0x493C33);
        g.fillRect(this.originX + 76, this.originY + 40, 74, 60);
        g.fillRect(this.originX + 38, this.originY + 110, 54, 74);
        g.fillRect(this.originX + 94, this.originY + 110, 56, 74);

        // Portrait animation chosen by the player's body type and hair style.
        Animation.draw(game.animSet.get(game.player.bodyType, game.player.hairStyle), g, this.originX + 55,
                this.originY + 91, 1, 0, false);
        // Four labels from engFont cells 0 to 3, one per 15-pixel row, beside the four value lines
        // drawn further down.
        for (i = 0; i < 4; i++) {
            Draw.drawCell(g, this.engFont, this.originX + 77, this.originY + 45 + 15 * i, 15, 6, i);
        }
        for (i = 0; i < 2; i++) {
            for (int i1 = 0; i1 < 5; i1++) {
                Draw.drawCell(g, this.stateFont, this.originX + 41 + i * 57, this.originY + 112 + 15 * i1, 21, 10,
                        i * 5 + i1);
                // Only cells 0 to 3 show allocated points; these are the same four rows the cursor
                // can reach and adjustStat changes.
                if (i * 5 + i1 < 4) {
                    game.player.drawAllocatedPoints(g, this.numFont, i * 5 + i1, this.originX + 31 + i * 57,
                            this.originY + 112 + 15 * i1);
                }
                game.player.drawSlotNumber(g, this.numFont, i * 5 + i1, this.originX + 69 + i * 57,
                        this.originY + 112 + 15 * i1, 1);
            }
        }

        // Values start at x + 94 on rows 15 pixels apart, matching the label rows above.
        Draw.drawText(g, this.numFont, this.originX + 94, this.originY + 43, String.valueOf(game.player.gold), 1, false);
        Draw.drawText(g, this.numFont, originX + 94, originY + 58, game.player.curHp + "/" + game.player.maxHp, 1, false);
        Draw.drawText(g, numFont, originX + 94, originY + 73, game.player.curMp + "/" + game.player.maxMp, 1, false);
        Draw.drawText(g, numFont, originX + 94, originY + 88, game.player.curSp + "/" + game.player.maxSp, 1, false);

        // Engine.tick / 3 % 3 shifts the arrow by 0, 1 or 2 pixels, changing every three ticks. In
        // subState 0 it marks the cursor row of the left column; in subState 1 it follows the
        // position drawDialog returns.
        if (subState == 0) {
            g.drawImage(Engine.arrowImage, originX + 83 + Engine.tick / 3 % 3, originY + 110 + 15 * cursor, 0);
        } else if (subState == 1) {
            int[] pos = Draw.drawDialog(game, "Có quyết định phân thuộc tính không？", g, cursor);

            g.drawImage(Engine.arrowImage, pos[0], pos[1] - 5, 0);
        }
    }

    /**
     * In subState 0 cursor cycles stat rows 0 to 3 and the side keys change the stat on that row
     * by one. In subState 1 a confirm dialog is open and cursor only toggles between 0 and 1.
     */
    public void updateStats() {
        switch (GameCanvas.keyCode) {
            case 2:
            case 32768:
                // In the dialog, cursor 0 is incremented to 1 and cursor 1 is set back to 0, so
                // the pair toggles; outside the dialog, row 3 wraps to 0.
                if (subState == 1 && cursor == 1) {
                    cursor = 0;
                } else {
                    cursor++;
                    if (cursor > 3) {
                        cursor = 0;
                    }
                }
                break;
            case 1:
            case 512:
                if (subState == 1 && cursor == 0) {
                    cursor = 1;
                } else {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 3;
                    }
                }
                break;
            case 4:
            case 2048:
                if (subState == 1 && cursor == 0) {
                    cursor = 1;
                } else if (subState == 0) {
                    // Passing the row index and -1 or +1 lets the player object decide whether the
                    // change is allowed.
                    game.player.adjustStat(cursor, -1);
                }

                break;
            case 8:
            case 8192:
                if (subState == 1 && cursor == 1) {
                    cursor = 0;
                } else if (subState == 0) {
                    game.player.adjustStat(cursor, 1);
                }

                break;
            case 16:
            case 32:
            case 4096:
                // Confirming in the dialog calls useSelected when cursor is 1 and cancelSelected
                // otherwise, then closes it. The canSpend check that follows runs in both
                // subStates, so the dialog reopens at cursor 0 whenever canSpend still returns
                // true.
                if (subState == 1) {
                    if (cursor == 1) {
                        game.player.useSelected();
                    } else {
                        game.player.cancelSelected();
                    }
                    subState = 0;
                }
                if (game.player.canSpend()) {
                    subState++;
                    cursor = 0;
                }
                break;
            // With code 64 in subState 0, the dialog opens if canSpend returns true; otherwise the
            // fonts are released and state -1 returns to the chooser. Inside the dialog this code
            // only resets cursor.
            case 64:
                if (subState == 0) {
                    if (game.player.canSpend()) {
                        subState++;
                    } else {
                        releaseBaseFonts();
                        state = -1;
                    }
                }
                cursor = 0;
                break;
        }
    }

    /**
     * Loads the inventory images, resets tab, scroll, popup step and focus, and fills items for
     * tab 0. equipCursor and itemCursor are reset by closeInventory instead, so they start at 0 on
     * the first open and after each close.
     */
    public void openInventory() {
        this.stateFont = Draw.loadImage(this.stateFont, "/ui/statefont.png");
        this.numFont = Draw.loadImage(this.numFont, "/ui/num.png");
        this.packageOp2Image = Draw.loadImage(this.packageOp2Image, "/ui/package_op2.png");
        this.packageOpImage = Draw.loadImage(this.packageOpImage, "/ui/package_op.png");
        this.mainImage = Draw.loadImage(this.mainImage, "/ui/main.png");
        this.tabIndex = 0;
        this.scrollOffset = 0;
        this.subState = 0;
        this.focusArea = 0;
        this.items = this.game.player.filterItems(this.tabIndex);
    }

    /**
     * Drops the images and the selection; updateInventory calls it on leaving and then sets state
     * -1.
     */
    public void closeInventory() {
        this.stateFont = null;
        this.numFont = null;
        this.packageOp2Image = null;
        this.packageOpImage = null;
        this.mainImage = null;
        this.selectedItem = null;
        this.focusArea = 0;
        this.equipCursor = 0;
        this.itemCursor = 0;
    }

    /**
     * Draws two framed panels, the four stat rows with an optional difference preview, the 6
     * equipment cells, the 15 visible bag cells, the tabs, a scroll bar and, in subState 1 or 3,
     * the popup menu.
     */
    public void paintInventory(Graphics g) {
        g.setColor(0x0);
        g.fillRect(this.originX + 34, this.originY + 36, 120, 68);
        g.fillRect(this.originX + 34, this.originY + 120, 120, 68);
        g.setColor(0x645247);
        g.fillRect(this.originX + 36, this.originY + 38, 116, 64);
        g.fillRect(this.originX + 36, this.originY + 122, 116, 64);
        g.setColor(0x493C33);
        g.fillRect(this.originX + 38, this.originY + 40, 112, 61);
        g.fillRect(this.originX + 38, this.originY + 123, 112, 61);
        g.drawImage(this.mainImage, this.originX + 53, this.originY + 42, 0);

        // Stat difference preview for the selected bag item
        ItemDef previewEquip = null;
        ItemDef previewWorn = null;
        // The preview appears only while a bag item has focus on tab 0 or 2. Type ids of 5 and
        // above all share equipment slot 5, so an item of type 7 is compared with whatever is in
        // slot 5.
        if (focusArea == 2 && (tabIndex == 0 || tabIndex == 2)) {
            previewEquip = ItemData.getDef(selectedItem);
            if (game.player.equipped[selectedItem.typeId >= 5 ? 5 : selectedItem.typeId] != null) {
                previewWorn = ItemData.getDef(game.player.equipped[selectedItem.typeId >= 5 ? 5 : selectedItem.typeId]);
            }
        }
        // Each row pairs a stateFont label cell 5 to 8 with slot number 5 to 8, and the preview
        // compares stats index 2 + i.
        for (int i = 0; i < 4; i++) {
            Draw.drawCell(g, stateFont, originX + 104, originY + 43
                    + 15 * i, 21, 10, 5 + i);
            game.player.drawSlotNumber(g, numFont, 5 + i, originX + 130,
                    originY + 45 + 15 * i, 1);
            if (previewEquip != null) {
                int diff = 0;
                int attrVal;
                // Items of type 6 take their stats from statsOf on a copy that carries the item's
                // count, rather than from the definition's stats array.
                if (previewEquip.typeId == 6) {
                    Item tmp = ItemData.toItem(previewEquip);
                    tmp.count = selectedItem.count;
                    attrVal = ItemData.statsOf(tmp)[2 + i];
                } else {
                    attrVal = previewEquip.stats[2 + i];
                }
                if (previewWorn != null) {
                    if (previewWorn.typeId == 6) {
                        Item tmp = ItemData.toItem(previewWorn);
                        tmp.count = game.player.equipped[5].count;
                        diff = attrVal - ItemData.statsOf(tmp)[2 + i];
                    } else {
                        diff =  attrVal - previewWorn.stats[2 + i];
                    }
                } else {
                   diff = attrVal;
                }
                // The difference is new minus worn: 12 against 9 draws +3, 7 against 9 draws -2,
                // and equal values draw nothing. With an empty slot the whole new value is shown.
                if (diff > 0) {
                    Draw.drawText(g, numFont,  originX + 153, originY
                            + 45 + 15 * i, "+" + diff, 1, false);
                } else if (diff < 0) {
                    Draw.drawText(g, numFont, originX + 153, originY
                            + 45 + 15 * i, String.valueOf(diff), 1, false);
                }
            }
        }
        // Offsets from the origin of whichever cell has focus, set inside the loops below; they
        // place the highlight frame and the popup.
        int selX = 0;
        int selY = 0;
        g.setColor(0x0);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                g.fillRect(originX + 38 + 42 * j, originY + 39 + 21 * i, 20, 20);
                // Equipment cell at row i and column j is slot i * 2 + j, the same numbering
                // equipCursor uses.
                if (game.player.equipped[i * 2 + j] != null) {
                    ItemData.drawItem(game.player.equipped[i * 2 + j], g, originX + 40
                            + 42 * j, originY + 41 + 21 * i, true);
                }
                if (focusArea == 1 && i * 2 + j == equipCursor) {
                    selX = 37 + 42 * j;
                    selY = 38 + 21 * i;
                }
            }
        }
        int itemCount = items.size();
        g.setColor(0x0);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                g.fillRect(originX + 38 + 21 * j, originY + 123 + 21 * i, 20, 20);
                // Cell index i * 5 + j is shifted by scrollOffset, and cells past the end of items
                // stay empty.
                if (i * 5 + j + scrollOffset < itemCount) {
                    ItemData.drawItem((Item) items
                                    .elementAt(i * 5 + j + scrollOffset), g,
                            originX + 40 + j * 21, originY + 125 + 21 * i, true);
                }
                if (focusArea == 2 && i * 5 + j + scrollOffset == itemCursor) {
                    selX = 37 + 21 * j;
                    selY = 122 + 21 * i;
                }
            }
        }
        // Two nested rectangles, 22 and 20 pixels wide, frame the focused cell one pixel outside
        // its 20-pixel square.
        if (focusArea > 0) {
            g.setColor(0xB6FF00);
            g.drawRect(originX + selX, originY + selY, 22, 22);
            g.drawRect(originX + selX + 1, originY + selY + 1, 20, 20);
        }
        // The chosen tab uses the larger 28-pixel image only while the tab row has focus;
        // otherwise each tab is drawn as a 13-pixel cell.
        for (int i = 0; i < 5; i++) {
            if (i == tabIndex && focusArea == 0) {
                Draw.drawCell(g, packageOp2Image, originX + 22 + 20 * i, originY + 98, 28, 28, i);
            } else {
                Draw.drawCell(g, packageOpImage, originX + 30 + 20 * i, originY + 105, 13, 13, i);
            }
        }
        // Thumb offset: the track of 53 pixels is split by the row count plus one and scaled by
        // the first visible row. With 23 items, 53 / 5 = 10 per row, so scrollOffset 10 gives
        // scrollY 20.
        int scrollY = 53 / (items.size() / 5 + 1) * (scrollOffset / 5);
        g.setColor(0x0);
        g.fillRect(originX + 144, originY + 124 + scrollY, 7, 7);
        g.fillRect(originX + 146, originY + 126, 3, 56);
        g.setColor(0xFF8B01);
        g.fillRect(originX + 146, originY + 126 + scrollY, 3, 3);
        // Popup width fits four characters plus 10 pixels, and each option takes fontHeight + 4;
        // the panel opens 10 pixels down and right of the focused cell.
        if (subState == 1 || subState == 3) {
            int lineH = GameCanvas.fontHeight + 4;
            int menuW = GameCanvas.charWidth * 4 + 10;
            int menuH = menuOptions.length * lineH + 6;
            Draw.drawPanel(g, originX + selX + 10, originY + selY + 10, menuW, menuH, true, 3);
            g.setColor(0x0);
            for (int i = 0; i < menuOptions.length; i++) {
                g.drawString(menuOptions[i], originX + selX + 15, originY + selY + 15 + i * lineH, 0);
                if (i == cursor) {
                    g.drawImage(Engine.arrowImage, originX + selX + menuW + (Engine.tick / 3) % 3, originY + selY + 15 + i * lineH, 0);
                }
            }
        }
    }

    /**
     * Handles one key: in subState 0 it moves focus and cursors, in subState 1 or 3 it moves the
     * popup cursor, and confirm opens or applies the popup. The re-sync block at the end then
     * updates selectedItem and the status text.
     */
    public void updateInventory() {
        switch (GameCanvas.keyCode) {
            case 1:
            case 512:
                // From the tab row this moves focus to the equipment grid. In the equipment grid
                // it moves up one row (2 slots) and stops at slot 0; in the bag it moves 5 items,
                // and going above item 0 returns focus to the tabs.
                if (subState == 0) {
                    if (focusArea == 0) {
                        focusArea = 1;
                    } else if (focusArea == 1) {
                        equipCursor -= 2;
                        if (equipCursor < 0) {
                            equipCursor = 0;
                        }
                    } else if (focusArea == 2) {
                        itemCursor -= 5;
                        if (itemCursor < 0) {
                            itemCursor = 0;
                            focusArea = 0;
                        }
                        // If the cursor is now above the first visible item, the view snaps to the
                        // start of the cursor's row: itemCursor 7 gives scrollOffset 7 / 5 * 5 =
                        // 5.
                        if (itemCursor - scrollOffset < 0) {
                            scrollOffset = itemCursor / 5 * 5;
                        }
                    }
                } else if (subState == 1 || subState == 3) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = menuOptions.length - 1;
                    }
                }
                break;
            case 2:
            case 32768:
                if (subState == 0) {
                    // The bag takes focus only when items is not empty, so later code can read
                    // items.elementAt(itemCursor).
                    if (focusArea == 0 && items.size() != 0) {
                        focusArea = 2;
                    } else if (focusArea == 1) {
                        // Moving below the last row of slots clamps to slot 5 and hands focus back
                        // to the tab row.
                        equipCursor += 2;
                        if (equipCursor > 5) {
                            equipCursor = 5;
                            focusArea = 0;
                        }
                    } else if (focusArea == 2) {
                        itemCursor += 5;
                        if (itemCursor >= items.size()) {
                            itemCursor = items.size() - 1;
                        }
                        // The grid shows 15 cells (3 rows of 5). Once the cursor is more than 14
                        // past scrollOffset, the view jumps to the row boundary that puts the
                        // cursor on the last visible row. Example: cursor 19 gives (19-15)/5+1 =
                        // 1, times 5 = 5, so the view shows items 5 to 19.
                        if (itemCursor - scrollOffset > 14) {
                            scrollOffset = (itemCursor - 15) / 5 + 1;
                            scrollOffset *= 5;
                        }
                    }
                } else if (subState == 1 || subState == 3) {
                    cursor++;
                    if (cursor >= menuOptions.length) {
                        cursor = 0;
                    }
                }
                break;
            case 4:
            case 2048:
                if (subState == 0) {
                    if (focusArea == 0) {
                        // On the tab row the tabs wrap from 0 to 4, and the bag list is refiltered
                        // for the new tab.
                        tabIndex--;
                        if (tabIndex < 0) {
                            tabIndex = 4;
                        }
                        items = game.player.filterItems(tabIndex);
                    } else if (focusArea == 1) {
                        equipCursor--;
                        if (equipCursor < 0) {
                            equipCursor = 0;
                        }
                    } else if (focusArea == 2) {
                        itemCursor--;
                        if (itemCursor < 0) {
                            itemCursor = 0;
                            focusArea = 0;
                        }
                        // Same snap as for the vertical move: stepping from item 10 to 9 with
                        // scrollOffset 10 sets scrollOffset 9 / 5 * 5 = 5.
                        if (itemCursor - scrollOffset < 0) {
                            scrollOffset = itemCursor / 5 * 5;
                        }
                    }
                }
                break;
            case 8:
            case 8192:
                if (subState == 0) {
                    if (focusArea == 0) {
                        // Tabs wrap from 4 back to 0 and the bag list is refiltered.
                        tabIndex++;
                        if (tabIndex > 4) {
                            tabIndex = 0;
                        }
                        items = game.player.filterItems(tabIndex);
                    } else if (focusArea == 1) {
                        equipCursor++;
                        // Stepping past slot 5 keeps the cursor on 5 and returns focus to the tab
                        // row.
                        if (equipCursor > 5) {
                            equipCursor = 5;
                            focusArea = 0;
                        }
                    } else if (focusArea == 2) {
                        itemCursor++;
                        if (itemCursor >= items.size()) {
                            itemCursor = items.size() - 1;
                        }
                        // With scrollOffset 0, itemCursor 15 gives (15 - 14) / 5 + 1 = 1, so
                        // scrollOffset becomes 5 and the view shows items 5 to 19.
                        if (itemCursor - scrollOffset > 14) {
                            scrollOffset = (itemCursor - 14) / 5 + 1;
                            scrollOffset *= 5;
                        }
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                // In subState 0 with the tab row focused, confirm only repaints and returns, which
                // skips the re-sync block at the end.
                if (subState == 0) {
                    this.game.statusText = null;
                    if (focusArea == 0) {
                        Engine.canvas.repaint();
                        return;
                    }

                    if (focusArea == 1) {
                        selectedItem = game.player.equipped[equipCursor];
                        if (selectedItem != null) {
                            menuOptions = new String[1];
                            menuOptions[0] = "Gỡ bỏ";
                        } else {
                            // For an empty equipment slot this decrement and the increment below
                            // cancel, leaving subState 0 so no popup opens.
                            subState--;
                        }
                    } else if (focusArea == 2) {
                        // The popup depends on the kind of the item's type: kinds 0 and 2 get
                        // three options, kind 1 gets four including use and shortcut, and any
                        // other kind gets two. selectedItem here was set by the re-sync at the end
                        // of an earlier call.
                        if (ItemData.itemTypes[selectedItem.typeId].kind == 0
                                || ItemData.itemTypes[selectedItem.typeId].kind == 2) {
                            menuOptions = new String[3];
                            menuOptions[0] = "Trang bị";
                            menuOptions[1] = "Sắp xếp";
                            menuOptions[2] = "Chi tiết";
                        } else if (ItemData.itemTypes[selectedItem.typeId].kind == 1) {
                            menuOptions = new String[4];
                            menuOptions[0] = "Sử dụng";
                            menuOptions[1] = "Phím tắt";
                            menuOptions[2] = "Sắp xếp";
                            menuOptions[3] = "Chi tiết";
                        } else {
                            menuOptions = new String[2];
                            menuOptions[0] = "Sắp xếp";
                            menuOptions[1] = "Chi tiết";
                        }
                    }
                    subState++;
                    cursor = 0;
                } else if (subState == 1) {
                    this.game.statusText = null;
                    // The label under the popup cursor picks the branch in applyAction, which also
                    // closes the popup.
                    applyAction(menuOptions[cursor]);
                } else if (subState == 3) {
                    // subState 3 is reached through the shortcut option in applyAction; the chosen
                    // popup row picks which shortcuts entry receives the item's type and
                    // definition ids.
                    game.player.shortcuts[cursor][0] = selectedItem.typeId;
                    game.player.shortcuts[cursor][1] = selectedItem.defId;
                    subState = 0;
                }
                break;
            case 64:
                // Code 64 leaves the inventory from subState 0; from a popup it only closes the
                // popup.
                if (subState == 0) {
                    selectedItem = null;
                    closeInventory();
                    state = -1;
                    game.statusText = null;
                } else {
                    subState = 0;
                }
                cursor = 0;
        }
        // Runs after every key in the inventory, not only navigation keys. It re-syncs
        // selectedItem with the cursor and drops focus from an empty list, so later code that
        // reads selectedItem.typeId sees the current cell.
        if (focusArea == 2) {
            if (items.size() == 0) {
                itemCursor = 0;
                focusArea = 0;
            } else {
                selectedItem = (Item) items.elementAt(itemCursor);
                game.showStatus(ItemData.describe(selectedItem), true);
            }
        } else if (focusArea == 1) {
            selectedItem = game.player.equipped[equipCursor];
            if (selectedItem != null) {
                game.showStatus(ItemData.describe(selectedItem), true);
            }
        } else {
            game.statusText = null;
        }
        // Clearing here as well means an empty equipment slot leaves no description of an earlier
        // item on screen.
        if (selectedItem == null) {
            game.statusText = null;
        }
    }

    /**
     * Starts on skill slot 0, wraps its description to 108 pixels and sets slidingIn so
     * paintSkills eases the grid in from where targetPos was left, which is 250, 250 after leaving
     * with code 64.
     */
    public void openSkills() {
        numFont = Draw.loadImage(numFont, "/ui/num.png");
        skillPointImage = Draw.loadImage(skillPointImage, "/ui/skillpoint.png");
        slidingIn = true;
        cursor = 0;
        subState = 0;
        selectedSkill = SkillUtil.skillAt(cursor);
        descLines = Draw.wrapText(SkillUtil.describe(game.player, selectedSkill),
                100 + 8, Engine.canvas);
    }

    /**
     * Drops the images and skill references loaded or set while the skills screen was open.
     */
    public void closeSkills() {
        numFont = null;
        skillPointImage = null;
        selectedSkill = null;
        pendingSkill = null;
        descLines = null;
    }

    /**
     * Draws the skill point count, the skill grid, the scrolling description of the selected skill
     * and the arrow or popup for the current subState.
     */
    public void paintSkills(Graphics g) {
        g.setColor(0x0);
        g.fillRect(originX + 34, originY + 36, 120, 101);
        g.fillRect(originX + 34, originY + 139, 120, 49);
        g.setColor(0xD1C0A5);
        g.fillRect(originX + 36, originY + 141, 116, 45);
        g.setColor(0xF5E2C1);
        g.fillRect(originX + 38, originY + 143, 112, 41);
        g.setColor(0x645247);
        g.fillRect(originX + 36, originY + 38, 116, 97);
        g.setColor(0x493C33);
        g.fillRect(originX + 38, originY + 40, 112, 93);

        g.drawImage(skillPointImage, originX + 83, originY + 36, 0);
        Draw.drawText(g, numFont, originX + 132, originY + 41, String.valueOf(game.player.skillPoints), 0, false);

        // The grid area is 112 by 79 pixels, starting 14 pixels below the top of the upper panel
        // to leave room for the point counter.
        int pW = 112;
        int pH = 79;
        int pX = originX + 38;
        int pY = originY + 40 + 14;
        // While sliding, currentPos is pinned to the centre of a 16-pixel box in the grid area, pX
        // + 48 and pY + 31, and targetPos moves toward it until they are equal. From 250 toward
        // 100 the steps are 175, 138, 119, 110, 105, 103, 102, 101, 100.
        if (slidingIn) {
            currentPos[0] = pX + (pW - 16) / 2;
            currentPos[1] = pY + (pH - 16) / 2;
            moveToward(targetPos, currentPos);
            if (targetPos[0] == currentPos[0] && targetPos[1] == currentPos[1]) {
                slidingIn = false;
            }
        } else {
            // After the slide, the same easing pulls targetPos back toward currentPos after each
            // jump made by moveToSkill.
            moveToward(targetPos, currentPos);
        }

        SkillUtil.drawGrid(game.player, cursor, g, pX, pY, pW, pH,
                targetPos);

        // Clipped to the 112 by 41 description box. Line i sits at 143 + (fontHeight + 2) * i + 41
        // - scrollTick, so the text starts just below the box and rises one pixel per paint.
        g.setClip(originX + 38, originY + 143, 112, 41);
        g.setColor(0x0);
        for (int i = 0; i < descLines.length; i++) {
            Draw.drawString(Engine.canvas, g, descLines[i], originX + 38,
                    originY + 143 + (GameCanvas.fontHeight + 2) * i - scrollTick + 41, 0);
        }
        ++scrollTick;
        // With fontHeight 12 and three lines the limit is 14 * 3 + 41 = 83, so the text restarts
        // from below once scrollTick reaches 84.
        if (scrollTick > (GameCanvas.fontHeight + 2) * descLines.length + 41) {
            scrollTick = 0;
        }
        // Resets the clip to the full screen so the arrow and later HUD drawing are not cut off.
        g.setClip(0, 0, Engine.canvas.screenWidth, Engine.canvas.screenHeight);

        int curX = 0;
        int curY = 0;

        // In subState 0 the arrow sits beside the grid centre at pX + 77, pY + 39. In subState 1 a
        // popup is centred in the grid area and the arrow points at row subCursor, two-thirds of
        // the way across the panel.
        if (subState == 0) {
            curY = pY + pH / 2;
            curX = pX + (pW + 42) / 2;
        } else if (subState == 1) {
            int panelW = GameCanvas.charWidth * 4 + 10;
            int panelH = (GameCanvas.fontHeight + 4) * menuOptions.length + 6;
            int panelX = pX + (pW - panelW) / 2;
            int panelY = pY + (pH - panelH) / 2;

            Draw.drawPanel(g, panelX, panelY, panelW, panelH, true, 3);
            g.setColor(78, 143, 212);

            for (int i = 0; i < menuOptions.length; i++) {
                g.drawString(menuOptions[i], panelX + 5, panelY + 5 + i * (GameCanvas.fontHeight + 4), 0);
            }
            curY = pY + (pH - panelH) / 2 + 5 + subCursor * (GameCanvas.fontHeight + 4) + 5;
            curX = pX + (pW - panelW) / 2 + panelW / 3 * 2;
        }
        g.drawImage(Engine.arrowImage, curX + Engine.tick / 3 % 3, curY, 0);
    }

    /**
     * Grid moves are taken only in subState 0 and only while currentPos equals targetPos, so a key
     * pressed during a slide is ignored. Each move assigns pendingSkill inside the condition, and
     * a null neighbour leaves everything unchanged.
     */
    public void updateSkills() {
        switch (GameCanvas.keyCode) {
            case 2:
            case 32768:
                if (subState == 0) {
                    if (currentPos[0] == targetPos[0] && currentPos[1] == targetPos[1]
                            && (pendingSkill = SkillUtil.skillBelow(selectedSkill)) != null) {
                        moveToSkill();
                    }
                } else if (subState == 1 || subState == 2) {
                    subCursor++;
                    if (subCursor >= menuOptions.length) {
                        subCursor = 0;
                    }
                }
                break;
            case 1:
            case 512:
                if (subState == 0) {
                    if (currentPos[0] == targetPos[0] && currentPos[1] == targetPos[1]
                            && (pendingSkill = SkillUtil.skillAbove(selectedSkill)) != null) {
                        moveToSkill();
                    }
                } else if (subState == 1 || subState == 2) {
                    subCursor--;
                    if (subCursor < 0) {
                        subCursor = menuOptions.length - 1;
                    }
                }
                break;
            case 4:
            case 2048:
                if (subState == 0 && currentPos[0] == targetPos[0]
                        && currentPos[1] == targetPos[1] && (pendingSkill = SkillUtil.skillAtGrid(selectedSkill.row, selectedSkill.col - 1)) != null) {
                    SkillUtil.slotOffset(cursor, pendingSkill.slot);
                    moveToSkill();
                }
                break;
            case 8:
            case 8192:
                if (subState == 0 && currentPos[0] == targetPos[0]
                        && currentPos[1] == targetPos[1] && (pendingSkill = SkillUtil.skillAtGrid(this.selectedSkill.row, selectedSkill.col + 1)) != null) {
                    this.moveToSkill();
                }
                break;
            case 16:
            case 32:
            case 4096:
                // Menus: only "Mua point" when canUse returns false; otherwise "Cộng" and "Mua
                // point", with "Phím tắt" between them when the learned skill's node has a
                // required item.
                if (subState == 0) {
                    menuOptions = null;
                    subCursor = 0;
                    if (!SkillUtil.canUse(game.player, cursor)) {
                        menuOptions = new String[1];
                        menuOptions[0] = "Mua point";
                    } else {
                        if (game.player.skillItems[cursor] == null) {
                            menuOptions = new String[2];
                            menuOptions[0] = "Cộng";
                        } else if (SkillUtil.skillAt(game.player.skillItems[cursor].nodeId).requiredItem == -1) {
                            menuOptions = new String[2];
                            menuOptions[0] = "Cộng";
                        } else {
                            menuOptions = new String[3];
                            menuOptions[0] = "Cộng";
                            menuOptions[1] = "Phím tắt";
                        }
                        menuOptions[menuOptions.length - 1] = "Mua point";
                    }
                    if (menuOptions == null) {
                        subState--;
                    }
                }
                // The first confirm builds the menu, and the increment below makes subState 1. A
                // second confirm calls applyNamedAction, which subtracts 2, after adding 1 for the
                // shortcut option, so the increment ends at 0, or at 1 with awaitingKey set and
                // the key list shown. A confirm in that list stores the skill slot in skillKeys,
                // and -2 plus the increment returns to 0.
                if (subState == 1) {
                    if (!awaitingKey) {
                        applyNamedAction(menuOptions[subCursor]);
                    } else {
                        game.player.skillKeys[subCursor] = cursor;
                        subState = subState - 2;
                        awaitingKey = false;
                    }
                }
                ++subState;
                break;
            case 64:
                if (subState == 0) {
                    // Parking targetPos at 250, 250 makes the next openSkills slide the grid in
                    // from there.
                    targetPos[1] = targetPos[0] = 250;
                    state = -1;
                    cursor = 0;
                    game.statusText = null;
                } else {
                    // Leaving a popup with code 64 also cancels a pending key assignment.
                    subState = 0;
                    awaitingKey = false;
                }
                break;
        }
    }

    /**
     * Fits the list into 76 pixels: with fontHeight 12, 76 / 20 gives 3 visible rows of 76 / 3 =
     * 25 pixels. subCursor starts at the first task, and update() resets cursor after this call.
     */
    public void openTasks() {
        taskFont = Draw.loadImage(taskFont, "/ui/taskFont.png");
        visibleRows = 76 / (GameCanvas.fontHeight + 8);
        rowHeight = 76 / visibleRows;
        subCursor = 0;
        onTitleRow = true;
        buildTaskList();
    }

    /**
     * Drops the task glyph image and both lists; updateTasks calls it on leaving.
     */
    public void closeTasks() {
        taskFont = null;
        taskIndexes = null;
        taskNames = null;
    }

    /**
     * Draws the current-task box and the list box with one dark band per visible row, then the
     * names and the highlight for whichever row has focus.
     */
    public void paintTasks(Graphics g) {
        g.setColor(0x0);
        g.fillRect(originX + 34, originY + 36, 120, 49);
        g.fillRect(originX + 34, originY + 87, 120, 101);

        g.setColor(0xD1C0A5);
        g.fillRect(originX + 36, originY + 38, 116, 19);
        g.fillRect(originX + 36, originY + 89, 116, 19);
        g.setColor(0xF5E2C1);
        g.fillRect(originX + 38, originY + 40, 112, 15);
        g.fillRect(originX + 38, originY + 91, 112, 15);
        g.setColor(0x645247);
        g.fillRect(originX + 36, originY + 57, 116, 26);
        g.fillRect(originX + 36, originY + 108, 116, 78);

        g.setColor(0x493C33);
        g.fillRect(originX + 38, originY + 59, 112, 22);
        for (int i = 0; i < visibleRows; i++) {
            g.fillRect(originX + 38, originY + 110 + i * rowHeight, 112, rowHeight - 2);
        }

        Draw.drawCell(g, taskFont, originX + 69, originY + 42, 47, 11, 0);
        Draw.drawCell(g, taskFont, originX + 69, originY + 93, 47, 11, 1);

        // The current-task box shows "Không" when currentTask is -1, and otherwise that task's
        // name.
        String curTask = "Không";
        g.setColor(0x0);
        if (game.player.currentTask != -1) {
            curTask = TaskData.tasks[game.player.currentTask].name;
        }
        g.drawString(curTask, originX + 45, originY + 59 + (22 - GameCanvas.fontHeight) / 2, 0);
        if (taskNames != null) {
            // Draws min(visibleRows, taskNames.length) rows starting at task subCursor; the
            // highlighted row is the one where i + subCursor equals cursor.
            for (int i = 0; i < ((visibleRows > taskNames.length) ? taskNames.length : visibleRows); i++) {
                if (!onTitleRow && i + subCursor == cursor) {
                    g.setColor(0xB6FF00);
                    g.drawRect(originX + 38, originY + 110 + i * rowHeight, 112, rowHeight - 2);
                    g.drawRect(originX + 37, originY + 109 + i * rowHeight, 114, rowHeight);
                    g.setColor(0x0);
                }
                g.drawString(taskNames[i + subCursor], originX + 45, originY + 110 + i * rowHeight + (rowHeight - 2 - GameCanvas.fontHeight) / 2, 0);
            }
        }
        g.setColor(0xB6FF00);
        if (onTitleRow) {
            g.drawRect(originX + 37, originY + 58, 114, 24);
            g.drawRect(originX + 38, originY + 59, 112, 22);
        }
    }

    /**
     * Moves focus between the current-task row and the task list, keeps the visible window around
     * the cursor and shows task details on confirm.
     */
    public void updateTasks() {
        switch (GameCanvas.keyCode) {
            case 1:
            case 4:
            case 512:
                // Moving up from task 0 returns focus to the current-task row. If the cursor is
                // now above the first visible row, subCursor follows it, so cursor 2 with
                // subCursor 3 scrolls to 2.
                if (!onTitleRow) {
                    if (cursor == 0) {
                        onTitleRow = true;
                    } else {
                        --cursor;
                    }
                }
                if (subCursor >= cursor) {
                    subCursor = cursor;
                }
                break;
            case 2:
            case 8:
            case 32768:
                // The first press leaves the title row; later presses move down, stopping at the
                // last task. With 3 visible rows, cursor 3 sets subCursor to 3 - 3 + 1 = 1,
                // showing tasks 1 to 3 with the cursor on the bottom row.
                if (taskIndexes != null && taskIndexes.length > 0) {
                    if (onTitleRow) {
                        onTitleRow = false;
                    } else if (cursor < taskIndexes.length - 1) {
                        ++cursor;
                    }
                    if (cursor - visibleRows >= 0) {
                        subCursor = cursor - visibleRows + 1;
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                int id = -1;
                // The title row uses the current task and a list row uses taskIndexes[cursor]; id
                // -1 means there is nothing to show.
                if (onTitleRow) {
                    if (game.player.currentTask != -1) {
                        id = game.player.currentTask;
                    }
                } else {
                    id = taskIndexes[cursor];
                }
                if (id != -1) {
                    // The intro text is read from /option/taskintro/<id>.txt. For tasks with a
                    // requires array, the count from the killCounts row whose first column equals
                    // requires[0] is appended, and if no row matches no number is added.
                    StringBuffer path = new StringBuffer("/option/taskintro/");
                    path.append(id);
                    path.append(".txt");
                    String intro = Engine.canvas.readText(path.toString());
                    if (TaskData.tasks[id].requires != null) {
                        String progress = intro + "Đã giết #";

                        for (int i = 0; i < game.killCounts.length; i++) {
                            if (game.killCounts[i][0] == TaskData.tasks[id].requires[0]) {
                                progress += game.killCounts[i][1];
                                break;
                            }
                        }

                        intro = progress + "/ Chỉ có";
                    }
                    game.showMessage(intro);
                } else {
                    game.showMessage("Chưa nhận nhiệm vụ");
                }
                break;
            case 64:
                // Returns to the chooser and frees the task resources.
                state = -1;
                closeTasks();
                break;
        }
    }

    /**
     * Loads the option images and starts on the entry list with both cursors at 0.
     */
    public void openOptions() {
        optionMenuImage = Draw.loadImage(optionMenuImage, "/ui/option_memu.png");
        optionIcons = Draw.loadImage(optionIcons, "/ui/op.png");
        optionSetImage = Draw.loadImage(optionSetImage, "/ui/option_set.png");
        subState = 0;
        subCursor = 0;
        cursor = 0;
    }

    /**
     * Drops the option images; resetMenu also calls it.
     */
    public void closeOptions() {
        optionMenuImage = null;
        optionIcons = null;
        optionSetImage = null;
    }

    /**
     * subState 0 draws the five entries with the cursor row in orange and arrows on both sides.
     * subState 1 draws the page chosen by subCursor: 1 the three option labels, 2 scrolling help
     * text, 3 music and volume, 4 a quit dialog.
     */
    public void paintOptions(Graphics g) {
        if (subState == 0) {
            g.setColor(0x0);
            g.fillRect(originX + 34, originY + 36, 120, 152);
            g.setColor(0x645347);
            g.fillRect(originX + 36, originY + 38, 116, 148);
            g.setColor(0x493C33);
            g.fillRect(originX + 38, originY + 40, 112, 144);
            g.drawImage(optionSetImage, originX + 63, originY + 40, 0);
            for (int i = 0; i < 5; i++) {
                g.setColor(0x0);
                g.fillRect(originX + 47, originY + 63 + 24 * i, 94, 20);
                if (i == cursor) {
                    g.setColor(0xFFE400);
                    g.fillRect(originX + 49, originY + 65 + 24 * i, 90, 16);
                    g.setColor(0xFF8A00);
                    g.fillRect(originX + 51, originY + 67 + 24 * i, 86, 12);
                    g.drawImage(optionIcons, originX + 26, originY + 61 + 24 * i, 0);
                    // Draws the same icon region mirrored (transform 2 is Sprite.TRANS_MIRROR) on
                    // the right edge of the highlighted row.
                    g.drawRegion(optionIcons, 0, 0, 25, 24, 2, originX + 137, originY + 61 + 24 * i, 0);
                } else {
                    g.setColor(0xF5E2C1);
                    g.fillRect(originX + 49, originY + 65 + 24 * i, 90, 16);
                    g.setColor(0xD1C0A5);
                    g.fillRect(originX + 51, originY + 67 + 24 * i, 86, 12);
                }
                Draw.drawCell(g, optionMenuImage, originX + 70, originY + 67 + 24 * i, 47, 11, i);
            }
        } else if (subState == 1) {
            if (subCursor == 2) {
                g.setColor(0x0);
                g.fillRect(originX + 34, originY + 36, 120, 152);
                g.setColor(0xF5E2C1);
                g.fillRect(originX + 36, originY + 38, 116, 148);
                g.setColor(0xD1C0A5);
                g.fillRect(originX + 38, originY + 40, 112, 144);
                g.setColor(0x0);
                // drawTextScroll returns the new scroll position, which is stored back in cursor.
                cursor = Draw.drawTextScroll(Engine.canvas, g, taskNames, cursor, originX + 39, originY + 42,
                        100 + 10, 140, false);
            } else if (subCursor == 1) {
                for (int i = 0; i < 3; i++) {
                    g.setColor(0x0);
                    g.fillRect(originX + 47, originY + 55 + 45 * i, 94, 20);
                    if (i == cursor) {
                        g.setColor(0xFFE400);
                        g.fillRect(originX + 49, originY + 57 + 45 * i, 90, 16);
                        g.setColor(0xFF8A00);
                        g.fillRect(originX + 51, originY + 59 + 45 * i, 86, 12);
                        g.drawImage(optionIcons, originX + 26, originY + 53 + 45 * i, 0);
                        g.drawRegion(optionIcons, 0, 0, 25, 24, 2, originX + 137, originY + 53 + 45 * i, 0);
                    } else {
                        g.setColor(0xF5E2C1);
                        g.fillRect(originX + 49, originY + 57 + 45 * i, 90, 16);
                        g.setColor(0xD1C0A5);
                        g.fillRect(originX + 51, originY + 59 + 45 * i, 86, 12);
                    }
                    g.setColor(0x0);
                    // Each label is centred in the 86-pixel bar by subtracting its width from 86
                    // and halving.
                    g.drawString(taskNames[i], originX + 51 + (86 - GameCanvas.font.stringWidth(taskNames[i])) / 2,
                            originY + 59 + 45 * i + (12 - GameCanvas.fontHeight) / 2, 0);
                }
            } else if (subCursor == 3) {
                g.setColor(0x0);
                g.fillRect(originX + 34, originY + 36, 120, 152);
                g.setColor(0x645347);
                g.fillRect(originX + 36, originY + 38, 116, 148);
                g.setColor(0x493C33);
                g.fillRect(originX + 38, originY + 40, 112, 144);
                g.setColor(0xffffff);
                // The active one of the two music labels is drawn red only while row 0 has the
                // cursor.
                if (musicOn && cursor == 0) {
                    g.setColor(0xff0000);
                }
                g.drawString("Mở nhạc", originX + 42, originY + 51, 0);
                g.setColor(0xffffff);
                if (!musicOn && cursor == 0) {
                    g.setColor(0xff0000);
                }
                g.drawString("Tắt nhạc", originX + 98, originY + 51, 0);
                g.setColor(0xffffff);
                // Ten bars, each 8 pixels taller than the one before. volume / 10 bars are filled:
                // at volume 30 bars 0 to 2 are filled, bar 3 is red while row 1 has the cursor,
                // and the rest are outlines.
                int length = volume / 10;
                int w = 5;
                int h = 8;
                for (int j = 0; j < 10; j++) {
                    if (j < length) {
                        g.fillRect(originX + 45 + j * 10, originY + 177 - h * j, w, h * j + 1);
                    } else if (j == length && cursor == 1) {
                        g.setColor(0xff0000);
                        g.fillRect(originX + 45 + j * 10, originY + 177 - h * j, w, h * j + 1);
                        g.setColor(0xffffff);
                    } else {
                        g.drawRect(originX + 45 + j * 10, originY + 177 - h * j, w, h * j + 1);
                    }
                }
            }
        }
        if (subState == 1 && subCursor == 4) {
            int[] pos = Draw.drawDialog(game, "Về menu chính?", g, cursor);

            g.drawImage(Engine.arrowImage, pos[0] + Engine.tick / 3 % 3, pos[1] - 6, 0);
        }
    }

    /**
     * Three key maps: the sound page (subState 1, subCursor 3), the quit dialog (subState 1,
     * subCursor 4), and everything else, which covers the entry list and the option and help
     * pages.
     */
    public void updateOptions() {
        if (subState == 1 && subCursor == 3) {
            switch (GameCanvas.keyCode) {
                case 1:
                case 512:
                    --cursor;
                    break;
                case 2:
                case 32768:
                    ++cursor;
                    break;
                case 4:
                case 2048:
                    // Both side keys flip the music flag on row 0 and step volume by 10 on row 1.
                    if (cursor == 0) {
                        if (musicOn) {
                            musicOn = false;
                        } else {
                            musicOn = true;
                        }
                    } else {
                        volume -= 10;
                    }
                    break;
                case 8:
                case 8192:
                    if (cursor == 0) {
                        if (musicOn) {
                            musicOn = false;
                        } else {
                            musicOn = true;
                        }
                    } else {
                        volume += 10;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    // Confirm applies volume and either starts Constants.musicTrack or passes -1
                    // as the track, then returns to the entry list. Code 64 returns without
                    // calling Engine.sound, so the edits stay only in these fields.
                    Engine.sound.setVolume(volume);
                    if (musicOn) {
                        Engine.sound.playMusic(Constants.musicTrack, -1);
                    } else {
                        Engine.sound.playMusic((byte) -1, -1);
                    }
                    --subState;
                    cursor = 0;
                    break;
                case 64:
                    --subState;
                    cursor = 0;
                    break;
            }
            // Cursor is clamped, not wrapped, to rows 0 and 1, and volume to 0 through 100, so 100
            // + 10 stays 100.
            if (cursor < 0) {
                cursor = 0;
            } else if (cursor > 1) {
                cursor = 1;
            }
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
        } else if (subState == 1 && subCursor == 4) {
            // Cursor toggles between 0 and 1; confirming on 1 calls game.backToMenu, and on 0
            // returns to the top of the entry list.
            switch (GameCanvas.keyCode) {
                case 1:
                case 4:
                case 512:
                case 2048:
                    --cursor;
                    if (cursor < 0) {
                        cursor = 1;
                    }
                    break;
                case 2:
                case 8:
                case 8192:
                case 32768:
                    ++cursor;
                    if (cursor > 1) {
                        cursor = 0;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    if (cursor == 1) {
                        game.backToMenu();
                    } else {
                        subState = 0;
                        subCursor = 0;
                        cursor = 0;
                    }
                    break;
            }
        } else {
            switch (GameCanvas.keyCode) {
                case 1:
                case 4:
                case 512:
                    --cursor;
                    break;
                case 2:
                case 8:
                case 32768:
                    ++cursor;
                    break;
                case 16:
                case 32:
                case 4096:
                    if (subState == 0) {
                        // The chosen row becomes subCursor and taskNames is rebuilt for that page:
                        // entry 0 calls resetMenu, which drops the menu images and resumes the
                        // game; 1 loads three option labels; 2 wraps the /help text to 100 pixels;
                        // 3 and 4 need no list.
                        subCursor = cursor;
                        cursor = 0;
                        taskNames = null;
                        switch (subCursor) {
                            case 0:
                                resetMenu();
                                break;
                            case 1:
                                taskNames = new String[3];
                                taskNames[0] = Engine.canvas.optionLabels[0];
                                taskNames[1] = Engine.canvas.optionLabels[1];
                                taskNames[2] = Engine.canvas.optionLabels[2];
                                break;
                            case 2:
                                taskNames = Draw.wrapText(Engine.canvas.readText("/help"), 100, Engine.canvas);
                                break;
                            case 4:
                                cursor = 0;
                                break;
                        }
                    } else if (subCursor == 1 && subState == 1) {
                        // Picking an option label first calls Network.request(7); if it returns
                        // true, the choice runs through a Chooser and the label is refreshed. The
                        // decrement here and the increment below cancel, so the page stays open.
                        if (Network.request(7)) {
                            Network.selected = cursor;
                            Chooser chooser = new Chooser(game, Engine.canvas);
                            chooser.choose(Network.selected);
                            taskNames[Network.selected] = Engine.canvas.optionLabels[Network.selected];
                        }
                        --subState;
                    }
                    // This moves from the entry list (0) to a page (1); at 1 nothing changes, so
                    // confirm on the help page leaves it open.
                    if (subState != 1) {
                        ++subState;
                    }
                    break;
                case 64:
                    // Code 64 on the entry list closes options and sets state -1; on a page it
                    // drops subState back to the list.
                    if (subState == 0) {
                        state = -1;
                        closeOptions();
                    }
                    --subState;
                    break;
            }
            // The option page wraps its cursor over 0 to 2 and the entry list over 0 to 4.
            if (subCursor == 1 && subState == 1) {
                if (cursor < 0) {
                    cursor = 2;
                } else if (cursor > 2) {
                    cursor = 0;
                }
            }
            if (subState == 0) {
                if (cursor < 0) {
                    cursor = 4;
                } else if (cursor > 4) {
                    cursor = 0;
                }
            }
        }
    }

    /**
     * Draws the full-screen background, the big UI frame while a screen is open, the current
     * screen and finally the HUD.
     */
    public void paint(Graphics g) {
        g.drawImage(uiBackground, 0, 0, 0);
        if (state != -1) {
            g.drawImage(bigUIImage, originX, originY, 0);
        }
        switch (state) {
            case -1:
                // The title panel is a fixed string's width plus 100 pixels, centred, and the
                // label for menuIndex is drawn 50 pixels in from its left edge.
                int width = GameCanvas.font.stringWidth("\u4e00\u4e8c") + 100;
                Draw.drawPanel(g, (Engine.canvas.screenWidth - width) / 2, 0, width, GameCanvas.fontHeight + 10, true, 3);
                g.setColor(0x0);
                g.drawString(menuLabels[menuIndex], (Engine.canvas.screenWidth - width) / 2 + 50, 5, 0);
                Animation.draw(menuAnimation, g, Engine.canvas.screenWidth / 2, Engine.canvas.screenHeight / 2, introPhase, introTick / 3, false);

                // When the current phase reaches its last frame, 6 switches to 5, 5 switches to
                // the phase numbered menuIndex, and 7 calls resetMenu. Phases 0 to 4 match none of
                // these and hold their last frame.
                if (introTick / 3 < Animation.frameCount(menuAnimation, introPhase) - 1) {
                    ++introTick;
                } else if (introPhase == 6) {
                    introPhase = 5;
                    introTick = 0;
                } else if (introPhase == 7) {
                    resetMenu();
                    introTick = 0;
                } else if (introPhase == 5) {
                    introPhase = menuIndex;
                    introTick = 0;
                }
                break;
            case MENU_STATS:
                paintStats(g);
                break;
            case MENU_INVENTORY:
                paintInventory(g);
                break;
            case MENU_SKILLS:
                paintSkills(g);
                break;
            case MENU_TASKS:
                paintTasks(g);
                break;
            case MENU_OPTIONS:
                paintOptions(g);
                break;
        }
        Engine.drawHud(g, 0);
    }

    /**
     * Moves the first array halfway toward the second on each axis, rounding the step toward zero
     * but never below one pixel. Example: 100 toward 110 goes 105, 107, 108, 109, 110; equal
     * values stay put. paintSkills passes targetPos first, so targetPos is the array that moves.
     */
    public void moveToward(int[] current, int[] target) {
        int dx = current[0] - target[0];
        int dy = current[1] - target[1];

        if (dx < 0) {
            current[0] -= dx / 2;
            if (dx == -1) {
                ++current[0];
            }
        } else if (dx > 0) {
            current[0] -= dx / 2;
            if (dx == 1) {
                --current[0];
            }
        }
        if (dy < 0) {
            current[1] -= dy / 2;
            if (dy == -1) {
                ++current[1];
            }
        } else if (dy > 0) {
            current[1] -= dy / 2;
            if (dy == 1) {
                --current[1];
            }
        }
    }

    public void onLeave() {
    }

    /**
     * Handles the popup label chosen in updateInventory. Every branch ends by decrementing
     * subState and clearing cursor, so from subState 1 the popup closes. The shortcut option sets
     * 4 first so the decrement leaves 3, where updateInventory assigns the key, and actions that
     * change the player refilter items for the current tab.
     */
    void applyAction(String action) {
        if (action.equals("Sắp xếp")) {
            // Sorting reorders the whole list, so the cursor and view go back to the first item.
            game.player.sortAll();
            itemCursor = 0;
            scrollOffset = 0;
            items = game.player.filterItems(tabIndex);
        } else if (action.equals("Trang bị")) {
            game.player.equipItem(selectedItem);
            // Steps the cursor back one so it does not point past the end if the refiltered list
            // is shorter.
            if (itemCursor > 0) {
                itemCursor--;
            }
            items = game.player.filterItems(tabIndex);
        } else if (action.equals("Chi tiết")) {
            game.showMessage(ItemData.describe(selectedItem));
        } else if (action.equals("Phím tắt")) {
            menuOptions = new String[2];
            menuOptions[0] = "Phím*";
            menuOptions[1] = "Phím#";
            subState = 4;
        } else if (action.equals("Sử dụng")) {
            // If the last unit is used, the item may leave the list, so the cursor and the view
            // reset to 0 rather than point past its end.
            if (selectedItem.count == 1) {
                itemCursor = 0;
                scrollOffset = 0;
            }
            game.player.useConsumable(selectedItem);
            items = game.player.filterItems(tabIndex);
        } else if (action.equals("Gỡ bỏ")) {
            // Taking an item off can add it to the bag list, so items is refiltered.
            game.player.unequipItem(selectedItem);
            items = game.player.filterItems(tabIndex);
        }
        --subState;
        cursor = 0;
    }

    /**
     * Looks up the node for skill slot cursor and acts on the chosen label. The final subtraction
     * of 2 is balanced by the increment in updateSkills, as traced there.
     */
    void applyNamedAction(String action) {
        SkillNode node = SkillUtil.skillAt(cursor);
        if (action.equals("Phím tắt")) {
            menuOptions = new String[4];
            menuOptions[0] = "Phím 1";
            menuOptions[1] = "Phím 3";
            menuOptions[2] = "Phím 7";
            menuOptions[3] = "Phím 9";
            subCursor = 0;
            awaitingKey = true;
            subState++;
        } else if (action.equals("Giới thiệu cụ thể")) {
            game.showMessage(SkillUtil.describe(game.player, node));
        } else if (action.equals("Mua point")) {
            // Buying a point is left to Network.request(10); the menu closes either way.
            Network.request(10);
        } else if (action.equals("Cộng") && game.player.skillItems[cursor] == null) {
            // A skill not yet learned gets a fresh level-1 SkillItem and spends one point. Nodes
            // with no required item and level 0 are also placed on the skill bar.
            if (game.player.skillPoints == 0) {
                game.showMessage("Không có kỹ năng điểm");
            } else {
                game.player.skillItems[cursor] = new SkillItem(game, node.skillId, node.slot, 1);
                game.skillBar.add(game.player.skillItems[cursor]);
                if (node.requiredItem == -1 && node.level == 0) {
                    game.skillBar.place(node.pos[0], node.pos[1]);
                    game.player.refreshSkills();
                }
                game.player.skillPoints--;
                StringBuffer buffer = new StringBuffer("《");
                buffer.append(node.name);
                buffer.append("》Tu luyện thành công");
                game.showMessage(buffer.toString());
            }
        } else if (action.equals("Cộng")) {
            if (game.player.skillPoints == 0) {
                game.showMessage("Không có kỹ năng điểm");
            } else {
                StringBuffer buffer = new StringBuffer("《");
                buffer.append(node.name);
                if (game.player.skillItems[cursor].level < game.maxSkillLevel) {
                    game.player.skillItems[cursor].level++;
                    game.skillBar.add(game.player.skillItems[cursor]);
                    if (node.requiredItem == -1 && node.level == 0) {
                        game.skillBar.place(node.pos[0], node.pos[1]);
                        game.player.refreshSkills();
                    }
                    descLines = Draw.wrapText(SkillUtil.describe(game.player, node), 108, Engine.canvas);
                    game.player.skillPoints--;
                    buffer.append("》Tu luyệnthành công");
                } else {
                    buffer.append("》Thăng cấpthành công");
                }
                game.showMessage(buffer.toString());
            }
        }
        subState = subState - 2;
    }

    /**
     * Runs after a neighbour was found. currentPos takes the present targetPos, then targetPos
     * jumps by the slot offset between the old and new slot, and paintSkills eases it back toward
     * currentPos, which draws the move. The cursor becomes the new slot, and the description
     * restarts scrolling from below.
     */
    public void moveToSkill() {
        int[] offset = SkillUtil.slotOffset(cursor, pendingSkill.slot);
        currentPos[0] = targetPos[0];
        currentPos[1] = targetPos[1];
        targetPos[0] += offset[0];
        targetPos[1] += offset[1];
        cursor = pendingSkill.slot;
        selectedSkill = pendingSkill;
        descLines = Draw.wrapText(SkillUtil.describe(game.player, selectedSkill), 108, Engine.canvas);
        scrollTick = 0;
    }

    /**
     * In the chooser, menuIndex wraps over 0 to 4 in both directions. Confirm sets state to
     * menuIndex and calls that screen's open method, then clears cursor, overriding any value the
     * open method set.
     */
    public void update() {
        switch (state) {
            case -1:
                switch (GameCanvas.keyCode) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        --menuIndex;
                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        ++menuIndex;
                        if (menuIndex > 4) {
                            menuIndex = 0;
                        }
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        state = menuIndex;
                        switch (menuIndex) {
                            case MENU_STATS:
                                loadBaseFonts();
                                break;
                            case MENU_INVENTORY:
                                openInventory();
                                break;
                            case MENU_SKILLS:
                                openSkills();
                                break;
                            case MENU_TASKS:
                                openTasks();
                                break;
                            case MENU_OPTIONS:
                                openOptions();
                                break;
                        }
                        cursor = 0;
                        break;
                    case 64:
                        // Code 64 starts the exit animation; paint() calls resetMenu once phase 7
                        // reaches its last frame.
                        introPhase = 7;
                        break;
                }
                // Unless phase 7 was chosen, each call restarts phase 5 from frame 0, so the
                // chooser animation replays after input.
                if (introPhase != 7) {
                    introPhase = 5;
                    introTick = 0;
                }
                break;
            case MENU_STATS:
                updateStats();
                break;
            case MENU_INVENTORY:
                updateInventory();
                break;
            case MENU_SKILLS:
                updateSkills();
                break;
            case MENU_TASKS:
                updateTasks();
                break;
            case MENU_OPTIONS:
                updateOptions();
                break;
        }
        // Requests a repaint after each update so the new cursor or screen is drawn.
        Engine.canvas.repaint();
    }

    /**
     * Collects each index whose taskFlags value is 1, stored as the string of index +
     * TaskData.baseId and parsed back into taskIndexes, then names them from TaskData.tasks. Flags
     * of 1 at indexes 0 and 3 with baseId 10 give ids 10 and 13. With no such flags taskNames
     * stays null, which paintTasks checks.
     */
    public void buildTaskList() {
        Vector vector = new Vector();
        for (int i = 0; i < game.player.taskFlags.length; i++) {
            if (game.player.taskFlags[i] == 1) {
                vector.addElement(String.valueOf(i + TaskData.baseId));
            }
        }
        int number = vector.size();
        taskNames = null;
        if (number != 0) {
            taskIndexes = new int[number];
            taskNames = new String[number];
            for (int j = 0; j < number; j++) {
                taskIndexes[j] = Integer.parseInt(vector.elementAt(j).toString());
                taskNames[j] = TaskData.tasks[taskIndexes[j]].name;
            }
        }
    }

    /**
     * Drops the chooser images and the option images, then hands control back to the game through
     * resumeGame.
     */
    public void resetMenu() {
        bgImage = null;
        bigUIImage = null;
        uiBackground = null;
        closeOptions();
        game.resumeGame();
    }
}
