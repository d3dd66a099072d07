package app.backup;

    /**
     * Progress of one scan: a header, two counters, timing totals and busy/cancel flags, all
     * starting empty or zero.
     */
    public class ScanState {
        public CipherText header = new CipherText();
        public CounterHolder firstCounter = new CounterHolder();
        public CounterHolder secondCounter = new CounterHolder();
        public long startTime = 0;
        public long endTime = 0;
        public long elapsed = 0;
        public long total = 0;
        public boolean busy = false;
        public boolean cancelled = false;
    }
