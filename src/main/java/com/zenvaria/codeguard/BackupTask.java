/*
 * Background job that writes a backup file through BackupEngine, then copies it to Google Drive
 * and/or OneDrive when requested, reporting to the BackupFragment that created it. onPreExecute
 * closes the database if it was open, disables the fragment's controls and marks the session as
 * uploading. doInBackground publishes a progress string before each stage and wraps the outcome in
 * a Result. onPostExecute and onCancelled both call restoreState, which resets the session flags
 * and reopens the database. Every UI callback casts the listener to BackupFragment, so only that
 * fragment can serve as the listener.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Build;

import app.backup.BackgroundTask;
import app.backup.BackupException;
import app.backup.GoogleDriveBackupHelper;
import app.backup.OneDriveBackupManager;
import app.backup.Result;
import app.backup.TextTriple;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

import engine.BackupEngine;
import util.AppUtils;

public class BackupTask extends BackgroundTask {

    public final Drive googleAccount;
    public final IGraphServiceClient oneDriveAccount;
    public final boolean copyToGoogleDrive;
    public final boolean copyToOneDrive;
    public final BackupListener listener;

    /**
     * Set only after the local file is written, so it stays null if writing fails; the success
     * message adds its path when present.
     */
    public TextTriple backupFile= null;

    public static interface BackupListener {
    }

    public BackupTask(BackupListener listener, Drive googleAccount, boolean copyToGoogleDrive,
                      IGraphServiceClient oneDriveAccount,boolean copyToOneDrive) {

        super();
        // Clears the cancelled flag inherited from BackgroundTask, which BackupFragment sets to
        // stop a task.
        cancelled = false;
        this.listener = listener;
        this.googleAccount = googleAccount;
        this.copyToGoogleDrive = copyToGoogleDrive;
        this.oneDriveAccount = oneDriveAccount;
        this.copyToOneDrive = copyToOneDrive;
    }

    /**
     * Records in onPreExecute whether the database was open, so restoreState reopens it only in
     * that case.
     */
    public  boolean wasSyncing;

    @Override
    public Object doInBackground() {

        Object value;

        try {
            Context context = CgApplication.getAppContext();
            publishProgress(context.getString(R.string.creating_local_backup_file));
            // Engine calls run in order: init, write to the backup directory, flush,
            // finish(false), then getBackupFile; every failure path calls finish(true) instead.
            BackupEngine.init(KeyStoreVersion.current().version,CgApplication.instance.cipherConfig);

            BackupEngine.write(BackupEngine.openOutput(AppUtils.getBackupDirectory()),false, false);

            BackupEngine.flush();

            BackupEngine.finish(false);

            this.backupFile = BackupEngine.getBackupFile();

            // Uploads start only after the local file is complete; a Google Drive failure throws
            // before the OneDrive step, so that copy is skipped too.
            if (this.copyToGoogleDrive) {
                publishProgress(context.getString(R.string.copying_file_to_google_drive));

                GoogleDriveBackupHelper drive = new GoogleDriveBackupHelper(this.googleAccount);
                drive.uploadBackupFile( this.backupFile, false);
            }

            if (this.copyToOneDrive) {
                publishProgress(context.getString(R.string.copying_file_to_one_drive));
                OneDriveBackupManager drive = new OneDriveBackupManager( this.oneDriveAccount);
                drive.copyBackupFile( this.backupFile);
            }

        } catch (BackupException bex) {

            BackupEngine.finish(true);

            value = new Result(bex);

            return value;
        } catch (Exception ex) {

            BackupEngine.finish(true);

            value = new Result(ex);
            return value;
        }

        // Success is reported only when the local write and every requested upload have finished
        // without throwing.
        value = new Result(true);

        return value;
    }

    @Override
    public void onPostExecute(Object arg) {

        Result result = (Result)arg;
        // Session state is restored before the cancel check, so it is reset even when the UI is
        // not touched.
        this.restoreState();

        if (!isCancelled()) {

            // Reset the UI before doing anything else
            BackupFragment ui = (BackupFragment)listener;
            ui.resetUi();
            Context context = CgApplication.getAppContext();

            // Display a success or error message according to the task result
            if (result.success) {

                String nothing;

                // On API 31 and above only the general completion text is shown, without the file
                // path or cloud lines.
                if (Build.VERSION.SDK_INT >= 31) {
                    nothing = context.getString(R.string.backup_completed_info);
                } else {
                    nothing = context.getString(R.string.local_backup_completed_info);

                    // Example with Google Drive only: the local completion text, a newline, the
                    // file path, a blank line, then the Google Drive success text.
                    if(this.backupFile != null) {
                        nothing = nothing + "\n" + this.backupFile.path;
                    }

                    if (this.copyToGoogleDrive) {
                        nothing = nothing + "\n\n" + context.getString(R.string.file_successfully_copied_to_google_drive);
                    }
                    if (this.copyToOneDrive) {
                        nothing = nothing + "\n\n" + context.getString(R.string.file_successfully_copied_to_one_drive);
                    }
                }

                AppUtils.showMessage(context, nothing);

            } else if (result.exception != null) {

                // Plain exceptions get the generic title and their own message; a BackupException
                // with info gets its title and message resources plus its message text; the
                // remaining cases get fixed text.
                if (!(result.exception instanceof BackupException)) {
                    BackupFragment ui2 = (BackupFragment)listener;
                    ui2.showErrorDialog(false, context.getString(R.string.error_backup_failed), result.exception.getMessage());

                 } else {
                    BackupException bex = (BackupException)result.exception;
                    if (bex.info != null) {

                        BackupFragment ui2 = (BackupFragment)listener;

                        String msg = context.getString(bex.info.messageResId);
                        String info = msg + "\n\n" + bex.getMessage();

                        ui2.showErrorDialog(false, context.getString(bex.info.titleResId), info);

                    } else {
                        BackupFragment ui2 = (BackupFragment)listener;
                        ui2.showErrorDialog(false, context.getString(R.string.error_backup_failed), "exceptionInfo null");
                    }
                }
            } else {
                BackupFragment ui2 = (BackupFragment)listener;
                ui2.showErrorDialog(false, context.getString(R.string.error_backup_failed), "exception null");
            }
        }
    }

    @Override
    public void onCancelled(Object arg) {
        Result result = (Result)arg;
        // A cancelled task restores session state and the database but leaves the fragment's
        // controls as they are.
        this.restoreState();
    }

    @Override
    public void onPreExecute() {

        // Disable the GUI to prevent user input while the task is running

        wasSyncing = CgApplication.instance.getDatabase().isDatabaseOpen();

        // The database is closed for the whole task and reopened in restoreState only if this call
        // closed it.
        if (wasSyncing) {
            DbSession.close();
        }

        BackupFragment ui = (BackupFragment) listener;

        ui.backupBtn.setEnabled(false);
        ui.manageBackupsBtn.setEnabled(false);

        ui.setGoogleDriveEnabled(false);
        ui.setOneDriveEnabled(false);

        ui.setProgressVisible(true);

        // Stays true until restoreState clears it after the task ends or is cancelled.
        CgApplication.sessionState.uploading = true;
    }

    @Override
    public void onProgressUpdate(Object arg) {
        String text = (String)arg;
        if (!isCancelled()) {
            // Progress text is dropped once the task is cancelled or has no listener.
            if (listener != null) {
                BackupFragment ui = (BackupFragment)listener;

                ui.progressInfo.setText(text);
            }
        }
    }

    public final void restoreState() {

        // Sets uploading false and both paused and ready true; any exception is swallowed, so the
        // UI steps in onPostExecute still run.
        try {
            CgApplication.sessionState.uploading = false;
            CgApplication.sessionState.paused = true;
            CgApplication.sessionState.ready = true;

            if (wasSyncing && !CgApplication.instance.getDatabase().isDatabaseOpen()) {
                DbSession.open();
            }
        } catch (Exception ex){

        }


    }
}
