/*
 * Row data for a combo entry: a ScanState with five more CipherText fields. Its constructor sets
 * total to 2, so ItemClickListener sends a tap on it to onComboMerged.
 */
package app.backup;

public class SyncItem extends ScanState {
    public CipherText firstRange;
    public CipherText secondRange;
    public CipherText thirdRange;
    public CipherText fourthRange;
    public CipherText fifthRange;

    /**
     * Copies each value into this item's own CipherText holders, so the two items keep separate
     * holders. Every field of value must be non-null.
     */
    public void copyFrom(SyncItem value) {
        header.value = value.header.value;
        firstCounter.value = value.firstCounter.value;
        secondCounter.value = value.secondCounter.value;
        firstRange.value = value.firstRange.value;
        secondRange.value = value.secondRange.value;
        thirdRange.value = value.thirdRange.value;
        fourthRange.value = value.fourthRange.value;
        fifthRange.value = value.fifthRange.value;
    }

    public SyncItem() {
        total = 2L;
        firstRange = new CipherText();
        secondRange = new CipherText();
        thirdRange = new CipherText();
        fourthRange = new CipherText();
        fifthRange = new CipherText();
    }
}
