/*
 * Application subclass that publishes itself in the static instance and creates one shared
 * AppDataStore, which other classes reach through static fields. onCreate fills the text fields,
 * builds three cipher objects with the same arguments and clears their bytes through
 * startExecutors. The remaining methods set flags on the shared store or assign byte arrays to the
 * cipher objects. getDeviceId returns a device identifier normalized to exactly 16 characters.
 */
package com.zenvaria.codeguard;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import app.backup.AppDataStore;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.EntryDatabase;

public class CgApplication extends Application {

    public CipherConfig cipherConfig = null;
    public CipherSpec cipherSpec = null;
    public CipherSpec backgroundExecutor = null;

    public String lineSeparator;

    public String pendingText;
    public String googleDriveKey;
    public String oneDriveKey;
    public String extraInfo;



    /**
     * Any failure reading ANDROID_ID is swallowed and treated as a null result.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context ctx) {
        String deviceId = null;
        // best effort - choose ANDROID_ID
        try {
            deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        if (deviceId == null) {
            // A fixed 16-character fallback, so the length rules below never see null.
            deviceId = "0000000000000000"; // fall back
        }

        // always return exactly 16 characters
        if (deviceId.length() < 16) {
            String padder = "                ";
            // Example: a 3-character id gives a 19-character string after padding, and
            // substring(3) keeps the last 16, which is 13 spaces then the id.
            deviceId = (padder+deviceId).substring(deviceId.length());
        } else if (deviceId.length() > 16) {
            deviceId = deviceId.substring(0, 16);
        }

        return  deviceId;
    }

    @Override
    public final void onCreate() {

        super.onCreate();

        CgApplication.instance = this;
        // Created only on the first onCreate; an existing store is kept.
        if (CgApplication.sessionState == null) {
            CgApplication.sessionState = new AppDataStore(this);
        }

        this.lineSeparator = System.getProperty("line.separator");
        // Falls back to a newline when the system property is missing or empty.
        if (this.lineSeparator == null || this.lineSeparator.length() == 0) {
            this.lineSeparator = "\n";
        }

        this.pendingText = "";
        this.googleDriveKey = "1..2.52.3.I_x4";
        this.oneDriveKey =  "1..2.56.3.I_x4";
        this.extraInfo = "";
        this.cipherConfig =  CipherConfig.create(1, null, null);
        this.cipherSpec =  CipherSpec.create(1, null, null);
        this.backgroundExecutor = CipherSpec.create(1, null, null);
        this.startExecutors();

    }

    public final void applyMode(final  long currentDecryptMode) {

        // Mode 1 sets retry-pending and mode 2 sets offline; any other value sets neither, and
        // sync is enabled in every case.
        if (currentDecryptMode == 1) {
            sessionState.setRetryPending(true);
        } else if (currentDecryptMode== 2) {
            sessionState.setOffline(true);
        }
        sessionState.setSyncEnabled(true);
    }

    public final void enableAllFlags() {
        sessionState.setRetryPending(true);

        sessionState.setOffline(true);

        sessionState.setSyncEnabled(true);
    }

    public final void startExecutors() {
        this.cipherConfig.clearBytes();
        this.cipherSpec.clearBytes();
        this.backgroundExecutor.clearBytes();
    }

    /**
     * The keystore file password is a constant: a password change re-protects only the user entry.
     */
    public final void updateKeyStorePassword() {
        // Assigns the same value that onCreate set.
        this.googleDriveKey = "1..2.52.3.I_x4";
    }

    /**
     * cipherConfig and cipherSpec share the same array reference. backgroundExecutor is not
     * updated.
     */
    public final void setPrimaryKey(byte[] primary) {
        this.cipherConfig.data = primary;
        this.cipherSpec.data = primary;
    }

    public final void setSecondaryKey(byte[] secondary) {
        this.cipherConfig.thumbnail = secondary;
        this.cipherSpec.thumbnail = secondary;
    }

    /**
     * Get application instance
     */
    public static CgApplication instance;

    public static AppDataStore sessionState;

    /**
     * Get application context
     * @return the context
     */
    public static Context getAppContext()
    {
        // Requires onCreate to have run; before that instance is null.
        return instance.getApplicationContext();
    }

    public final EntryDatabase getDatabase() {
        return sessionState.getDatabase();
    }

    @Override
    public final void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public final void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    public final void onLowMemory()
    {
        super.onLowMemory();
    }
}
