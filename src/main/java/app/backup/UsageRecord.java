/*
 * Reads and writes one tab-separated usage line of five fields: status, name, first-seen time,
 * count and a trailing marker. A null line makes a fresh record with status 1, the device id and
 * the current time. An empty, malformed or non-status-1 line leaves every field at its reset
 * value, -1 or "". serialize increments the count and writes the line back.
 */
package app.backup;

import com.zenvaria.codeguard.CgApplication;

import java.util.StringTokenizer;

public class UsageRecord {
    public long status;
    public String name;
    public long firstSeen;
    public long count;

    public UsageRecord(String line) {
        reset();
        // Only a null line builds a new valid record; the return skips parsing.
        if(line == null) {
            this.status = 1;
            this.name =  CgApplication.getDeviceId(CgApplication.getAppContext());
            this.firstSeen = System.currentTimeMillis();
            this.count = 0;
            return;
        }
        reset();
        if(line.length() == 0) {
            return;
        }

        StringTokenizer tk = new StringTokenizer(line, "\t");
        int tokens = tk.countTokens();

        // Exactly five tokens are required. StringTokenizer skips empty tokens, so two adjacent
        // tabs lose a field instead of yielding an empty one, and the line is rejected.
        if(tokens != 5) return;

        for(int idx = 0; idx < tokens; idx++) {
            String field = tk.nextToken();

            switch(idx) {
                case 0:
                    this.status = this.parseLong(field, -1);
                    break;
                case 1:
                    this.name = field.length() == 0 ? "" : field;
                    break;
                case 2:
                    this.firstSeen = this.parseLong(field, -1);
                    break;
                case 3:
                    this.count = this.parseLong(field, -1);
                    break;
                // The fifth token is not checked; serialize writes EOD in its place.
                case 4:
                    break;
                default:
                    reset();
            }
        }
        // Only status 1 is valid. For example, "2\tx\t5\t3\tEOD" parses but is then reset to -1
        // and "".
        if(!isValid()) {
            reset();
        }
    }

    public String serialize() {
        // Count rises before validation, so an invalid record is reset and written with -1 in
        // every numeric field and an empty name.
        this.count += 1;
        if(!isValid()) {
            this.reset();
        }

        return this.status + "\t" + this.name + "\t" + this.firstSeen + "\t" + this.count + "\tEOD";
    }

    public final boolean isValid(){
        return ((this.status == 1L));
    }

    /**
     * Text that Long.parseLong cannot read gives defaultVal; callers pass -1.
     */
    public final long parseLong(String value, long defaultVal) {
        long cvt = defaultVal;

        try {
            cvt = Long.parseLong(value);
        } catch (NumberFormatException e) {
        }

        return cvt;
    }

    public final void reset() {
        this.status = -1;
        this.name = "";
        this.firstSeen = -1;
        this.count = -1;
    }
}
