package app.backup;

import util.AppUtils;

/**
 * A date stored encrypted as a number of milliseconds; null while no date is set.
 */
public class CounterValue {
    public Long value = null;

    public boolean isEmpty() {
        return value == null;
    }

    /**
     * The pair of AppUtils.decryptLong: the number as text, encrypted with key 1. No date gives "".
     */
    public String encode(CipherConfig info) {
        try {
            // A null value throws while unboxing here. The catch turns that, like any cipher
            // failure, into empty text.
            return AppUtils.encode(AppUtils.encrypt(info, AppUtils.getCipherParams(1, info), Long.toString(value).getBytes()));
        } catch (Exception e) {
            return "";
        }
    }
}
