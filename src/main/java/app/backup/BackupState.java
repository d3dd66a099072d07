/*
 * Scan state whose total is 1, with two cipher text slots. copyFrom copies the header, both
 * counters and both cipher values into this object's own holders.
 */
package app.backup;

public class BackupState extends ScanState {

    public BackupState() {
        total = 1L;
        primary = new CipherText();
        secondary = new CipherText();
    }

    public void copyFrom(BackupState s) {
        header.value = s.header.value;
        firstCounter.value = s.firstCounter.value;
        secondCounter.value = s.secondCounter.value;
        primary.value = s.primary.value;
        secondary.value = s.secondary.value;
    }

    public CipherText primary;
    public CipherText secondary;
}
