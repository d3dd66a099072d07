package app.backup;

    /**
     * Base of the stored records: the item name, created/modified dates, item and record keys,
     * the record type (1 PIN code, 2 login account) and the marked and search-match flags.
     */
    public class ScanState {
        public CipherText header = new CipherText();
        public CounterValue firstCounter = new CounterValue();
        public CounterValue secondCounter = new CounterValue();
        public long startTime = 0;
        public long endTime = 0;
        public long itemId = 0;
        public long total = 0;
        public boolean selected = false;
        public boolean matched = false;
    }
