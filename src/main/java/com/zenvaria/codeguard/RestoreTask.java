/*
 * Restores a backup into the app's database as a background task. doInBackground picks the source
 * from whichever of request's Drive file id, remote item id or local file is set, copies remote
 * content to a temp file and reads its header. If the temp database file exists, it may first
 * empty the live tables, records source and target database versions on the header, builds a
 * cipher spec and imports entries. The outcome is returned as a Result holding either the header
 * or an exception. onPreExecute disables the RestoreFragment controls, and onPostExecute and
 * onCancelled run cleanUp, which closes the temp database, clears the downloading flag and unlocks
 * BackupEngine.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.backup.BackgroundTask;
import app.backup.BackupException;
import app.backup.BackupHeader;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.DriveFileInfo;
import app.backup.EntryDatabase;
import app.backup.ErrorInfo;
import app.backup.Result;
import app.backup.VersionInfo;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import engine.BackupEngine;
import util.AppUtils;
import text.MessageFormatter;

/** The type Restore task. */
public class RestoreTask extends BackgroundTask {
  /** The Restore task listener. */
  public final Listener listener;
  /** The Restore mode. */
  public final int mode;
  /** The source to restore from. */
  public final DriveFileInfo request;
  /** The Serializer to use. */
  public final Drive serializer;
  /** The Storage client to use. */
  public final IGraphServiceClient storageClient;
  /** The Allow fallback information. */
  public final boolean allowFallback;
  /** The Temp db. */
  public final EntryDatabase tempDb;

  /**
   * Constructor.
   *
   * @param l                     the Restore task listener.
   * @param resMode               the Restore mode.
   * @param fileOrUri             the source to restore from.
   * @param serializer            the Serializer to use.
   * @param storageClient         the Storage client to use.
   * @param useAllowFallback      the flag indicating allow fallback or not.
   */
  public RestoreTask(Listener l, int resMode, DriveFileInfo fileOrUri, 
            Drive serializer, IGraphServiceClient storageClient, boolean useAllowFallback) {
    super();
    // Starts each task uncancelled so that abortIfCancelled only reacts to a cancel made during
    // this run.
    cancelled = false;
    listener = l;
    mode = resMode;
    request = fileOrUri;
    this.serializer = serializer;
    this.storageClient = storageClient;
    allowFallback = useAllowFallback;
    // Each task opens its own handle on the fixed name "CodeGuardTemp.db", and doInBackground
    // imports only when that file exists.
    tempDb = new EntryDatabase(CgApplication.getAppContext(), "CodeGuardTemp.db");
  }


  /**
   * Runs the restore and returns a failure Result when cancelled or on error, or a Result wrapping
   * the parsed header on success.
   */
  @Override
  public Object doInBackground() {
    // 執行還原
    Result<BackupHeader> res = new Result<>(false);
    try {
      // Old temp files are removed before a new temp path is created for the download.
      AppUtils.clearTempFiles();
      // determine source type, then parse and validate header
      BackupHeader header;
      // A Drive file id takes priority over a remote item id, and the local file is used only when
      // both are null.
      if (request.driveFileId != null) {
        CgApplication.getAppContext();
        // Cancellation is checked before the network download starts.
        if (abortIfCancelled()) {
          return res;
        }
        String outFilePath = AppUtils.createTempFilePath();
        OutputStream bis = new FileOutputStream(outFilePath);
        serializer.files().get(request.driveFileId).executeMediaAndDownloadTo(bis);
        bis.flush();
        bis.close();
        File outFile = new File(outFilePath);
        InputStream is = new FileInputStream(outFile);
        // Remote copies are always read with the fallback flag off, unlike the local branch, which
        // passes allowFallback.
        header = BackupEngine.readHeader(is, true, false);
      } else if (request.remoteItemId != null) {
        CgApplication.getAppContext();
        if (abortIfCancelled()) {
          return res;
        }
        String outFilePath = AppUtils.createTempFilePath();
        // Remote content is streamed into a temp file through the item's request, then parsed like
        // the Drive download.
        InputStream bis = storageClient.me().drive().items(request.remoteItemId).content().buildRequest().get();
        OutputStream out = new FileOutputStream(outFilePath);
        byte[] buf = new byte[4096];
        int i;
        // Copies in 4096-byte chunks until read returns 0 or -1.
        while ((i = bis.read(buf, 0, buf.length)) > 0) {
          out.write(buf, 0, i);
        }
        out.flush();
        out.close();
        File outFile = new File(outFilePath);
        InputStream is = new FileInputStream(outFile);
        header = BackupEngine.readHeader(is, true, false);
      } else {
        InputStream is = BackupEngine.openInput(request.file);
        try {
          header = BackupEngine.readHeader(is, true, allowFallback);
        } catch (BackupException e) {
          ErrorInfo errorInfo = e.info;
          // retry a local file with fallback when the error code is 2
          if (!allowFallback && errorInfo != null
              && errorInfo.errorCode == 2) {
            is = BackupEngine.openInput(request.file);
            if (abortIfCancelled()) {
              return res;
            }
            header = BackupEngine.readHeader(is, true, true);
          } else {
            // Any other header error propagates to the BackupException catch and becomes the
            // failure Result.
            throw e;
          }
        }
      }

      if (abortIfCancelled()) {
        return res;
      }
      // When the temp database file is missing, r stays false and the task fails with error code
      // 43 below.
      boolean r = tempDb.databaseFileExists().success;
      if (r) {
        // In mode 2 the import runs only if clearing the live tables succeeded.
        if (mode == 2) {
          // clear the current entries before importing
          r = verifyAccountPin();
        }
        if (r) {
          // Mode 1 imports in update mode, while other modes import into tables as they stand.
          boolean updateMode = (mode == 1);
          // record source and target database versions
          EntryDatabase.OpenHelper helper = tempDb.openHelper;
          // Stays -1 when the temp database has no open helper.
          int curDbVersion = -1;
          if (helper != null) {
            int previousVersion = helper.cachedUserVersion;
            // The source version is the helper's recorded cachedUserVersion when it is not -1,
            // otherwise the current version. For example, an upgrade from 3 to 5 yields source 3
            // and target 5, and no upgrade yields equal values. Without a helper the source
            // version is -1.
            curDbVersion = previousVersion != -1 ? previousVersion : tempDb.getDatabaseVersion();
          }
          header.sourceDbVersion = curDbVersion;
          header.targetDbVersion = tempDb.getDatabaseVersion();

          Context context = CgApplication.getAppContext();
          // The data and thumbnail byte arrays of this spec are used as the RSA private and public
          // key bytes for the new cipher spec.
          CipherSpec keyMaterial = CgApplication.instance.backgroundExecutor;
          byte[] rsaPrivateKey = keyMaterial.data;
          byte[] rsaPublicKey = keyMaterial.thumbnail;

          Result<VersionInfo> result = VersionInfo.readVersion(context, tempDb);
          VersionInfo version = result.value;
          if (!result.success || version == null) {
            // A missing or unreadable version aborts with error code 31 before any entries are
            // imported.
            throw new BackupException(null, result.getErrorMessage(), 31);
          }
          CipherConfig cipherConfig = CgApplication.instance.cipherConfig;
          CipherSpec preSaveCipherSpec = CgApplication.instance.cipherSpec;
          // init cipher
          CipherSpec curCipherSpec = CipherSpec.create(version.minor, rsaPrivateKey, rsaPublicKey);
          // Entries go from tempDb into the application's live database, and the import's success
          // becomes r.
          r = BackupEngine.importEntries(CgApplication.instance.getDatabase(), tempDb, curCipherSpec, 
                cipherConfig, preSaveCipherSpec, null, updateMode);
        }
        tempDb.closeDatabase();
      }
      // r is false when the temp file is missing, clearing the tables failed or the import failed.
      if (!r) {
        throw new BackupException(null, "doInBackground - Unknown error", 43);
      }
      res = new Result<>(header);
    } catch (BackupException e) {
      res = new Result<>(e);
    } catch (Exception e) {
      res = new Result<>(e);
    } finally {
      // On the exception path the temp database can still be open, so it is closed here.
      if (tempDb.isDatabaseOpen()) {
        tempDb.closeDatabase();
      }
      // The engine is unlocked whether the restore succeeded, failed or was cancelled.
      BackupEngine.setLocked(false);
    }
    return res;
  }

  /**
   * Disables every restore control while the task runs, and leaves the source buttons alone for an
   * external restore.
   */
  @Override
  public void onPreExecute() {
    ((RestoreFragment) listener).restoreButton.setEnabled(false);
    ((RestoreFragment) listener).manageBackupsButton.setEnabled(false);
    ((RestoreFragment) listener).fileListSpinner.setEnabled(false);
    ((RestoreFragment) listener).restoreModeSpinner.setEnabled(false);
    ((RestoreFragment) listener).passwordEdit.setEnabled(false);
    ((RestoreFragment) listener).progressSpinner.setVisibility(View.VISIBLE);
    if (!((RestoreFragment) listener).externalRestore) {
      ((RestoreFragment) listener).localDeviceButton.setEnabled(false);
      ((RestoreFragment) listener).updateGoogleDriveButton(false);
      ((RestoreFragment) listener).updateOneDriveButton(false);
    }
    // The downloading flag set here is cleared again in cleanUp.
    CgApplication.sessionState.downloading = true;
  }


  /** Clears the account, pin and item tables of the current database. */
  public final boolean verifyAccountPin() {
    // Works on the live application database, not tempDb.
    EntryDatabase db = CgApplication.instance.getDatabase();

    db.deleteAllEntries("account");
    // The returned flag reflects the pin and item deletions only, and items are deleted only when
    // the pin deletion succeeded.
    boolean success = db.deleteAllEntries("pin");
    if (success) {
      success = db.deleteAllEntries("item");
    }
    return success;
  }


  /**
   * Cleans up first, then restores the UI and reports the outcome only when the task was not
   * cancelled.
   */
  @Override
  public void onPostExecute(Object objRes) {
    @SuppressWarnings("unchecked")
    Result<BackupHeader> res = (Result<BackupHeader>) objRes;
    cleanUp();
    if (!this.isCancelled()) {
      ((RestoreFragment) listener).restoreButton.setEnabled(true);
      ((RestoreFragment) listener).manageBackupsButton.setEnabled(true);
      ((RestoreFragment) listener).fileListSpinner.setEnabled(true);
      ((RestoreFragment) listener).restoreModeSpinner.setEnabled(true);
      ((RestoreFragment) listener).passwordEdit.setEnabled(true);
      ((RestoreFragment) listener).progressSpinner.setVisibility(View.GONE);
      ((RestoreFragment) listener).setProgressText("");
      if (!((RestoreFragment) listener).externalRestore) {
        ((RestoreFragment) listener).localDeviceButton.setEnabled(true);
        ((RestoreFragment) listener).updateGoogleDriveButton(true);
        ((RestoreFragment) listener).updateOneDriveButton(true);
      }
      CgApplication.instance.enableAllFlags();
      Context context = CgApplication.getAppContext();
      if (res.success) {
        String msg = context.getString(R.string.restore_completed_info);
        BackupHeader header = res.value;
        if (header != null) {
          // Appends "v", the two versionTag bytes as characters, then formatVersion, source and
          // target versions joined by dots; formatVersion 2, source 3 and target 5 end the line
          // with ".2.3.5".
          msg = MessageFormatter.concat(msg, "\n").append(new StringBuilder().append("v").append((char) header.versionTag[0]).append((char) header.versionTag[1])
              .append(".").append(header.formatVersion).append(".").append(header.sourceDbVersion).append(".").append(header.targetDbVersion).toString()).toString();
        }
        AppUtils.showMessage(context, msg);
      } else {
        // A BackupException with ErrorInfo shows its title and message resources plus the
        // exception message, and other cases fall back to the generic restore-failed title.
        if (res.exception != null) {
          if (res.exception instanceof BackupException) {
            BackupException backupException = (BackupException) res.exception;
            ErrorInfo ei = backupException.info;
            if (ei != null) {
              String errTitle = context.getString(ei.titleResId);
              String errorMsg = context.getString(ei.messageResId) + "\n\n" + backupException.getMessage();
              ((RestoreFragment) listener).showErrorDialog(errTitle, errorMsg);
            } else {
              ((RestoreFragment) listener).showErrorDialog(context.getString(R.string.error_restore_failed), "exceptionInfo null");
            }
          } else {
            ((RestoreFragment) listener).showErrorDialog(context.getString(R.string.error_restore_failed), res.exception.getMessage());
          }
        } else {
          ((RestoreFragment) listener).showErrorDialog(context.getString(R.string.error_restore_failed), "exception null");
        }
      }
    }
  }


  /**
   * A cancelled run only releases resources and does not re-enable the controls disabled in
   * onPreExecute.
   */
  @Override
  public void onCancelled(Object objRes) {
    @SuppressWarnings("unchecked")
    Result<BackupHeader> res = (Result<BackupHeader>) objRes;
    cleanUp();
  }


  /**
   * Called from onPostExecute, onCancelled and abortIfCancelled, and exceptions are swallowed so
   * teardown never fails the caller.
   */
  public final void cleanUp() {
    try {
      if (tempDb != null && tempDb.isDatabaseOpen()) {
        tempDb.closeDatabase();
      }
      CgApplication.sessionState.downloading = false;
      BackupEngine.setLocked(false);
    } catch (Exception e) {
      // ignored
    }
  }


  /**
   * Returns true after cleaning up when the task was cancelled, so callers can return their
   * current failure Result straight away.
   */
  public final boolean abortIfCancelled() {
    if (isCancelled()) {
      this.cleanUp();
      return true;
    }
    return false;
  }

  /** The interface restore task listener. */
  public static interface Listener {}
}
