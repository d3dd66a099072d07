/*
 * Builds the key store file path from the app's files directory plus /BR_KeyStore;
 * CgApplication.instance must already be set.
 */
package app.backup;

import com.zenvaria.codeguard.CgApplication;

public class KeyStorePaths {
    public static String keyStorePath() {
        StringBuilder pathBldr = new StringBuilder();
        // <app files dir>/BR_KeyStore
        pathBldr.append(CgApplication.instance.getFilesDir().getPath());
        pathBldr.append("/");
        pathBldr.append("BR_KeyStore");

        return pathBldr.toString();
    }
}
