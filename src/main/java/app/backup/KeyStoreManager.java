/*
 * Manages a KeyStore file in the app's files directory that holds two secret keys, an app entry
 * and a user entry, each under its own alias and password. createKeyStore2 writes a fresh store.
 * readKeyStore opens it, upgrades a version-1 layout (aliases AppPwd/UsrPwd) to the version-2
 * layout (Entry1/Entry2) on disk through convertKeyStore, then passes the key bytes to the
 * CgApplication instance through loadKeysFromStore. backupKeyStore, restoreKeyStore and
 * deleteTempKeyStore work on one temp copy kept next to the main file. Static helpers build paths,
 * choose the store type for each version and read a single key from a named file into a Result.
 */
package app.backup;

import android.content.Context;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.KeyStoreVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

import util.AppUtils;

/**
 * Instances hold only a context; every file path is rebuilt from the files directory on each call,
 * so no file handle is kept between calls.
 */
public class KeyStoreManager {

    /**
     * Application context taken at construction; it is used only to show error messages from
     * createKeyStore2 and readKeyStore.
     */
    public final Context context;

    public KeyStoreManager() {
        context = CgApplication.getAppContext();
    }

    public boolean keyStoreExists() {
        return getKeyStoreFile().exists();
    }

    /**
     * Returns true when there is no file, so both "deleted" and "already absent" count as success;
     * false only when File.delete fails.
     */
    public boolean deleteKeyStore() {
        if (!keyStoreExists())
            return true;
        return getKeyStoreFile().delete();
    }

    /**
     * Copies the main store byte for byte to the temp path, replacing any earlier temp copy; any
     * exception, including a missing main file, gives false.
     */
    public boolean backupKeyStore() {
        String klsFilePath = getMainKeyStorePath();
        String tempFilepath = getTempKeyStorePath();
        try {
            FileInputStream inFile = new FileInputStream(klsFilePath);
            FileOutputStream outFile = new FileOutputStream(tempFilepath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, so each pass writes exactly the bytes read, e.g. a
            // 2500-byte file goes out as 1024, 1024 and 452 bytes.
            while ((length = inFile.read(buffer)) > 0)
                outFile.write(buffer, 0, length);
            inFile.close();
            outFile.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Moves the temp copy onto the main path with File.renameTo, so after a successful restore the
     * temp file no longer exists; false when there is no temp copy or the rename fails.
     */
    public boolean restoreKeyStore() {
        String tempFilepath = getTempKeyStorePath();
        String klsFilePath = getMainKeyStorePath();
        try {
            File tempFile = new File(tempFilepath);
            if (tempFile.exists())
                return tempFile.renameTo(new File(klsFilePath));
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Like deleteKeyStore, returns true when there is nothing to delete.
     */
    public boolean deleteTempKeyStore() {
        if (new File(getTempKeyStorePath()).exists())
            return new File(getTempKeyStorePath()).delete();
        return true;
    }

    /**
     * Builds a new store from scratch and overwrites the main file, keeping nothing from any
     * existing store. The file is sealed with keyStorePassword, the app entry is protected by
     * keyStorePassword and the user entry by userPassword. Any exception gives false, and the
     * message is shown only when showError is set.
     */
    public boolean createKeyStore2(String keyStorePassword, String userPassword, SecretKey appKey,
                                   SecretKey usrKey, boolean showError) {

        boolean success = false;
        String errMsg = "";
        try {
            String userAlias = getUserEntryAlias();
            String appAlias = getAppEntryAlias();

            char[] keyStorePwd = keyStorePassword.toCharArray();
            // The app entry's password is the store password itself; readKeyStore depends on this,
            // since it opens the app entry with storePwd.
            char[] appPwd = keyStorePassword.toCharArray();
            char[] usrPwd = userPassword.toCharArray();

            // New files always use the version-2 aliases (Entry1/Entry2) with the store type of
            // the current version.
            String keyStoreType = getKeyStoreType(KeyStoreVersion.current().version);
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading from a null stream initialises an empty store, which must happen before
            // setEntry can be called.
            keyStore.load(null, null);

            KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(appPwd);
            KeyStore.PasswordProtection usrStorePP = new KeyStore.PasswordProtection(usrPwd);

            KeyStore.SecretKeyEntry appKeyEntry = new KeyStore.SecretKeyEntry(appKey);
            KeyStore.SecretKeyEntry usrKeyEntry = new KeyStore.SecretKeyEntry(usrKey);

            keyStore.setEntry(appAlias, appKeyEntry, keyStorePP);
            keyStore.setEntry(userAlias, usrKeyEntry, usrStorePP);

            FileOutputStream fos = new FileOutputStream(getMainKeyStorePath());
            try {
                keyStore.store(fos, keyStorePwd);
            } finally {
                fos.close();
            }

            success = true;
        } catch (CertificateException e) {
            errMsg = "CertificateException: " + e.getMessage();
        } catch (FileNotFoundException e) {
            errMsg = "FileNotFoundException: " + e.getMessage();
        } catch (IOException e) {
            errMsg = "IOException: " + e.getMessage();
        } catch (KeyStoreException e) {
            errMsg = "KeyStoreException: " + e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            errMsg = "NoSuchAlgorithmException: " + e.getMessage();
        } catch (Exception e) {
            errMsg = "Exception: " + e.getMessage();
        }

        // Every catch branch sets a non-empty errMsg, so any failure has text; the check only
        // guards the display.
        if (!success && errMsg.length() > 0) {
            String msg = "createKeyStore() - " + errMsg;
            if (showError) {
                AppUtils.showError(context, msg);
            }
        }

        return success;
    }

    /**
     * Shared empty array that clears the app's key slots before a read.
     */
    private final static byte[] NULL_BYTES = new byte[0];

    /**
     * Opens the main store with the type for version, converts it on disk to the version-2 layout
     * when needed, then loads the requested keys into the application. storePwd opens the app
     * entry and, after conversion, the file; usrPwd opens the user entry. Returns true only when
     * every requested key was loaded.
     */
    public boolean readKeyStore(int version, String storePwd, String usrPwd, boolean wantAppKey,
                                boolean wantUsrKey, boolean showError) {

        boolean success = false;
        FileInputStream fis = null;
        String errMsg = "";
        try {
            // The requested slots are set to the empty array before any step that can fail, so
            // this happens even when the read later fails.
            if (wantAppKey)
                CgApplication.instance.setPrimaryKey(NULL_BYTES);
            if (wantUsrKey)
                CgApplication.instance.setSecondaryKey(NULL_BYTES);

            char[] keyPwd = storePwd.toCharArray();
            char[] usrPwd2 = usrPwd.toCharArray();

            String keyStoreType = getKeyStoreType(version);
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);

            fis = new FileInputStream(getMainKeyStorePath());

            boolean loaded = false;
            try {
                // No password is passed here, so the file opens without the store password; the
                // passwords are first used when entries are read.
                keyStore.load(fis, null);
                loaded = true;
            } catch (Exception ignored) {
                errMsg = "Read KS: Could not load KS";
            }

            boolean ready = loaded;

            // Do we need to convert?
            if (loaded && detectKeyStoreVersion(keyStore) != 2) {
                StringBuilder errBuilder = new StringBuilder();
                ready = convertKeyStore("Read KS: ", keyPwd, usrPwd2, keyStore, errBuilder);
                if (!ready) {
                    errMsg = errBuilder.toString();
                } else {
                    // convertKeyStore has rewritten the file, so the old stream is closed and the
                    // store reloaded from disk, this time with the store password.
                    fis.close();
                    fis = null;
                    // Convert = Save new version to disk => Must reload
                    fis = new FileInputStream(getMainKeyStorePath());
                    try {
                        keyStore.load(fis, keyPwd);
                    } catch (IOException e) {
                        ready = false;
                        errMsg = "Read KS: IOException - could not read KS after convert";
                    } catch (Exception e) {
                        ready = false;
                        errMsg = "Read KS: Exception - could not read KS after convert";
                    }
                    // After conversion: Fall-through to load KS
                }
            }

            if (ready) {
                StringBuilder errBuilder = new StringBuilder();
                success = loadKeysFromStore("Read KS: ", keyPwd, usrPwd2, keyStore,
                        getAppEntryAlias(), getUserEntryAlias(),
                        wantAppKey, wantUsrKey, errBuilder);
                if (!success) {
                    errMsg = errBuilder.toString();
                }
            }
        } catch (CertificateException e) {
            errMsg = "Read KS: CertificateException: " + e.getMessage();
        } catch (FileNotFoundException e) {
            errMsg = "Read KS: FileNotFoundException: " + e.getMessage();
        } catch (IOException e) {
            errMsg = "Read KS: IOException: " + e.getMessage();
        } catch (KeyStoreException e) {
            errMsg = "Read KS: KeyStoreException: " + e.getMessage();
        } catch (NoSuchAlgorithmException e) {
            errMsg = "Read KS: NoSuchAlgorithmException: " + e.getMessage();
        } catch (UnrecoverableEntryException e) {
            errMsg = "Read KS: UnrecoverableEntryException: " + e.getMessage();
        }

        // fis can still be open after an exception or after the reload that follows conversion, so
        // it is closed once here.
        if (fis != null) {
            try {
                fis.close();
            } catch (Exception ignored) {
            }
        }

        // The message is shown as is; each one set in this method already starts with "Read KS: ".
        if (!success && errMsg.length() > 0 && showError) {
            AppUtils.showError(context, errMsg);
        }

        return success;
    }

    /**
     * Reads the requested entries from a loaded store and stores each key's encoded bytes in the
     * CgApplication instance: the app key in cipherConfig.data and cipherSpec.data, the user key
     * in both thumbnail fields, with one array shared by each pair. The user entry is tried only
     * when the app step succeeded or was not requested. errBuilder is cleared on entry and holds
     * one message on failure.
     */
    public final boolean loadKeysFromStore(String tag, char[] keyPwd, char[] usrPwd, KeyStore keyStore,
                                           String appAlias, String usrAlias, boolean wantAppKey,
                                           boolean wantUsrKey, StringBuilder errBuilder)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {

        boolean success = true;
        errBuilder.setLength(0);

        KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(keyPwd);
        KeyStore.PasswordProtection usrStorePP = new KeyStore.PasswordProtection(usrPwd);

        if (wantAppKey) {
            // getEntry returns null for a missing alias, which is reported through errBuilder; a
            // wrong password makes getEntry throw instead, and that exception goes to the caller.
            KeyStore.SecretKeyEntry appKsE = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry(appAlias, keyStorePP);
            if (appKsE == null) {
                success = false;
                errBuilder.append(tag + "Could not get app entry (new KS)");
            } else {
                SecretKey sk = appKsE.getSecretKey();
                CgApplication application = CgApplication.instance;
                byte[] encoded = sk.getEncoded();
                application.cipherConfig.data = encoded;
                application.cipherSpec.data = encoded;
            }
        }

        if (success && wantUsrKey) {
            KeyStore.SecretKeyEntry usrKsE = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry(usrAlias, usrStorePP);
            if (usrKsE == null) {
                success = false;
                errBuilder.append(tag + "Could not get usr entry (new KS)");
            } else {
                SecretKey sk = usrKsE.getSecretKey();
                CgApplication application = CgApplication.instance;
                byte[] encoded = sk.getEncoded();
                application.cipherConfig.thumbnail = encoded;
                application.cipherSpec.thumbnail = encoded;
            }
        }

        return success;
    }

    /**
     * Upgrades a version-1 store: both entries are copied to the version-2 aliases with their
     * original protection, the version-1 aliases are removed, and the store is written to the main
     * file sealed with keyStorePwd. The file is written only when both version-1 entries were
     * found; otherwise errBuilder names the first missing entry and the disk is left as it was.
     */
    public final boolean convertKeyStore(String tag, char[] keyStorePwd, char[] usrPwd,
                                         KeyStore keyStore, StringBuilder errBuilder)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException {

        boolean success = true;
        FileOutputStream fos;
        errBuilder.setLength(0);

        KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(keyStorePwd);
        KeyStore.PasswordProtection usrStorePP = new KeyStore.PasswordProtection(usrPwd);

        KeyStore.SecretKeyEntry appKsE = (KeyStore.SecretKeyEntry)
                keyStore.getEntry(getAppPasswordAlias(), keyStorePP);
        if (appKsE == null) {
            success = false;
            errBuilder.append(tag + "Could not get app entry (converting)");
        } else {
            appKsE.getSecretKey();

            KeyStore.SecretKeyEntry usrKsE = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry(getUserPasswordAlias(), usrStorePP);
            if (usrKsE == null) {
                success = false;
                errBuilder.append(tag + "Could not get usr entry (converting)");
            } else {
                usrKsE.getSecretKey();
                // The new aliases are added before the old ones are deleted, so at no point in the
                // swap is either key missing from the in-memory store.
                keyStore.setEntry(getAppEntryAlias(), appKsE, keyStorePP);
                keyStore.setEntry(getUserEntryAlias(), usrKsE, usrStorePP);
                keyStore.deleteEntry(getAppPasswordAlias());
                keyStore.deleteEntry(getUserPasswordAlias());
                fos = new FileOutputStream(getMainKeyStorePath());
                keyStore.store(fos, keyStorePwd);
                fos.close();
            }
        }
        return success;
    }

    /**
     * Returns 1 when both version-1 aliases exist, 2 when both version-2 aliases exist, and -1
     * otherwise, also when only half of a pair exists or containsAlias throws KeyStoreException.
     * Version 1 is checked first, so a store with all four aliases reports 1.
     */
    public static int detectKeyStoreVersion(KeyStore store) {
        try {
            if ((store.containsAlias(getAppPasswordAlias())) &&
                    (store.containsAlias(getUserPasswordAlias()))) {
                return 1;
            }
            if ((store.containsAlias(getAppEntryAlias())) &&
                    (store.containsAlias(getUserEntryAlias()))) {
                return 2;
            }
        } catch (KeyStoreException ignored) {
        }
        return -1;
    }

    public static String getFilesDirPath() {
        return CgApplication.instance.getFilesDir().getPath();
    }

    /**
     * Joins the files directory and a file name, e.g. directory "<dir>" and name "CGKeyStore" give
     * "<dir>/CGKeyStore".
     */
    public static String getKeyStoreFilePath(String keyStorePrefix) {
        return getFilesDirPath() + "/" + keyStorePrefix;
    }

    public final File getKeyStoreFile() {
        return new File(getMainKeyStorePath());
    }

    public final String getMainKeyStorePath() {
        return getKeyStoreFilePath("CGKeyStore");
    }

    public final String getTempKeyStorePath() {
        return getKeyStoreFilePath("CGKeyStore_temp");
    }

    // The type listed for the first version uses the platform default
    public static String getKeyStoreType(int version) {
        // The check compares against KeyStoreVersion.of(1).version, not a literal, so the
        // default-type branch follows whatever number that entry holds; every other version takes
        // the type listed by KeyStoreVersion.of.
        return version == KeyStoreVersion.of(1).version ? KeyStore.getDefaultType()
                : KeyStoreVersion.of(version).type;
    }

    /**
     * Only versions 1 and 2 have aliases; any other number throws IllegalArgumentException.
     */
    public static String getUserAliasForVersion(int keyStoreVersion) {
        switch (keyStoreVersion) {
            case 1:
                return "UsrPwd";
            case 2:
                return "Entry2";
            default: {
                throw new IllegalArgumentException("Illegal usr version");
            }
        }
    }

    public static String getAppAliasForVersion(int keyStoreVersion) {
        switch (keyStoreVersion) {
            case 1:
                return "AppPwd";
            case 2:
                return "Entry1";
            default: {
                throw new IllegalArgumentException("Illegal app version");
            }
        }
    }

    /**
     * The PasswordAlias helpers name the version-1 aliases and the EntryAlias helpers the
     * version-2 aliases.
     */
    public static String getUserPasswordAlias() {
        return getUserAliasForVersion(1);
    }

    public static String getAppPasswordAlias() {
        return getAppAliasForVersion(1);
    }

    public static String getUserEntryAlias() {
        return getUserAliasForVersion(2);
    }

    public static String getAppEntryAlias() {
        return getAppAliasForVersion(2);
    }

    public static Result<byte[]> loadAppKey(String name, String password) {
        return loadKeyFromFile(name, password, getAppEntryAlias());
    }

    public static Result<byte[]> loadUserKey(String name, String password) {
        return loadKeyFromFile(name, password, getUserEntryAlias());
    }

    /**
     * Opens the named file in the files directory with the current version's store type and
     * returns the encoded key under entryAlias. A missing alias gives a failed Result with a
     * message; any exception, such as a missing file, is wrapped in the Result rather than thrown.
     * The stream is closed in every case.
     */
    public static Result<byte[]> loadKeyFromFile(String name, String password, String entryAlias) {

        KeyStore keyStore;
        FileInputStream fis = null;
        try {
            keyStore = KeyStore.getInstance(getKeyStoreType(KeyStoreVersion.current().version));
            String keyStorePath = getKeyStoreFilePath(name);
            fis = new FileInputStream(keyStorePath);
            keyStore.load(fis, null);
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(entryAlias,
                    new KeyStore.PasswordProtection(password.toCharArray()));
            if (entry == null) {
                return new Result<byte[]>(false,
                        "Could not get key entry");
            }
            return new Result<byte[]>(entry.getSecretKey().getEncoded());
        } catch (Exception e) {
            return new Result<byte[]>(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

}
