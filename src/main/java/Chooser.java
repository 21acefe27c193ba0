import javax.microedition.rms.RecordStore;

/**
 * The three save slots in RMS, one record store each.
 */
public class Chooser {

    static String storeName(int slot) {
        return "slot" + slot;
    }

    /** The slot labels; an empty slot's label ends in "Không". */
    static String[] readLabels() {
        String[] labels = new String[3];
        for (int i = 0; i < 3; ++i) {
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
}
