/*
 * Saves the player into one of three RMS record stores and reads it back. choose builds the slot
 * label, encodes the player, game kill counts and skill levels into bytes with encode, drops the
 * old store and writes the label and the data as its first two records. load reads the second
 * record and decodes it field by field in exactly encode's order, so a field added to one method
 * must be added to the other at the same place. readLabels gives the labels for the slot list,
 * falling back to an empty-slot label.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The three save slots in RMS, one record store each: record 1 is the slot's label, record 2 the
 * game.
 */
public class Chooser {

    private Engine game;
    private GameCanvas canvas;

    public Chooser(Engine game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    static String storeName(int slot) {
        return "slot" + slot;
    }

    /** The slot labels; an empty slot's label ends in "Không". */
    static String[] readLabels() {
        String[] labels = new String[3];
        for (int i = 0; i < 3; ++i) {
            // The empty-slot label is set before the try, so a missing store or a failed read
            // keeps it. Slot index 0 shows as 1.
            labels[i] = "\u00d4 " + (i + 1) + ": Kh\u00f4ng";
            try {
                RecordStore store = RecordStore.openRecordStore(storeName(i), false);
                labels[i] = new String(store.getRecord(1), "UTF-8");
                store.closeRecordStore();
            } catch (Exception ex) {
                // no such store: the slot is empty
            }
        }
        return labels;
    }

    /** Saves the game into the slot and renews its label. */
    public void choose(int slot) {
        Player p = this.game.player;
        String label = "\u00d4 " + (slot + 1) + ": C\u1ea5p " + p.level + ", " + p.gold + " V\u00e0ng";
        try {
            byte[] data = encode(p);
            // Deleting the store first means the new store's first two added records get IDs 1 and
            // 2, which readLabels and load ask for.
            try {
                RecordStore.deleteRecordStore(storeName(slot));
            } catch (Exception ex) {
                // the slot was empty
            }
            RecordStore store = RecordStore.openRecordStore(storeName(slot), true);
            byte[] text = label.getBytes("UTF-8");
            store.addRecord(text, 0, text.length);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            // The on-screen label changes only after both records are written.
            this.canvas.optionLabels[slot] = label;
        } catch (Exception ex) {
            // a full store keeps the slot as it was
        }
    }

    private byte[] encode(Player p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These ten values are a fixed header; load reads them back by position as values[0] to
        // values[9].
        writeInts(out, new int[]{p.gold, p.curHp, p.curMp, p.curSp, p.bodyType, p.hairStyle, p.level, p.freePoints,
                p.skillPoints, p.currentTask});
        writeInts(out, p.attributes);
        // The bag is written as a count then its items, because its size varies between saves.
        out.writeInt(p.storedItems.size());
        for (int i = 0; i < p.storedItems.size(); ++i) {
            writeItem(out, (Item) p.storedItems.elementAt(i));
        }
        // Equipment slots carry no count, so load assumes p.equipped has the same length as when
        // the game was saved.
        for (int i = 0; i < p.equipped.length; ++i) {
            writeItem(out, p.equipped[i]);
        }
        writeInts(out, p.shortcuts[0]);
        writeInts(out, p.shortcuts[1]);
        int[] levels = new int[p.skillItems.length];
        for (int i = 0; i < levels.length; ++i) {
            // A skill slot with no SkillItem saves level 0, which load treats as not learned.
            levels[i] = p.skillItems[i] == null ? 0 : p.skillItems[i].level;
        }
        writeInts(out, levels);
        writeInts(out, p.skillKeys);
        writeInts(out, p.taskFlags);
        // The outer length of the kill-count table comes first, then each row with its own length.
        out.writeInt(this.game.killCounts.length);
        for (int i = 0; i < this.game.killCounts.length; ++i) {
            writeInts(out, this.game.killCounts[i]);
        }
        return bytes.toByteArray();
    }

    /** Loads the slot into the game's player, kill counts and skill bar. */
    public void load(int slot) {
        Player p = this.game.player;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(slot), false);
            // The record is fully copied into a byte array, so the store can be closed before
            // decoding.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
            store.closeRecordStore();
            int[] values = readInts(in);
            p.gold = values[0];
            p.curHp = values[1];
            p.curMp = values[2];
            p.curSp = values[3];
            p.bodyType = values[4];
            p.hairStyle = values[5];
            p.level = values[6];
            p.freePoints = values[7];
            p.skillPoints = values[8];
            p.currentTask = values[9];
            p.attributes = readInts(in);
            // The bag is cleared first so the loaded items replace the new game's bag instead of
            // adding to it.
            p.storedItems.removeAllElements();
            for (int i = in.readInt(); i > 0; --i) {
                p.storedItems.addElement(readItem(in));
            }
            for (int i = 0; i < p.equipped.length; ++i) {
                p.equipped[i] = readItem(in);
            }
            p.shortcuts[0] = readInts(in);
            p.shortcuts[1] = readInts(in);
            int[] levels = readInts(in);
            for (int i = 0; i < levels.length; ++i) {
                p.skillItems[i] = null;
                if (levels[i] > 0) {
                    SkillNode node = SkillUtil.skillAt(i);
                    // Each learned skill is rebuilt from its slot index and saved level and added
                    // to the skill bar.
                    p.skillItems[i] = new SkillItem(this.game, node.skillId, i, levels[i]);
                    this.game.skillBar.add(p.skillItems[i]);
                    if (node.requiredItem == -1 && node.level == 0) {
                        this.game.skillBar.place(node.pos[0], node.pos[1]);
                    }
                }
            }
            p.skillKeys = readInts(in);
            p.taskFlags = readInts(in);
            this.game.killCounts = new int[in.readInt()][];
            for (int i = 0; i < this.game.killCounts.length; ++i) {
                this.game.killCounts[i] = readInts(in);
            }
            // Runs after every field is set. An exception partway leaves the fields read before it
            // as they were assigned.
            p.refreshSkills();
        } catch (Exception ex) {
            // an empty or unreadable slot leaves the new game as it is
        }
    }

    /**
     * Each array is written as its length then its values; for example {5, 7} becomes the ints 2,
     * 5, 7.
     */
    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** An item as type, definition and count; type -1 for none. */
    private static void writeItem(DataOutputStream out, Item item) throws IOException {
        // Type -1 marks an empty item; only a present item writes its definition and count after
        // the type.
        out.writeInt(item == null ? -1 : item.typeId);
        if (item != null) {
            out.writeInt(item.defId);
            out.writeInt(item.count);
        }
    }

    private static Item readItem(DataInputStream in) throws IOException {
        int typeId = in.readInt();
        if (typeId < 0) {
            return null;
        }
        Item item = new Item(typeId, in.readInt());
        // The constructor starts an item at count 1, so the saved count is set afterwards.
        item.count = in.readInt();
        return item;
    }
}
