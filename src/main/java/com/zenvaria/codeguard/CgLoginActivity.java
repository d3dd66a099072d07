/*
 * Runs the login screen: it makes sure the WAKE_LOCK and INTERNET permissions are granted, shows
 * the password form, and on API 23+ offers biometric unlock of a stored, encrypted password. A
 * typed password, or one decrypted after a biometric match, goes through submitPassword. For an
 * existing database, that method reads the version, loads the keystore and checks the info record.
 * For a new database, it creates the database and a keystore holding two freshly generated secret
 * keys. If the encrypted info record is then written, the main activity is opened. State is shared
 * through CgApplication.instance (pendingText, cipherConfig, cipherSpec, googleDriveKey) and the
 * static DbSession, and the lifecycle callbacks stop, restart or abandon biometric auth.
 */
package com.zenvaria.codeguard;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import app.backup.ActionClickListener2;
import app.backup.BiometricAuthManager;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.CipherText;
import app.backup.ClickRouter;
import app.backup.EntryDatabase;
import app.backup.KeyStoreManager;
import app.backup.LoginDialogClickListener;
import app.backup.LoginDialogListener;
import app.backup.LogoutDialogClickListener;
import app.backup.Prefs;
import app.backup.Result;
import app.backup.SecureActivity;
import app.backup.StateHolder;
import app.backup.UsageRecord;
import app.backup.VersionInfo;
import util.AppUtils;

/**
 * Receives the biometric callbacks onAuthSucceeded, onAuthError and onAuthFailed from the
 * BiometricManager it creates in startBiometricAuth.
 */
public class CgLoginActivity extends SecureActivity implements BiometricManager.BiometricServicesListener
{
  public ViewGroup    loginForm;
  public TextView     biometricsText;
  public EditText     passwordField;
  public EditText     confirmPasswordField;
  public BiometricAuthManager biometricManager;
  /**
   * Set to true only once ensurePermissionsThenStart finds both permissions granted. onResume and
   * onPause do no biometric work until then.
   */
  public boolean      biometricStarted  = false;
  /**
   * Created lazily on the first startBiometricAuth and reused afterwards. stopBiometricAuth
   * cancels its pending authentication, and onAuthError ignores errors while it is null.
   */
  public BiometricManager     biometricCallback = null;
  /**
   * Set after the main activity is launched. From then on, onResume and onConfigurationChanged
   * skip their night-mode and biometric handling.
   */
  public boolean      launchingMain;
  /**
   * Set by exitApp. onDestroy reads it to skip shutdownExecutor on that path, then clears it.
   */
  public boolean      finishing;
  /**
   * Remaining login attempts shown in the invalid-password dialog. It is computed as 5 - count + 1
   * from the stored usage count, so count 1 gives 5 and count 5 gives 1.
   */
  public int          attemptsLeft = 0;
  
  /**
   * The last biometric toast is kept so that the next auth callback can cancel it before showing
   * its own.
   */
  public Toast        toast;
  public boolean      paused;
  /**
   * Only the UI_MODE_NIGHT_MASK bits of the configuration are stored, as the baseline that
   * isUiModeChanged compares against.
   */
  public int          uiMode = 0;
  /**
   * While true, maybeShowThemePrompt reports the prompt as showing, and callers hold off biometric
   * auth.
   */
  public boolean      themePromptShowing = false;
  
  public final View.OnClickListener loginClickListener = new ActionClickListener2(this, 0);

  // --------------------------------------------
  // Result launcher for activities we start
  // --------------------------------------------
  public final ActivityResultLauncher<Intent> resultLauncher = this.registerForActivityResult(
                                          new ActivityResultContracts.StartActivityForResult(),
                                          new Prefs(this, 2));
  
  // --------------------------------------------
  
  public static boolean themePromptShown;

  // --------------------------------------------
  
  @Override
  public void onAuthSucceeded(Cipher cipher)
  {
    // Gets the cipher unlocked by a successful biometric match. It decrypts the stored fingerprint
    // blob and submits the result exactly like a typed password. The key is deleted, through
    // releaseBiometricManager, on every path except a correct password. That covers a missing
    // manager, an empty blob, a decrypt failure, an empty result or a wrong password. When no
    // password is submitted, the status text also shows that biometrics were disabled.
    if (this.toast != null)
    {
      this.toast.cancel();
      this.toast = null;
    }
    
    // Below API 23 the method returns before any decryption or key deletion.
    if (Build.VERSION.SDK_INT < 23)
      return;
    
    try
    {  
      if (this.biometricManager != null)
      {
        String b64 = SettingsFragment.getFingerprintData();
        if ((b64 != null) && (!b64.isEmpty()))
        {
          // decrypt
          String password = "";
          try
          {
            // A decrypt exception leaves password empty, which falls through to the disabling code
            // at the end.
            password = AppUtils.decrypt(cipher, b64);
          }
          catch (Exception e)
          {
            // Not decryptable
          }
          if (!password.isEmpty())
          {
            // A correct password opens the main activity with the flag set to true.
            if (this.submitPassword(password))
            {
              // Open main activity
              this.openMainActivity(true);
            }
            else
            {
              // A rejected biometric password also deletes the key, so the saved password cannot
              // be tried again by fingerprint.
              this.passwordField.requestFocus();
              this.releaseBiometricManager();
            }
            return;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Error: not decryptable
    }
    
    this.releaseBiometricManager();
    this.biometricsText.setText(this.getString(R.string.bio_has_been_disabled));
  }
  
  /**
   * Returns true when a theme dialog is already up or has just been shown, telling callers to
   * postpone biometric auth. Being paused returns false before the one-time static flag is
   * consumed, so a paused activity keeps the chance. The preference is cleared before
   * isDisplayThemeSet is checked, so the question is asked at most once even when a theme was
   * already chosen. Example: on the first resume, with the preference true and no theme set, the
   * dialog shows and the method returns true. Later calls in the process return false.
   */
  public final boolean maybeShowThemePrompt()
  {
    if (this.themePromptShowing)
      return true;

    if (this.paused)
      return false;

    if (CgLoginActivity.themePromptShown)// first time only
      return false;
    
    CgLoginActivity.themePromptShown = true;

    SharedPreferences pref = SettingsFragment.getPreferences();
    if (!pref.getBoolean("PREF_ASK_USER_ABOUT_DISPLAY_THEME_ENABLED", true))
      return false;

    // Written with apply, so it is saved asynchronously, but the in-memory value changes at once.
    pref.edit().putBoolean("PREF_ASK_USER_ABOUT_DISPLAY_THEME_ENABLED", false).apply();

    if (SettingsFragment.isDisplayThemeSet(this))
      return false;
    
    this.themePromptShowing = true;
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                         .setTitle(R.string.dark_theme_select_title)
                                         .setMessage(R.string.dark_theme_select_query)
                                         .setIcon(R.drawable.ic_display_theme)
                                         .setCancelable(true)
                                         .setPositiveButton(R.string.activate, new LogoutDialogClickListener(this, 0))
                                         .setNegativeButton(R.string.cancel, new LoginDialogClickListener(this, 0));
    builder.create().show();
    
    return true;
  }
  
  /**
   * Stores newMode as the new baseline whenever it differs, even when the result is false. A
   * repeated call with the same value therefore returns false. It returns true only when the app
   * night mode is neither MODE_NIGHT_NO nor MODE_NIGHT_YES and the new mode is a definite day or
   * night value. Example: baseline NO, newMode YES and MODE_NIGHT_FOLLOW_SYSTEM give true, and the
   * caller exits the app.
   */
  public final boolean isUiModeChanged(int newMode)
  {
    if (newMode != this.uiMode)
    {
      this.uiMode = newMode;
      
      int nightMode = AppCompatDelegate.getDefaultNightMode();
      boolean isThemeFollowSystem = (nightMode != AppCompatDelegate.MODE_NIGHT_NO) && (nightMode != AppCompatDelegate.MODE_NIGHT_YES);
      
      if (isThemeFollowSystem)
      {
        // The system switched between day and night: the app is restarted
        if ((newMode == Configuration.UI_MODE_NIGHT_YES) || (newMode == Configuration.UI_MODE_NIGHT_NO))
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Wipes the stored data in order: the biometric key, the session, then the database file, then
   * the keystore. It returns true only when deleteKeyStore succeeds, and then shows the
   * confirmation field so a new password can be set. Callers in this class ignore the return
   * value.
   */
  public final boolean resetDatabase()
  {
    AppUtils.showToast(this, this.getString(R.string.deleting_database_info), Toast.LENGTH_LONG);
    this.releaseBiometricManager();

    DbSession.close();
    
    // Delete it (new user)
    EntryDatabase db = CgApplication.instance.getDatabase();
    db.closeDatabase();
    // The database is closed before deleteDatabase so the file is not still held open.
    CgApplication.getAppContext().deleteDatabase(db.databaseName);
    
    // Since the db is gone, we need to reset
    // the keystore to "no entries"!
    KeyStoreManager ksm = new KeyStoreManager();
    if (ksm.deleteKeyStore())
    {
      this.confirmPasswordField.setVisibility(View.VISIBLE);
      return true;
    }
    
    // When the keystore could not be deleted, the confirmation field follows whether a database
    // session still exists. With no database left, another delete of any remaining keystore file
    // is attempted.
    if (DbSession.exists())
    {
      this.confirmPasswordField.setVisibility(View.GONE);
    }
    else
    {
      this.confirmPasswordField.setVisibility(View.VISIBLE);
      
      // delete a remaining keystore file
      ksm = new KeyStoreManager();
      if (ksm.keyStoreExists())
      {
        ksm.deleteKeyStore();
      }
    }
    
    return false;
  }
  
  /**
   * Returns true only when the encrypted info record was written. The result then makes the
   * callers open the main activity. pendingText is cleared first and holds the password only while
   * the keystore and database are being unlocked. On failure it is cleared again and
   * updateKeyStorePassword runs once more.
   */
  public final boolean submitPassword(String password)
  {
    // --------------------------------------------
    // Do NOT save the password in the open!
    // --------------------------------------------
    CgApplication.instance.pendingText = "";
    // An empty password is rejected silently, without a dialog.
    if (password.length() == 0)
      return false;
    
    // A visible confirmation field means a new database is being set up. The password must then be
    // at least 4 characters and equal to the confirmation. Example: "abc" is rejected for length,
    // and "abcd" confirmed as "abce" is rejected as a mismatch.
    if (this.confirmPasswordField.getVisibility() != View.GONE)
    {
      // A new password must be entered twice
      if (password.length() < 4)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                             .setTitle(R.string.password_invalid_title)
                                             .setMessage(R.string.password_len_msg)
                                             .setIcon(0)
                                             .setCancelable(false)
                                             .setPositiveButton(R.string.ok, new LoginDialogListener(this, 1));
        builder.create().show();
        return false;
      }
      
      if (!this.confirmPasswordField.getText().toString().equals(password))
      {
        // User entered a different password
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                             .setTitle(R.string.password_invalid_title)
                                             .setMessage(R.string.invalid_password_confirmation_warn)
                                             .setIcon(0)
                                             .setCancelable(false)
                                             .setPositiveButton(R.string.ok, new LoginDialogClickListener(this, 2));
        builder.create().show();
        return false;
      }
    }
    
    // Runs only after the checks pass, so a failed confirmation keeps the text the user typed.
    this.confirmPasswordField.setText("");
    
    // --------------------------------------------
    // Save the password for later
    // --------------------------------------------
    boolean dbInitialized = false;
    // dbExists is captured before DbSession.open is called below. It chooses between the two
    // branches, is passed negated to updateInfoEntry, and decides the cleanup when login fails.
    boolean dbExists = DbSession.exists();
    CgApplication.instance.pendingText = password;
    
    KeyStoreManager ksm = new KeyStoreManager();
    // googleDriveKey is read only after updateKeyStorePassword runs with the password in
    // pendingText. Below, ksb serves as the keystore password both for reading and for creating.
    CgApplication.instance.updateKeyStorePassword();
    String ksb = CgApplication.instance.googleDriveKey;
    
    // Error shown to the user when the login fails
    String error = null;
    // Usage record written to the info record once the login succeeded
    UsageRecord usage = null;
    
    if (dbExists)
    {
      // ---------------------------------------------------
      // The database already exists... see if the version
      // is compatible with this app.
      // ---------------------------------------------------
      if (!DbSession.open())
      {
        AppUtils.showToast(this, "Failed to open database", Toast.LENGTH_LONG);
        this.passwordField.setText("");
      }
      else
      {
        // The version stored in the database sets cipherConfig from its major number and
        // cipherSpec from its minor number. Both must be set before the keystore and the info
        // record are read, which depend on them.
        Result res = VersionInfo.readVersion(this, CgApplication.instance.getDatabase());
        if (!res.success)
        {
          AppUtils.showToast(this, res.getErrorMessage(), Toast.LENGTH_LONG);
          this.passwordField.setText("");
        }
        else
        {
          // Make sure we are using the correct encryption / modes
          CgApplication.instance.cipherConfig = CipherConfig.create(((VersionInfo)res.value).major, null, null);
          CgApplication.instance.cipherSpec = CipherSpec.create(((VersionInfo)res.value).minor, null, null);
          
          // Transfer the key from keystore to memory so we can use it!
          if (!ksm.readKeyStore(KeyStoreVersion.current().version, ksb, password, true, false, true))
          {
            error = "Failed to read keystore (DB exists)";
          }
          else
          {
            // The keystore is read a second time with different flags, after the first read has
            // succeeded. The result of this second read is not checked.
            ksm.readKeyStore(KeyStoreVersion.current().version, ksb, password, false, true, false);
            
            // The info entry holds two decrypted values: first comes from version1 and second from
            // version2. The code treats an empty first value as a wrong password and requires a
            // non-empty second value.
            StateHolder sh = CgApplication.instance.getDatabase().getInfoEntry(CgApplication.instance.cipherSpec);
            if (sh == null)
            {
              error = "Failed to read info record";
            }
            else if (((CipherText)sh.second).value.length() <= 0)
            {
              error = "Failed to read version2";
            }
            else
            {
              UsageRecord fc = new UsageRecord(((CipherText)sh.second).value);
              boolean showInvalidPassword = true;
              // Only a valid usage record with a count from 1 to 5 takes either branch. Any other
              // record skips both, and the invalid-password dialog shows whatever attemptsLeft
              // currently holds.
              if (fc.isValid() && (fc.count > 0) && (fc.count <= 5))
              {
                if (((CipherText)sh.first).value.length() <= 0)
                {
                  // The password does not match: store the usage record
                  String record = fc.serialize();
                  EntryDatabase db = CgApplication.instance.getDatabase();
                  CipherConfig cfg = CgApplication.instance.cipherConfig;
                  ContentValues values = new ContentValues();
                  String cipherTxt = "";
                  try
                  {
                    cipherTxt = AppUtils.encode(AppUtils.encrypt(cfg, AppUtils.getCipherParams(2, cfg), record.getBytes()));
                  }
                  catch (Exception e)
                  {
                  }
                  values.put("version2", cipherTxt);
                  
                  // A failed write sets an error and suppresses the invalid-password dialog, so
                  // only the error toast appears.
                  if (!db.updateInfoEntry(false, values))
                  {
                    error = "Failed to write version2";
                    showInvalidPassword = false;
                  }
                  else
                  {
                    long count = fc.count;
                    if ((count > 0) && (count <= 5))
                      this.attemptsLeft = (int)(5 - count + 1);
                    else
                      this.attemptsLeft = 0;
                    
                    // With no attempts left, the database and keystore are erased. A
                    // non-cancellable warning replaces the invalid-password dialog.
                    if (this.attemptsLeft <= 0)
                    {
                      // Too many failed attempts: the database is erased
                      this.resetDatabase();
                      
                      AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                                           .setTitle(R.string.password_invalid_title)
                                                           .setMessage(R.string.too_many_login_attempts_warn)
                                                           .setIcon(0)
                                                           .setCancelable(false);
                      
                      DialogInterface.OnClickListener l1 = new LoginDialogClickListener(this, 1);
                      builder.setPositiveButton(R.string.ok, l1);
                      builder.create().show();
                      showInvalidPassword = false;
                    }
                  }
                }
                else
                {
                  // The database is compatible with this app, and the user
                  // has successfully logged in...now we can try to upgrade
                  // the database (as requested).
                  UsageRecord current = new UsageRecord(((CipherText)sh.first).value);
                  // A valid current record means the password matched. It becomes usage and is
                  // written back as version1 at the end.
                  if (current.isValid())
                  {
                    int origDbVersion = CgApplication.instance.getDatabase().getDatabaseVersion();
                    // Modes 1 and 2 run loggedInUpgrade with the current cipher settings and the
                    // version read before upgrading. Any detailed message is toasted before the
                    // success or failure summary.
                    if ((sh.mode >= 1) && (sh.mode <= 2))
                    {
                      // Notify the user we are about to upgrade the database
                      AppUtils.showToast(this, this.getString(R.string.upgrading_database_info), Toast.LENGTH_LONG);
                      
                      EntryDatabase db = CgApplication.instance.getDatabase();
                      CgApplication app = CgApplication.instance;
                      Result upgrade = db.loggedInUpgrade(false, app.cipherSpec, app.cipherConfig, sh.mode, origDbVersion);
                      
                      // Show detailed warnings to user about upgrade failures
                      if (!upgrade.getErrorMessage().isEmpty())
                        AppUtils.showToast(this, upgrade.getErrorMessage(), Toast.LENGTH_LONG);

                      AppUtils.showToast(this, this.getString(upgrade.success ? R.string.upgrading_database_success_info : R.string.upgrading_database_failed_info), Toast.LENGTH_LONG);
                    }
                    else if (origDbVersion >= 3)
                    {
                      // For database version 3 or higher, any stored result code other than -1, 0
                      // or 1 is reported to the user.
                      int resultCode = CgApplication.instance.getDatabase().getVersionUpgradeResultCode();
                      if ((resultCode != -1) && (resultCode != 0) && (resultCode != 1))
                      {
                        AppUtils.showToast(this, this.getString(R.string.previous_database_upgrade_failed_with_error_code, resultCode), Toast.LENGTH_LONG);
                      }
                    }
                    
                    usage = current;
                    showInvalidPassword = false;
                  }
                  else
                  {
                    // An invalid current record counts as a failed login with zero attempts left,
                    // and the dialog shows 0.
                    this.attemptsLeft = 0;
                  }
                }
              }
              
              if (showInvalidPassword)
                this.showInvalidPasswordDialog();
            }
          }
        }
      }
    }
    else
    {
      // ---------------------------------------------------
      // The database does NOT exist... create it now.
      // ---------------------------------------------------
      AppUtils.showToast(this, this.getString(R.string.creating_database_info), Toast.LENGTH_LONG);
      // Creating a new database counts only when open succeeds and the session then reports that
      // the database exists.
      if (!DbSession.open() || !DbSession.exists())
      {
        error = "Failed to create database";
      }
      else
      {
        // We created a NEW database!
        this.confirmPasswordField.setVisibility(View.GONE);

        // The cipher settings are derived here from the new database's own version number, unlike
        // the existing-database path, which uses the stored major and minor numbers.
        int dbVersion = CgApplication.instance.getDatabase().getDatabaseVersion();
        CgApplication.instance.cipherConfig = CipherConfig.create(CipherConfig.cipherKind(dbVersion), null, null);
        CgApplication.instance.cipherSpec = CipherSpec.create(CipherSpec.getModeCategory(dbVersion), null, null);
        
        // Create the keystore
        String err = "";
        boolean keyStoreOk = false;
        try 
        {
          String keyAlias = KeyStoreManager.getAppEntryAlias();
          String keyAlias2 = KeyStoreManager.getUserEntryAlias();
          SecretKey tempKey = null;
          char[] aliasArr1 = ksb.toCharArray();
          char[] aliasArr2 = new String(ksb).toCharArray();
          char[] passArr1 =  new String(password).toCharArray();
          // The keystore is built in memory. Loading with null starts it empty. Two freshly
          // generated secret keys are added: the app alias is protected by ksb and the user alias
          // by the password. The whole store is then saved to the main keystore file with ksb as
          // the store password.
          KeyStore keyStore = KeyStore.getInstance(KeyStoreManager.getKeyStoreType(KeyStoreVersion.current().version));
          keyStore.load(null, null);
          
          KeyStore.Entry entry = null;
          KeyStore.ProtectionParameter protParam1 = new KeyStore.PasswordProtection(aliasArr2);
          KeyStore.ProtectionParameter protParam2 = new KeyStore.PasswordProtection(passArr1);
          
          CipherConfig cfg = CipherConfig.create(CipherConfig.cipherKind(dbVersion), null, null);
          tempKey = AppUtils.generateKey(cfg.state);
          entry = new KeyStore.SecretKeyEntry(tempKey);
          // Both entries are generated with the same config state, but each call to generateKey
          // produces a separate key.
          keyStore.setEntry(keyAlias, entry, protParam1);
          
          tempKey = AppUtils.generateKey(cfg.state);
          entry = new KeyStore.SecretKeyEntry(tempKey);
          keyStore.setEntry(keyAlias2, entry, protParam2);
          
          FileOutputStream fos = new FileOutputStream(ksm.getMainKeyStorePath());
          keyStore.store(fos, aliasArr1);
          fos.close();
          
          keyStoreOk = true;
        } 
        catch (CertificateException e1)
        {
          err = "CertificateException: " + e1.getMessage();
        }
        catch (FileNotFoundException e2)
        {
          err = "FileNotFoundException: " + e2.getMessage();
        }
        catch (IOException e3)
        {
          err = "IOException: " + e3.getMessage();
        }
        catch (KeyStoreException e4)
        {
          err = "KeyStoreException: " + e4.getMessage();
        }
        catch (NoSuchAlgorithmException e5)
        {
          err = "NoSuchAlgorithmException: " + e5.getMessage();
        }
        catch (UnrecoverableEntryException e6)
        {
          err = "UnrecoverableEntryException: " + e6.getMessage();
        }
        catch (Exception e7)
        {
          err = "Exception: " + e7.getMessage();
        }
         
        // A caught exception is shown with a createKeyStore prefix through the manager's context.
        // The generic failure toast below appears as well.
        if (!keyStoreOk && (err.length() > 0))
        {
          err = "createKeyStore() - " + err;
          AppUtils.showToast(ksm.context, err, Toast.LENGTH_LONG);
        }
        
        // The keystore counts as present only when creation succeeded and keyStoreExists then
        // confirms the file.
        boolean exists = keyStoreOk;
        if (keyStoreOk)
        {
          exists = ksm.keyStoreExists();
        }
        else
        {
          AppUtils.showToast(this, "Failed to create keystore, (DB created)", Toast.LENGTH_LONG);
        }

        if (!exists)
        {
          error = "Keystore does not exist, (DB created)";
        }
        else if (!ksm.readKeyStore(KeyStoreVersion.current().version, ksb, password, true, true, true))
        {
          error = "Failed to read keystore (DB created)";
        }
        else
        {
          // A new database starts from a usage record built from null.
          usage = new UsageRecord(null);
        }
      }
    }
    
    // Writes the info record: version1 holds the usage record, version2 a record built from null,
    // and version3 the unencrypted database version. Encryption failures store empty strings. The
    // first argument is true only for a newly created database.
    if (usage != null)
    {
      // Write the info record (usage records + database version)
      int dbVersion = CgApplication.instance.getDatabase().getDatabaseVersion();
      String version1 = usage.serialize();
      String version2 = new UsageRecord(null).serialize();
      EntryDatabase db = CgApplication.instance.getDatabase();
      CipherConfig cfg = CgApplication.instance.cipherConfig;
      ContentValues values = new ContentValues();
      String cipherTxt1 = "";
      try
      {
        cipherTxt1 = AppUtils.encode(AppUtils.encrypt(cfg, AppUtils.getCipherParams(1, cfg), version1.getBytes()));
      }
      catch (Exception e)
      {
      }
      values.put("version1", cipherTxt1);
      String cipherTxt2 = "";
      try
      {
        cipherTxt2 = AppUtils.encode(AppUtils.encrypt(cfg, AppUtils.getCipherParams(2, cfg), version2.getBytes()));
      }
      catch (Exception e)
      {
      }
      values.put("version2", cipherTxt2);
      values.put("version3", Integer.valueOf(dbVersion));
      
      // dbInitialized becomes true only here, so every earlier failure returns false.
      if (db.updateInfoEntry(!dbExists, values))
        dbInitialized = true;
      else
        error = "Failed to write info record";
    }
    
    if (error != null)
      AppUtils.showToast(this, error, Toast.LENGTH_LONG);
    
    // On success, the field and hint are cleared and the local backup directory is created if
    // missing. A failure to create the directory only produces a warning; the login still
    // succeeds.
    if (dbInitialized)
    {
      // Success
      this.passwordField.setHint("");
      this.passwordField.setText("");
          
      // The password is ok...
      if (!AppUtils.getBackupDirectory().exists())
      {
        AppUtils.getBackupDirectory().mkdirs();
        
        if (!AppUtils.getBackupDirectory().exists())
        {
          AppUtils.showToast(this, this.getString(R.string.could_not_create_local_backup_directory, AppUtils.getBackupDirectory().getPath()), Toast.LENGTH_LONG);
        }
      }
      
      CgApplication.sessionState.logoffPending = false;
    }
    else
    {
      // Failure
      this.passwordField.setText("");
      // A database created during this failed attempt is deleted along with its keystore. An
      // existing database is only closed.
      if (!dbExists)
      {
        // delete the db we just created
        this.resetDatabase();
      }
      else
      {
        DbSession.close();
      }

      // The password is removed from pendingText, and the keystore password is updated again
      // without it.
      CgApplication app = CgApplication.instance;
      app.pendingText = "";
      app.updateKeyStorePassword();
    }
    
    return dbInitialized;
  }
  
  public final void setLoginFormVisible(boolean show)
  {
    if (show)
    {
      this.loginForm.setVisibility(View.VISIBLE);
      // The confirmation box is only needed for a new database
      this.confirmPasswordField.setVisibility(DbSession.exists() ? View.GONE : View.VISIBLE);
      this.passwordField.requestFocus();
    }
    else
    {
      this.loginForm.setVisibility(View.GONE);
    }
  }
  
  public final void showInvalidPasswordDialog()
  {
    // The remaining attempts are appended to the message, for example the invalid-password text
    // followed by " 3". The OK button's handler is LoginDialogListener with code 0.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                         .setTitle(R.string.password_invalid_title)
                                         .setMessage(this.getString(R.string.invalid_password_msg) + " " + this.attemptsLeft)
                                         .setIcon(0)
                                         .setCancelable(false);
    
    DialogInterface.OnClickListener l1 = new LoginDialogListener(this, 0);
    builder.setPositiveButton(R.string.ok, l1);
    builder.create().show();
  }
  
  /**
   * Builds a permission-required dialog around the first permission's system description, or an
   * empty description when the permission is unknown. Below API 23, or when the system will not
   * show a rationale again, the message says to reinstall and the OK handler gets code 1.
   * Otherwise the retry text is shown with code 2. A null or empty permissions array always gets
   * the second dialog.
   */
  public final void onPermissionRequestDenied(int requestCode, String[] permissions)
  {
    String packageDesc = "";
    if ((permissions != null)
                        &&
         (permissions.length > 0)
                        &&
         (permissions[0] != null)
                        &&
         (!permissions[0].isEmpty()))
    {
      PermissionInfo info = null;
      try        { info = this.getPackageManager().getPermissionInfo(permissions[0], PackageManager.GET_META_DATA); }
      catch (PackageManager.NameNotFoundException e) { /* */ }
      
      if (info != null)
      {
        CharSequence cs = info.loadDescription(this.getPackageManager());
        if (cs != null)
        {
          packageDesc = cs.toString();
        }
      }
      
      if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                           ||
           (!this.shouldShowRequestPermissionRationale(permissions[0])))
      {
        // We will NOT be prompted for this permission again,
        // so the user has to reinstall the app.
        StringBuilder builder = new StringBuilder(200);
        builder.append(packageDesc).append("\n\n").append(this.getString(R.string.permission_required_reinstall_info));

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
                                               .setTitle(R.string.permission_required_title)
                                               .setMessage(builder.toString())
                                               .setIcon(0)
                                               .setCancelable(false);
        
        DialogInterface.OnClickListener l1 = new LogoutDialogClickListener(this, 1);
        dlgBuilder.setPositiveButton(R.string.ok, l1);
        dlgBuilder.create().show();
        return;
      }
    }
    
    StringBuilder builder = new StringBuilder(200);
    builder.append(packageDesc).append("\n\n").append(this.getString(R.string.permission_required_info));

    AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
                                                              .setTitle(R.string.permission_required_title)
                                                              .setMessage(builder.toString())
                                                              .setIcon(0)
                                                              .setCancelable(false);
    
    DialogInterface.OnClickListener l1 = new LogoutDialogClickListener(this, 2);
    builder2.setPositiveButton(R.string.ok, l1);
    builder2.create().show();
  }
  
  // ----------------------------------------------
  
  public final void startBiometricAuth()
  {
    // Restarts biometric login from scratch. The device must support it, the biometric status must
    // be good, and a non-empty encrypted password blob must be stored. A missing blob, a null
    // cipher or any exception deletes the key and shows that biometrics were disabled.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
    {
      this.biometricsText.setText(this.getString(R.string.bio_auth_not_supported_by_os));
      return; 
    }
    
    try
    {
      this.biometricManager = new BiometricAuthManager(this);
   
      // First check the status of the user's biometrics
      Result biometricStatus = this.biometricManager.checkBiometricStatus(false);
      this.biometricsText.setText(biometricStatus.getErrorMessage());
      if (!biometricStatus.success)
      {
        this.setRefreshBiometricEnabled(false);
        return;
      }
      else
      {
        this.setRefreshBiometricEnabled(true);
      }
  
      // Now retrieve the user's password and do a biometric verification
      String b64 = SettingsFragment.getFingerprintData();
      if ((b64 == null) || b64.isEmpty())
      {
        this.biometricManager.disableAndDeleteKey();
        this.biometricsText.setText(this.getString(R.string.bio_has_been_disabled));
        return;
      }
  
      // Obtain the iv from the encrypted blob (first byte is its length)
      byte[] tmp = AppUtils.decodeText(b64);
      byte[] iv = new byte[(int)tmp[0]];
      System.arraycopy(tmp, 1, iv, 0, tmp[0]);
  
      Cipher cipher = this.biometricManager.createCipher(Cipher.DECRYPT_MODE, iv);
      if (cipher == null)
      {
        this.biometricManager.disableAndDeleteKey();
        this.biometricsText.setText(this.getString(R.string.bio_has_been_disabled));
        return;
      }
      
      if (this.biometricCallback == null)
        this.biometricCallback = new BiometricManager(this);
      
      // When authenticate returns false, the status text suggests a refresh instead of disabling
      // anything.
      if (!this.biometricCallback.authenticate(this, cipher))
      {
        // Display a message to the user
        this.biometricsText.setText(this.getString(R.string.bio_try_refresh));
      }
    }
    catch (Exception e)
    {
      this.biometricManager.disableAndDeleteKey();
      this.biometricsText.setText(this.getString(R.string.bio_has_been_disabled));

      AppUtils.showToast(this, "Error: failure activating biometric authentication: " + e.getMessage(), Toast.LENGTH_LONG);
      return;
    }
  }
  
  public final void openMainActivity(boolean checkLastPswdLogin)
  {
    // Stop biometric auth (so we do not open the activity twice)
    this.stopBiometricAuth();
    
    // All done, now open the main activity
    Intent it = new Intent(this, CgMainActivity.class);
    // checkLastPswdLogin is passed as an extra to CgMainActivity. The biometric path sets it to
    // true.
    it.putExtra("CG_PARAM_CHECK_LAST_PASSWORD_LOGIN", checkLastPswdLogin);
    this.resultLauncher.launch(it, null);
    
    // Set after launching, so that later resumes and configuration changes of this activity do
    // nothing further.
    this.launchingMain = true;
  }
  
//------------------------------------------------------
//
//  Initialize
//
//------------------------------------------------------
 
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    
    if (this.launchingMain)
      return;

    // Reads the current configuration from resources and keeps only the night bits, for example
    // UI_MODE_NIGHT_YES. A change of day/night while the app follows the system ends the app.
    int newMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    if (this.isUiModeChanged(newMode))
      this.exitApp();
  }
 
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // The theme must be applied before the activity is created
    SettingsFragment.applyCurrentTheme(CgApplication.getAppContext());
    
    // Now intialize the app & activity
    super.onCreate(savedInstanceState);
    this.paused = false;
    
    CgApplication.sessionState.getExecutor();
    CgApplication.sessionState.getStateHolder();
    
    this.setContentView(R.layout.activity_login);
    
    // The starting night-mode value is stored so later checks can tell whether the system switched
    // between day and night.
    this.uiMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    
    Toolbar myToolbar = (Toolbar)this.findViewById(R.id.toolbar);
    this.getDelegate().setSupportActionBar(myToolbar);
    
    this.loginForm           = this.findViewById(R.id.login_form);
    TextView loginPswdLbl    = this.findViewById(R.id.login_password_label);
    this.passwordField       = this.findViewById(R.id.login_password);
    this.confirmPasswordField= this.findViewById(R.id.confirm_password);
    this.biometricsText      = this.findViewById(R.id.biometrics_text);
    final Button loginButton = this.findViewById(R.id.login_btn);
    final Button refreshButton = this.findViewById(R.id.refresh_biometric_btn);
    
    // Set handler(s)
    loginButton.setOnClickListener(this.loginClickListener);
    // Stays disabled until startBiometricAuth gets a good biometric status.
    refreshButton.setEnabled(false);
    
    this.biometricsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fingerprint, 0, 0, 0);
    loginPswdLbl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
    refreshButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);
    
    this.biometricStarted = false;
    
    // Hide the login form until the permissions are granted
    if (!this.ensurePermissionsThenStart())
    {
      this.setLoginFormVisible(false);
      this.stopBiometricAuth();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    ActionBar ab = this.getSupportActionBar();
    if (ab != null)
    {
      ab.setHomeButtonEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeAsUpIndicator(R.drawable.ic_codeguard_logo);
      ab.setDisplayShowCustomEnabled(false);
      ab.setDisplayUseLogoEnabled(false);
      ab.setDisplayShowTitleEnabled(true);
      ab.setTitle(this.getString(R.string.app_name) + "  5.1");
      ab.show();
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDestroy() 
  {
    this.stopBiometricAuth();
    // After exitApp, the executor is not shut down and the flag is just reset. Any other destroy
    // shuts it down.
    if (!this.finishing)
    {
      // unlock mutex
      CgApplication.sessionState.shutdownExecutor();
    }
    else
    {
      this.finishing = false;
    }
    
    super.onDestroy();
  }
  
  public final void setRefreshBiometricEnabled(boolean enable)
  {
    Button refreshBtn = this.findViewById(R.id.refresh_biometric_btn);
    // A fresh ClickRouter is attached each time the button is enabled. Below API 23 the button
    // stays disabled.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
    {
      refreshBtn.setEnabled(enable);
      if (enable)
        refreshBtn.setOnClickListener(new ClickRouter(this, 1));
    }
    else refreshBtn.setEnabled(false);
  }

  /**
   * Unlike stopBiometricAuth, this deletes the biometric key. If no manager is held, a temporary
   * one is created so the key still gets deleted. Exceptions are ignored and leave the field as it
   * was.
   */
  public final void releaseBiometricManager()
  {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
    {
      try
      {
        if (this.biometricManager == null)
          this.biometricManager = new BiometricAuthManager(this);
        this.biometricManager.disableAndDeleteKey();
        this.biometricManager = null;
      }
      catch (Exception e)
      {
        // Shouldn't happen
      }
    }
  }

  public final void exitApp()
  {
    this.finishing = true;
    this.finish();
    
    // The process is killed 500 ms after finish is requested, on the main looper.
    new Handler(Looper.getMainLooper()).postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 500L);
  }
  
  /**
   * Cancels any running prompt and drops the manager reference without deleting the key, so
   * biometric login can start again later. Exceptions are ignored.
   */
  public final void stopBiometricAuth()
  {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      try
      {
        this.setRefreshBiometricEnabled(false); 

        if (this.biometricCallback != null)
        {
          this.biometricCallback.cancelAuthentication();
        }
        
        if (this.biometricManager != null)
        {
          // Do NOT delete the biometric key
          this.biometricManager = null;
        }
  
        // Remove the biometric status
        this.biometricsText.setText("");
      }
      catch (Exception e)
      {
      }
    }
  }
  
  @Override
  public void onAuthError(int errCode, CharSequence errString) 
  {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
    {
      if (this.toast != null)
        this.toast.cancel();
      
      if (this.biometricCallback != null)
      {
        // BIOMETRIC_ERROR_CANCELED, BIOMETRIC_ERROR_USER_CANCELED and code 13 only reset the hint
        // text. Any other error shows its text in the status line and in a toast kept in the toast
        // field.
        boolean errCanceledOnUserRequest = errCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
        if (!errCanceledOnUserRequest)
        {
          errCanceledOnUserRequest = errCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED;
          if (!errCanceledOnUserRequest)
          {
            errCanceledOnUserRequest = errCode == 13;
          }
        }
        
        if (errCanceledOnUserRequest)
        {
          this.biometricsText.setText(this.getString(R.string.bio_auth_enabled_to_login));
        }
        else
        {
          this.biometricsText.setText(errString.toString());
          this.toast = AppUtils.showToast(this, this.getString(R.string.bio_authentication_error) + "\n" + errString.toString(), Toast.LENGTH_LONG);
        }
      }
    }
  }

  @Override
  public void onAuthFailed() 
  {
    if (this.toast != null)
      this.toast.cancel();
    
    // Each failed match replaces the previous toast instead of stacking toasts.
    this.toast = AppUtils.showToast(this, this.getString(R.string.bio_authentication_failed_login), Toast.LENGTH_LONG);
  }
  
  public final boolean ensurePermissionsThenStart()
  {
    // Each permission is checked and requested separately, one at a time. The answers arrive with
    // codes 3 and 4 in onRequestPermissionsResult, which calls this method again, so WAKE_LOCK is
    // settled before INTERNET.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
    {
      // wake lock NOT granted, so request it
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WAKE_LOCK }, 3);
      return false;
    }
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
    {
      // internet NOT granted, so request it
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.INTERNET }, 4);
      return false;
    }
    else
    {
      // Both permissions are granted here. The form is shown, and biometric auth restarts unless
      // the theme prompt took over.
      this.biometricStarted = true;
      
      this.setLoginFormVisible(true);

      if (!this.maybeShowThemePrompt())
      {
        // Restart the biometric authentication from fresh
        this.stopBiometricAuth();
        this.startBiometricAuth();
      }

      return true;
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();    
    // Being paused stops the theme prompt from appearing while the activity is in the background.
    this.paused = true;
    
    if (this.biometricStarted)
    {
      this.stopBiometricAuth();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
  {
    switch (requestCode)
    {
      case 3: // wake lock request
             {
               // If request is granted, the array will contain one of these
               // int values: PackageManager.PERMISSION_GRANTED or _DENIED
               if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                 this.ensurePermissionsThenStart();
               else
                 this.onPermissionRequestDenied(requestCode, permissions);
               
               break;
             }
      
      case 4: // internet request
             {
               // If request is granted, the array will contain one of these
               // int values: PackageManager.PERMISSION_GRANTED or _DENIED
               if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                 this.ensurePermissionsThenStart();
               else
                 this.onPermissionRequestDenied(requestCode, permissions);
               
               break;
             }
             
      default:
             super.onRequestPermissionsResult(requestCode, permissions, grantResults);
             // Unknown request codes are forwarded and then the permission chain is checked again.
             this.ensurePermissionsThenStart();
             break;
    }
  }

  @Override
  public void onResume() 
  {
    super.onResume();
    this.paused = false;
    
    // Read before the launchingMain check. The order afterwards matters: exit on a day/night
    // switch, wait for permissions, defer to the theme prompt, and only then start biometric auth.
    int newMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    if (this.launchingMain)
      return;

    if (this.isUiModeChanged(newMode))
    {
      this.exitApp();
      return;
    }
    
    if (!this.biometricStarted)
      return;
    
    if (this.maybeShowThemePrompt())
      return;

    this.startBiometricAuth();
  }

  @Override
  public void onStart() 
  {
    super.onStart();
    
    String driveErrorMsg = "";
    
    // Check for Google Play Services (google drive, etc...)
    int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    // Any result other than 0 (ConnectionResult.SUCCESS) shows the services error. The info text
    // is only ever made visible here, never hidden again.
    if (resultCode != 0)
    {
      driveErrorMsg = this.getString(R.string.error_google_play_services_not_available) + "\n" + GoogleApiAvailability.getInstance().getErrorString(resultCode);
    }
    
    // Display
    if (!driveErrorMsg.isEmpty())
    {
      TextView gdrInfoTxt = this.findViewById(R.id.google_drive_info_txt);
      gdrInfoTxt.setText(driveErrorMsg);
      gdrInfoTxt.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public void onStop() 
  {
    // No work beyond the base class.
    super.onStop();
  }
}
