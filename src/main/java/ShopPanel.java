/*
 * Runs a modal menu drawn over the game scene that either browses the player's bag (category -1)
 * or sells a shop's stock (any other category). The constructor and loadCategory pick the mode,
 * load the images and build the items list: bag items filtered by tab, or the for-sale definitions
 * of one shop tab. handleInput reads GameCanvas.keyCode, moves selectedIndex within bounds that
 * depend on the current level, and calls changeLevel, buyItem, sellItem or handleAction. paint
 * redraws everything from that shared state each frame. Reaching level -1 unloads ItemData, drops
 * the images, clears game.activePanel and resumes the game.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopPanel
{
    // -1 shows the player's bag, any other value is a shop index
    private int category;
    private static final int NO_SELECTION = -1;
    private static final int LEVEL_CATEGORY = 0;
    private static final int LEVEL_ITEM = 1;
    /**
     * The bag also uses an unnamed level 3 for its sell confirmation dialog, reached by firing at
     * LEVEL_ACTION after choosing the sell label; stepping below LEVEL_CATEGORY gives -1, which
     * closes the panel.
     */
    private static final int LEVEL_ACTION = 2;
    /**
     * Top-left corner of bigUI.png centred on the screen, set in loadCategory; every panel
     * coordinate in paint is an offset from panelX/panelY.
     */
    private int panelX = 0;
    private int panelY = 0;
    private Image bigUiImage = null;
    private Image bgImage = null;
    private Image priceImage = null;
    private Image cashImage = null;
    private Image selectOpImage = null;
    private Image opImage = null;
    private Image numImage = null;
    /**
     * In the bag, the index of the first visible grid cell, always a multiple of 5; in a shop, the
     * index of the first of the three visible rows.
     */
    private int scrollOffset = 0;
    private Vector items = null;
    /**
     * Recomputed by each shop paint as the highlighted, visible definition; buyItem and the
     * purchase dialog read whatever the last paint left here.
     */
    private ItemDef selectedItem = null;
    /**
     * Pixel offset of the scrolling shop description; paint advances it once per frame and
     * handleInput resets it whenever the item cursor moves.
     */
    private int textScroll = 0;
    private int level;
    /**
     * Meaning depends on level: tab index at LEVEL_CATEGORY, item index at LEVEL_ITEM, and option
     * index in the action menu or confirmation dialog.
     */
    private int selectedIndex;
    /**
     * Tab currently shown, kept so the tab cursor can be restored when returning to
     * LEVEL_CATEGORY.
     */
    private int savedCategory;
    /**
     * Highlighted item, kept across trips to the action menu so the action applies to it and the
     * cursor can be restored.
     */
    private int savedItemIndex;
    private int pendingIndex;
    private int pendingScroll;
    private int flags = 0;
    /**
     * Built by changeLevel only on entering the bag's LEVEL_ACTION; null at every other bag level.
     */
    private String[] actionLabels;
    /**
     * While non-null and the bag is past LEVEL_ACTION, paint shows it as the sell confirmation
     * dialog.
     */
    private String confirmText = null;
    /**
     * Action label chosen in the menu, replayed by sellItem when the confirmation is accepted.
     */
    private String pendingAction = null;
    private Engine game;

    public ShopPanel(Engine game, int category)
    {
        this.game = game;
        this.category = category;
        level = LEVEL_CATEGORY;

        // A shop with only one tab skips tab selection and opens directly on its item list.
        if (this.category != NO_SELECTION && ItemData.shopTabs[this.category].length == 1)
        {
            level = LEVEL_ITEM;
        }

        selectedIndex = 0;
        savedCategory = 0;
        savedItemIndex = 0;
        // Uses the constructor argument, so a shop starts on its first tab and the bag on tab 0
        // (savedCategory was just reset).
        loadCategory(this.category);
    }

    public void loadCategory(int category)
    {
        bgImage = Draw.loadImage(bgImage, "/ui/bg.png");
        bigUiImage = Draw.loadImage(bigUiImage, "/ui/bigUI.png");

        // Example: a 240x320 screen and a 176x208 panel give panelX = 32 and panelY = 56.
        panelX = (Engine.canvas.screenWidth - bigUiImage.getWidth()) / 2;
        panelY = (Engine.canvas.screenHeight - bigUiImage.getHeight()) / 2;
        priceImage = Draw.loadImage(priceImage, "/ui/price.png");
        cashImage = Draw.loadImage(cashImage, "/ui/cash.png");
        numImage = Draw.loadImage(numImage, "/ui/num.png");

        if (category == NO_SELECTION)
        {
            selectOpImage = Draw.loadImage(selectOpImage, "/ui/package_op2.png");
            opImage = Draw.loadImage(opImage, "/ui/package_op.png");
            // The bag shows only the player's items matching the current tab.
            items = game.player.filterItems(savedCategory);
        }
        else
        {
            selectOpImage = Draw.loadImage(selectOpImage, "/ui/shopping_op2.png");
            opImage = Draw.loadImage(opImage, "/ui/shopping_op.png");
            // shopTabs[category] holds item-type indices per tab; the first one fills the initial
            // list.
            items = getNewItems(ItemData.shopTabs[category][0]);
        }
    }

    /**
     * Collects the forSale definitions of one item type in declaration order; a type with none
     * yields an empty Vector, which paint and the clamps in handleInput must cope with.
     */
    public Vector getNewItems(int defIndex)
    {
        Vector vector = new Vector(5, 5);

        for (int idx = 0; idx < ItemData.itemTypes[defIndex].defs.length; idx++)
        {
            if (ItemData.itemTypes[defIndex].defs[idx].forSale)
            {
                vector.addElement(ItemData.itemTypes[defIndex].defs[idx]);
            }
        }

        return vector;
    }

    /**
     * Drops every image and the items list; paint and handleInput would fail after this, so it
     * runs only when changeLevel closes the panel.
     */
    public void releaseImages()
    {
        bgImage = null;
        bigUiImage = null;
        items = null;
        priceImage = null;
        cashImage = null;
        numImage = null;
        selectOpImage = null;
        opImage = null;
    }

    /**
     * isShop picks the mode. True serves the shop screen, which resets the cursor on entry.
     * False serves the bag, which restores the saved item and rebuilds the action menu. Any mode
     * that reaches level -1 closes the panel and resumes the game.
     */
    public void changeLevel(int newLevel, boolean isShop)
    {
        // Level is stored first because every branch below, and the close check at the end, tests
        // the new value.
        level = newLevel;

        if (isShop)
        {
            if (level == LEVEL_ITEM)
            {
                // Entering a shop tab's list always starts at its first item, scrolled to the top.
                scrollOffset = 0;
                selectedIndex = 0;
            }
            else if (level == LEVEL_CATEGORY)
            {
                selectedIndex = savedCategory;
                scrollOffset = 0;
            }
        }
        else
        {
            // Cleared on every bag level change so paint's LEVEL_ACTION box only ever uses labels
            // built for the current item.
            actionLabels = null;

            if (level == LEVEL_ITEM)
            {
                // Leaving the confirmation dialog for the item grid discards its text.
                confirmText = null;
                selectedIndex = savedItemIndex;
            }
            else if (level == LEVEL_CATEGORY)
            {
                selectedIndex = savedCategory;
            }
            else if (level == LEVEL_ACTION)
            {
                // The menu is built for the item at savedItemIndex, which the item level keeps in
                // step with the cursor.
                Item item = (Item)items.elementAt(savedItemIndex);

                // quest items (kind 3) cannot be sold
                if (ItemData.itemTypes[item.typeId].kind != 3)
                {
                    // The sell label sits at index 0 and the details label at the last index, so
                    // details is option 1 when selling is offered and option 0 otherwise.
                    actionLabels = new String[2];
                    actionLabels[0] = "B\u00e1n";
                }
                else
                {
                    actionLabels = new String[1];
                }

                actionLabels[actionLabels.length - 1] = "Chi ti\u1ebft";
                // Menu cursor starts on the first option.
                selectedIndex = 0;
            }
        }

        // Reached by the back key at LEVEL_CATEGORY in either mode; the post-key switches in
        // handleInput match no case at -1, so they never touch the released list.
        if (level == -1)
        {
            ItemData.unload();
            releaseImages();
            game.activePanel = null;
            game.resumeGame();
        }
    }

    public void paint(Graphics graphics)
    {
        // The game scene is painted first so the panel appears over it.
        game.paintScene(graphics);
        game.paintSceneOverlay(graphics);
        // The +1 covers a partial last tile; a 240-pixel width gives 8 columns of 32-pixel tiles.
        int tilesX = Engine.canvas.screenWidth / 32 + 1;
        int tilesY = Engine.canvas.screenHeight / 32 + 1;

        for (int tx = 0; tx < tilesX; tx++)
        {
            for (int ty = 0; ty < tilesY; ty++)
            {
                graphics.drawImage(bgImage, tx * 32, ty * 32, 0);
            }
        }

        graphics.drawImage(bigUiImage, panelX, panelY, 0);
        int slotX = 0;
        int slotY = 0;

        if (category == NO_SELECTION)
        {
            int size = items.size();
            graphics.setColor(0);
            // Three nested fills, each 2 pixels smaller on every side, draw the grid's layered
            // border.
            graphics.fillRect(panelX + 34, panelY + 57, 120, 131);
            graphics.setColor(6574663);
            graphics.fillRect(panelX + 36, panelY + 59, 116, 127);
            graphics.setColor(4799539);
            graphics.fillRect(panelX + 38, panelY + 61, 112, 123);
            // Scrollbar thumb position, using integer division at each step; 23 items give 117 /
            // (4 + 1) = 23, and scrollOffset 10 gives 23 * 2 = 46 pixels.
            int thumbY = 117 / (items.size() / 5 + 1) * (scrollOffset / 5);
            graphics.setColor(0);
            graphics.fillRect(panelX + 144, panelY + 61 + thumbY, 7, 7);
            graphics.fillRect(panelX + 146, panelY + 63, 3, 120);
            graphics.setColor(16747265);
            graphics.fillRect(panelX + 146, panelY + 63 + thumbY, 3, 3);
            graphics.setColor(0);

            // A 6-row by 5-column window of 20-pixel cells on a 21-pixel pitch, starting at
            // scrollOffset.
            for (int row = 0; row < 6; row++)
            {
                for (int col = 0; col < 5; col++)
                {
                    graphics.fillRect(panelX + 38 + 21 * col, panelY + 60 + row * 21, 20, 20);

                    // Cells past the end of the list stay black squares.
                    if (row * 5 + col + scrollOffset < size)
                    {
                        ItemData.drawItem((Item)items.elementAt(row * 5 + col + scrollOffset), graphics, panelX + 40 + col * 21, panelY + 62 + 21 * row, true);
                    }

                    // Records the highlighted cell's position for the cursor frame and the action
                    // box; if the selection is off-screen, slotX and slotY stay 0.
                    if (row * 5 + col + scrollOffset == savedItemIndex)
                    {
                        slotX = 37 + 21 * col;
                        slotY = 59 + row * 21;
                    }
                }
            }

            // Five fixed tab icons, matching the 0-4 wrap in handleInput; the larger selectOpImage
            // version is drawn only while the tab row has focus.
            for (int row = 0; row < 5; row++)
            {
                if (row == savedCategory && level == LEVEL_CATEGORY)
                {
                    Draw.drawCell(graphics, selectOpImage, panelX + 33 + 20 * row, panelY + 35, 28, 28, row);
                }
                else
                {
                    Draw.drawCell(graphics, opImage, panelX + 41 + 20 * row, panelY + 42, 13, 13, row);
                }
            }

            if (level == LEVEL_ITEM)
            {
                graphics.setColor(11992832);
                graphics.drawRect(panelX + slotX, panelY + slotY, 22, 22);
                graphics.drawRect(panelX + slotX + 1, panelY + slotY + 1, 20, 20);
            }
            else if (level == LEVEL_ACTION)
            {
                // The action box opens 10 pixels right of and below the highlighted cell, and its
                // height grows with the number of labels.
                int boxX = slotX + (panelX + 10);
                int boxY = slotY + (panelY + 10);
                Draw.drawPanel(graphics, boxX, boxY, GameCanvas.charWidth * 4 + 15, GameCanvas.fontHeight * actionLabels.length + 10, true, 3);
                graphics.setColor(0);

                for (int opt = 0; opt < actionLabels.length; opt++)
                {
                    graphics.drawString(actionLabels[opt], boxX + 5, boxY + 2 + opt * GameCanvas.fontHeight, 0);
                }

                // The arrow sits after the selected label, and Engine.tick / 3 % 3 makes it bob by
                // 0 to 2 pixels.
                graphics.drawImage(Engine.arrowImage, boxX + actionLabels[selectedIndex].length() * (GameCanvas.charWidth + 2) + Engine.tick / 3 % 3, boxY + 10 + selectedIndex * GameCanvas.fontHeight - 6, 0);
            }
            else if (confirmText != null)
            {
                int[] pos = Draw.drawDialog(game, confirmText, graphics, selectedIndex);
                graphics.drawImage(Engine.arrowImage, pos[0] + Engine.tick / 3 % 3, pos[1] - 6, 0);
            }
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(panelX + 46, panelY + 36, 109, 19);
            graphics.fillRect(panelX + 46, panelY + 57, 109, 69);
            graphics.fillRect(panelX + 35, panelY + 140, 120, 49);
            graphics.setColor(13411656);
            graphics.fillRect(panelX + 48, panelY + 38, 105, 15);
            graphics.setColor(13746341);
            graphics.fillRect(panelX + 37, panelY + 142, 116, 45);
            graphics.setColor(16114369);
            graphics.fillRect(panelX + 39, panelY + 144, 112, 41);
            graphics.setColor(6574663);
            graphics.fillRect(panelX + 48, panelY + 59, 105, 65);
            graphics.setColor(4928033);
            // The shop name is right-aligned to panelX + 146, with its top one font height above
            // panelY + 53.
            graphics.drawString(ItemData.shopNames[category], panelX + 146 - GameCanvas.font.stringWidth(ItemData.shopNames[category]), panelY + 53 - GameCanvas.fontHeight, 0);

            // The tab column is drawn only when the shop has several tabs; a single-tab shop shows
            // cell 5 of selectOpImage instead.
            if (ItemData.shopTabs[category].length != 1)
            {
                for (int tab = 0; tab < ItemData.shopTabs[category].length; tab++)
                {
                    Draw.drawCell(graphics, opImage, panelX + 29, panelY + 38 + 18 * tab, 13, 13, tab);
                }

                Draw.drawCell(graphics, selectOpImage, panelX + 23, panelY + 31 + 18 * savedCategory, 28, 28, savedCategory);
            }
            else
            {
                Draw.drawCell(graphics, selectOpImage, panelX + 23, panelY + 31, 28, 28, 5);
            }

            for (int row = 0; row < 3; row++)
            {
                graphics.setColor(4799539);
                graphics.fillRect(panelX + 50, panelY + 61 + row * 21, 101, 19);
                graphics.setColor(0);
                graphics.fillRect(panelX + 49, panelY + 61 + row * 21, 19, 19);
            }

            graphics.setColor(13746341);
            // Cleared each frame so only a visible, highlighted row can set it.
            selectedItem = null;

            for (int row = 0; row < 3 && row + scrollOffset < items.size(); row++)
            {
                // Reads up to three rows, fewer when a shop tab has fewer items for sale.
                ItemDef itemDef = (ItemDef)items.elementAt(row + scrollOffset);
                // drawItem takes an Item, so a temporary one is built from the definition's type
                // and id.
                ItemData.drawItem(new Item(itemDef.typeId, itemDef.defId), graphics, panelX + 51, panelY + 63 + row * 21, false);

                // No row is highlighted while the tab column has focus, so selectedItem stays null
                // at LEVEL_CATEGORY.
                if (row + scrollOffset == savedItemIndex && level != LEVEL_CATEGORY)
                {
                    selectedItem = itemDef;
                    graphics.setColor(11992832);
                    graphics.drawRect(panelX + 48, panelY + 60 + row * 21, 21, 21);
                    graphics.drawRect(panelX + 49, panelY + 61 + row * 21, 19, 19);
                    graphics.setColor(13746341);
                }

                // The name is centred within the 82 pixels to the right of the icon, then shifted
                // 8 pixels, and centred vertically in the 19-pixel row.
                Draw.drawString(Engine.canvas, graphics, itemDef.name, panelX + 69 + (82 - GameCanvas.font.stringWidth(itemDef.name)) / 2 + 8, panelY + 60 + row * 21 + (19 - GameCanvas.fontHeight) / 2, 0);
            }

            graphics.drawImage(priceImage, panelX + 78, panelY + 124, 0);

            // Price and description appear only while browsing items, not under the purchase
            // dialog.
            if (selectedItem != null && level == LEVEL_ITEM)
            {
                Draw.drawText(graphics, numImage, panelX + 121, panelY + 129, String.valueOf(selectedItem.price), 0, false);
                String[] lines = Draw.wrapText(ItemData.describe(new Item(selectedItem.typeId, selectedItem.defId)), 110, Engine.canvas);
                // Clipped to the 112x41 description box so lines scrolling outside it stay hidden.
                graphics.setClip(panelX + 39, panelY + 144, 112, 41);
                graphics.setColor(0);

                // description scrolls upwards through the clipped box
                for (int line = 0; line < lines.length; line++)
                {
                    // Each line starts 41 pixels lower, just below the box, and rises one pixel
                    // per frame as textScroll grows.
                    Draw.drawString(Engine.canvas, graphics, lines[line], panelX + 39, panelY + 144 + line * (GameCanvas.fontHeight + 2) - textScroll + 41, 0);
                }

                textScroll++;

                // Restarts once the last line has left the top; with a 12-pixel font and 3 lines
                // the limit is 14 * 3 + 41 = 83 frames.
                if (textScroll > (GameCanvas.fontHeight + 2) * lines.length + 41)
                {
                    textScroll = 0;
                }

                // Restores full-screen clipping for the rest of the frame.
                graphics.setClip(0, 0, Engine.canvas.screenWidth, Engine.canvas.screenHeight);
            }

            graphics.drawImage(cashImage, panelX + 63, panelY + 192, 0);
            // Transform 2 is MIDP's mirror transform, so the cash image's left 28x16 part is drawn
            // flipped as the right half of the gold box.
            graphics.drawRegion(cashImage, 0, 0, 28, 16, 2, panelX + 91, panelY + 192, 0);
            String s = String.valueOf(game.player.gold);
            // Centres the gold digits on panelX + 91 at 5 pixels per digit.
            Draw.drawText(graphics, numImage, panelX + 91 - s.length() * 5 / 2, panelY + 196, s, 0, false);

            if (level == LEVEL_ACTION)
            {
                // Purchase confirmation for the highlighted item; option 1 buys it, in
                // handleInput.
                String text = "Cho d\u00f9 \u0111\u1ec3 mua  #" + selectedItem.name + "/  ?";
                int[] pos = Draw.drawDialog(game, text, graphics, selectedIndex);
                graphics.drawImage(Engine.arrowImage, pos[0] + Engine.tick / 3 % 3, pos[1] - 6, 0);
            }
        }

        // The HUD is drawn last so it stays on top of the panel.
        Engine.drawHud(graphics, 0);
    }

    public void tick()
    {
    }

    /**
     * Uses the selectedItem left by the last paint. A price equal to the gold still succeeds and
     * leaves 0 gold; success uses showMessage and failure uses showStatus.
     */
    public void buyItem()
    {
        StringBuffer buffer = new StringBuffer("Mua #");
        buffer.append(selectedItem.name);

        if (selectedItem.price <= game.player.gold)
        {
            game.player.gold -= selectedItem.price;
            game.player.addItem(ItemData.toItem(selectedItem));
            buffer.append("/ Th\u00e0nh c\u00f4ng");
            game.showMessage(buffer.toString());
        }
        else
        {
            buffer.append("/ Th\u1ea5t b\u1ea1i");
            game.showStatus(buffer.toString(), true);
        }
    }

    /**
     * Only the sell label changes gold and inventory; any label rebuilds the list and anything
     * other than selling also drops back one level.
     */
    public void sellItem(String label)
    {
        if (label.equals("B\u00e1n"))
        {
            game.player.gold += getSellPrice(savedItemIndex);
            // Both getSellPrice calls run before removeItem, so the credited and reported amounts
            // match.
            game.showMessage("Nh\u1eadn" + getSellPrice(savedItemIndex) + "V\u00e0ng");
            Item item = (Item)items.elementAt(savedItemIndex);

            // Moves the cursor back a slot when something other than the first entry is sold:
            // always for kind 0, and for other kinds only when the count is 1.
            if (ItemData.itemTypes[item.typeId].kind != 0)
            {
                if (savedItemIndex > 0 && item.count == 1)
                {
                    savedItemIndex--;
                }
            }
            else if (savedItemIndex > 0)
            {
                savedItemIndex--;
            }

            game.player.removeItem(item);
        }

        // The list is filtered again after removal so paint and the next key press see the current
        // inventory.
        items = game.player.filterItems(savedCategory);

        if (!label.equals("B\u00e1n"))
        {
            changeLevel(--level, false);
        }
    }

    /**
     * Called at the bag's LEVEL_ACTION; handleInput raises the level right after, so choosing the
     * sell label with a confirmText set leads to the level 3 dialog.
     */
    public void handleAction(String action)
    {
        pendingAction = action;
        confirmText = null;
        Item item = (Item)items.elementAt(savedItemIndex);

        if (action.equals("Chi ti\u1ebft"))
        {
            // Shows the item description and steps the level down.
            game.showMessage(ItemData.describe(item));
            changeLevel(--level, false);
        }
        else if (action.equals("B\u00e1n"))
        {
            ItemDef itemDef = ItemData.getDef(item);

            if (ItemData.itemTypes[item.typeId].kind == 3)
            {
                game.showMessage("V\u1eadt ph\u1ea9m nhi\u1ec7m v\u1ee5 kh\u00f4ng th\u1ec3 b\u00e1n");
                changeLevel(--level, false);
            }
            else
            {
                // Confirmation text joins the item name, its sell price and the question text.
                confirmText = itemDef.name + getSellPrice(savedItemIndex) + "Ch\u1eafc ch\u1eafn?";
            }
        }
    }

    /**
     * Stackable items (kind 0) are paid per full stack and others as a single unit, at a tenth of
     * the price. Price 50 with count 20 and stack size 10 gives 2 * 50 / 10 = 10; price 35 for a
     * single unit gives 3; fewer than a full stack gives 0.
     */
    int getSellPrice(int index)
    {
        Item item = (Item)items.elementAt(index);
        ItemDef itemDef = ItemData.getDef(item);
        int multiplier = 1;

        if (ItemData.itemTypes[item.typeId].kind == 0)
        {
            multiplier = item.count / itemDef.stackSize;
        }

        return (multiplier * itemDef.price) / 10;
    }

    /**
     * Reads from storedItems instead of the bag list and charges a price for each full stack.
     * Price 40 with count 5 and stack size 10 gives 40 - 0 = 40, and count 10 gives 0.
     */
    int getRefundValue(int index)
    {
        Item item = (Item)game.player.storedItems.elementAt(index);
        ItemDef itemDef = ItemData.getDef(item);
        return itemDef.price - item.count / itemDef.stackSize * itemDef.price;
    }

    public void handleInput()
    {
        if (category == NO_SELECTION)
        {
            // In the bag each key pair has its own meaning per level; in the unnamed level 3
            // dialog the else branches pick option 0 or 1 directly.
            switch (GameCanvas.keyCode)
            {
                case 1:
                case 512:
                    if (level == LEVEL_CATEGORY)
                    {
                        selectedIndex--;

                        if (selectedIndex < 0)
                        {
                            selectedIndex = 4;
                        }
                    }
                    else if (level == LEVEL_ITEM)
                    {
                        // Moves up one grid row, or to item 0 from the first row.
                        if (selectedIndex >= 5)
                        {
                            selectedIndex -= 5;
                        }
                        else if (selectedIndex > 0)
                        {
                            selectedIndex = 0;
                        }

                        // Scrolls back to the start of the row holding the cursor when it moves
                        // above the window.
                        if (selectedIndex - scrollOffset < 0)
                        {
                            scrollOffset = selectedIndex / 5 * 5;
                        }

                        savedItemIndex = selectedIndex;
                    }
                    else if (level == LEVEL_ACTION)
                    {
                        selectedIndex--;

                        if (selectedIndex < 0)
                        {
                            selectedIndex = actionLabels.length - 1;
                        }
                    }
                    else
                    {
                        selectedIndex = 0;
                    }

                    break;

                case 2:
                case 32768:
                    if (level == LEVEL_CATEGORY)
                    {
                        selectedIndex++;

                        if (selectedIndex > 4)
                        {
                            selectedIndex = 0;
                        }
                    }
                    else if (level == LEVEL_ITEM)
                    {
                        // Moves down one row when there is a full row below, otherwise jumps to
                        // the last item; with 12 items, index 8 goes to 11.
                        if (selectedIndex < items.size() - 5)
                        {
                            selectedIndex += 5;
                        }
                        else if (selectedIndex < items.size() - 1)
                        {
                            selectedIndex = items.size() - 1;
                        }

                        // Keeps the cursor within the first 15 visible cells; index 17 at offset 0
                        // gives ((17 - 14) / 5 + 1) * 5 = 5.
                        if (selectedIndex - scrollOffset > 14)
                        {
                            scrollOffset = ((selectedIndex - 14) / 5 + 1) * 5;
                        }

                        savedItemIndex = selectedIndex;
                    }
                    else if (level == LEVEL_ACTION)
                    {
                        selectedIndex++;

                        if (selectedIndex > actionLabels.length - 1)
                        {
                            selectedIndex = 0;
                        }
                    }
                    else
                    {
                        selectedIndex = 1;
                    }

                    break;

                case 4:
                case 2048:
                    if (level == LEVEL_CATEGORY)
                    {
                        selectedIndex--;

                        if (selectedIndex < 0)
                        {
                            selectedIndex = 4;
                        }
                    }
                    else if (level == LEVEL_ITEM)
                    {
                        if (selectedIndex > 0)
                        {
                            selectedIndex--;
                        }

                        if (selectedIndex - scrollOffset < 0)
                        {
                            scrollOffset = selectedIndex / 5 * 5;
                        }

                        savedItemIndex = selectedIndex;
                    }
                    else if (level == LEVEL_ACTION)
                    {
                        selectedIndex--;

                        if (selectedIndex < 0)
                        {
                            selectedIndex = actionLabels.length - 1;
                        }
                    }
                    else
                    {
                        selectedIndex = 1;
                    }

                    break;

                case 8:
                case 8192:
                    if (level == LEVEL_CATEGORY)
                    {
                        selectedIndex++;

                        if (selectedIndex > 4)
                        {
                            selectedIndex = 0;
                        }
                    }
                    else if (level == LEVEL_ITEM)
                    {
                        if (selectedIndex < items.size() - 1)
                        {
                            selectedIndex++;
                        }

                        if (selectedIndex - scrollOffset > 14)
                        {
                            scrollOffset = ((selectedIndex - 14) / 5 + 1) * 5;
                        }

                        savedItemIndex = selectedIndex;
                    }
                    else if (level == LEVEL_ACTION)
                    {
                        selectedIndex++;

                        if (selectedIndex > actionLabels.length - 1)
                        {
                            selectedIndex = 0;
                        }
                    }
                    else
                    {
                        selectedIndex = 0;
                    }

                    break;

                case 16:
                case 32:
                case 4096:
                    // Level 3 is the sell dialog; option 1 sells with the action kept by
                    // handleAction, and either option returns to the grid.
                    if (level == 3)
                    {
                        if (selectedIndex == 1)
                        {
                            sellItem(pendingAction);
                        }

                        changeLevel(LEVEL_ITEM, false);

                        // Selling the last item of a tab leaves an empty grid, so focus falls back
                        // to the tab row.
                        if (items.size() == 0)
                        {
                            changeLevel(--level, false);
                            break;
                        }
                    }
                    else
                    {
                        if (level == LEVEL_ACTION)
                        {
                            handleAction(actionLabels[selectedIndex]);
                        }

                        // An empty tab stays at tab selection.
                        if (level == LEVEL_CATEGORY && items.size() == 0)
                        {
                            break;
                        }

                        changeLevel(++level, false);
                    }

                    break;

                // Back one level; at LEVEL_CATEGORY this reaches -1 and closes the panel.
                case 64:
                    changeLevel(--level, false);
                    break;

                default:
                    break;
            }

            switch (level)
            {
                // Runs after every key, so the tab's list is filtered again even when only the
                // grid moved.
                case LEVEL_CATEGORY:
                    // Another tab starts at its first item, so the saved one is inside its list.
                    if (savedCategory != selectedIndex)
                    {
                        savedItemIndex = 0;
                        scrollOffset = 0;
                    }

                    savedCategory = selectedIndex;
                    items = game.player.filterItems(savedCategory);
                    // Clears any item description left from the grid.
                    game.statusText = null;
                    break;

                case LEVEL_ITEM:
                    // The tab is never empty here: fire on an empty tab stays at tab selection.
                    game.showStatus(ItemData.describe((Item)items.elementAt(selectedIndex)), true);
                    break;

                case LEVEL_ACTION:
                    game.statusText = null;
                    break;
            }
        }
        else
        {
            // Every direction key only steps the index by one; the level switch below wraps or
            // clamps it.
            switch (GameCanvas.keyCode)
            {
                case 1:
                case 4:
                case 512:
                case 2048:
                    selectedIndex--;
                    break;

                case 2:
                case 8:
                case 8192:
                case 32768:
                    selectedIndex++;
                    break;

                case 16:
                case 32:
                case 4096:
                    // In the purchase dialog, option 1 buys; either choice goes back to
                    // LEVEL_ITEM, which changeLevel resets to the top of the list.
                    if (level == LEVEL_ACTION)
                    {
                        if (selectedIndex == 1)
                        {
                            buyItem();
                        }

                        changeLevel(--level, true);
                    }
                    else
                    {
                        changeLevel(++level, true);
                    }

                    break;

                case 64:
                    changeLevel(--level, true);
                    break;

                default:
                    break;
            }

            switch (level)
            {
                case LEVEL_CATEGORY:
                    // Tab cursor wraps at both ends, and the shown list follows it on every key
                    // press.
                    if (selectedIndex >= ItemData.shopTabs[category].length)
                    {
                        selectedIndex = 0;
                    }
                    else if (selectedIndex < 0)
                    {
                        selectedIndex = ItemData.shopTabs[category].length - 1;
                    }

                    items = getNewItems(ItemData.shopTabs[category][selectedIndex]);
                    savedCategory = selectedIndex;
                    break;

                case LEVEL_ITEM:
                    // Restarts the description scroll for the newly selected item.
                    textScroll = 0;

                    if (selectedIndex < 0)
                    {
                        selectedIndex = 0;
                    }
                    else if (selectedIndex > items.size() - 1)
                    {
                        selectedIndex = items.size() - 1;
                    }

                    // keep the selection inside the three visible rows
                    if (selectedIndex > scrollOffset + 2)
                    {
                        scrollOffset = selectedIndex - 2;
                    }
                    else if (selectedIndex <= scrollOffset - 1)
                    {
                        // One step is enough because the cursor moves at most one item per key.
                        scrollOffset--;
                    }

                    savedItemIndex = selectedIndex;
                    break;

                case LEVEL_ACTION:
                    // The purchase dialog has two options, so the cursor wraps between 0 and 1.
                    if (selectedIndex < 0)
                    {
                        selectedIndex = 1;
                    }

                    if (selectedIndex > 1)
                    {
                        selectedIndex = 0;
                    }

                    break;
            }
        }

        // Repaint after every key so the new state is drawn.
        Engine.canvas.repaint();
    }
}
