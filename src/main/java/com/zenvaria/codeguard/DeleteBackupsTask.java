/*
 * Deletes a list of backup files in the background from one of three places: through the Drive
 * client when inDatabase is set, else through the Graph client when remote is set, else from local
 * storage. onPreExecute disables the ManageBackupFilesFragment controls and sets
 * sessionState.merging. doInBackground deletes file by file, counting outcomes and publishing each
 * file so onProgressUpdate can show a line for it. onPostExecute resets session state, restores
 * the controls and reports a count or an error. The listener must be a ManageBackupFilesFragment,
 * since each UI step casts it to that type.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

import engine.BackupEngine;

import app.backup.BackgroundTask;
import app.backup.BackupException;
import app.backup.DriveFileInfo;
import app.backup.ErrorInfo;
import app.backup.IntRange;
import app.backup.Result;

import util.AppUtils;

public class DeleteBackupsTask extends BackgroundTask
{
    /**
     * The class that contains activity that needs to be notified about the completion of this task.
     */
    public DeleteBackupsListener listener;

    /**
     * The backup source.
     */
    public final Drive entryDao;

    /**
     * The backup source.
     */
    public final boolean inDatabase;

    /**
     * The remote source.
     */
    public final boolean remote;

    /**
     * used in remote delete
     */
    public final IGraphServiceClient client;

    /**
     * The list of files to delete.
     */
    public ArrayList<DriveFileInfo> backupFilesToDelete;
    /**
     * Each processed file adds one to exactly one of these, so after a complete loop their sum
     * equals the list size.
     */
    public int deletedBackupsCount, errorBackupsCount;

    /**
     * constructor.
     */
    public DeleteBackupsTask(DeleteBackupsListener listener,
                             boolean inDatabase,
                             Drive inEntryDao,
                             boolean remote, IGraphServiceClient client,
                             ArrayList<DriveFileInfo> files)
    {
        super();

        // cancelled is inherited from BackgroundTask and starts each task as not cancelled.
        cancelled = false;
        this.listener = listener;
        this.inDatabase = inDatabase;
        this.entryDao = inEntryDao;
        this.remote = remote;
        this.client = client;
        // The list is stored by reference, so the failed flags set in doInBackground land on the
        // caller's DriveFileInfo objects.
        this.backupFilesToDelete = files;
        this.deletedBackupsCount = 0;
        this.errorBackupsCount = 0;
    }

    @Override
    public void onPreExecute()
    {
        // The cast throws ClassCastException if the listener is any other DeleteBackupsListener.
        final ManageBackupFilesFragment l_Listener = (ManageBackupFilesFragment) listener;

        l_Listener.deleteModeSpinner.setEnabled(false);
        l_Listener.deleteButton.setEnabled(false);

        l_Listener.fileListHeader.setVisibility(View.GONE);
        l_Listener.progressSpinner.setVisibility(View.VISIBLE);
        l_Listener.setProgressText(l_Listener.getString(R.string.deleting_files_in_progress_msg));

        l_Listener.localDeviceButton.setEnabled(false);
        l_Listener.googleDriveButton.setEnabled(false);
        l_Listener.oneDriveButton.setEnabled(false);

        // Stays true until resetDeleteState runs from onCancelled or onPostExecute.
        CgApplication.sessionState.merging = true;
    }

    @Override
    public Object doInBackground()
    {
        try
        {
            // inDatabase is tested first, so when both flags are true the Drive path runs and the
            // Graph client is not used.
            if (inDatabase)
            {
                CgApplication.getAppContext();
                for (final DriveFileInfo file : backupFilesToDelete)
                {
                    // delete each file
                    boolean successful = true;
                    try
                    {
                        final String fileId = file.driveFileId;
                        // Only IOException is caught per file, so a failed delete is counted and
                        // the loop moves on. Any other exception leaves the loop and reaches the
                        // outer catch, ending the whole run.
                        entryDao.files().delete(fileId).execute();
                    }
                    catch (final IOException e)
                    {
                        successful = false;
                    }
                    if (successful)
                    {
                        ++deletedBackupsCount;
                    }
                    else
                    {
                        ++errorBackupsCount;
                        file.failed = true;
                    }
                    publishProgress(file); // notify ui of progress.
                }
            }
            else if (remote)
            {
                CgApplication.getAppContext();
                for (DriveFileInfo file : backupFilesToDelete)
                {
                    final String resourceId = file.remoteItemId;
                    boolean successful = true;
                    try
                    {
                        // Any exception here counts as a failed file, so one bad item does not
                        // stop the rest.
                        client.me().drive().items(resourceId).buildRequest().delete();
                    }
                    catch (final Exception e)
                    {
                        successful = false;
                    }
                    if (successful)
                    {
                        ++deletedBackupsCount;
                    }
                    else
                    {
                        ++errorBackupsCount;
                        file.failed = true;
                    }
                    publishProgress(file); // notify ui of progress.
                }
            }
            else
            {
                for (DriveFileInfo file : backupFilesToDelete)
                {
                    // File.delete reports failure by returning false, for example when the path
                    // does not exist, rather than by throwing.
                    if (new File(file.file).delete())
                    {
                        ++deletedBackupsCount;
                    }
                    else
                    {
                        ++errorBackupsCount;
                        file.failed = true;
                    }
                    publishProgress(file); // notify ui of progress.
                }

            }
        }
        catch (final Exception e)
        {
            // The counts gathered so far are not returned on this path; onPostExecute sees only
            // the exception.
            return new Result<>(e);
        }
        finally
        {
            BackupEngine.setRunning(false);
        }

        // For five files where four are removed and one fails, this packs the counts 4 and 1 after
        // the two source flags.
        return new Result<>(new IntRange(inDatabase, remote, deletedBackupsCount, errorBackupsCount));
    }

    @Override
    public void onProgressUpdate(Object progress)
    {
        final DriveFileInfo file = (DriveFileInfo) progress;
        // update ui progress
        if (!isCancelled() && null != listener)
        {
            // Skipped once the task is cancelled or the listener has been cleared.
            final ManageBackupFilesFragment l_Listener = (ManageBackupFilesFragment) listener;

            // The failed flag set in doInBackground chooses between the failure and success
            // strings, each formatted with the file's name.
            l_Listener.setProgressText(l_Listener.getString(file.failed
                    ? R.string.delete_backup_file_progress_failure : R.string.delete_backup_file_progress_success, file.name));
        }
    }

    @Override
    public void onCancelled(Object result)
    {
        // Only the session flags are reset here; the controls disabled in onPreExecute are
        // re-enabled in onPostExecute.
        resetDeleteState();
    }

    @Override
    public void onPostExecute(Object asyncResult)
    {
        @SuppressWarnings("unchecked") final Result<IntRange> result = (Result<IntRange>) asyncResult;

        // The reset comes before the cancel check, so the session flags are cleared even when the
        // UI work below is skipped.
        resetDeleteState();
        if (isCancelled()) return;

        final ManageBackupFilesFragment l_Listener = (ManageBackupFilesFragment) listener;

        l_Listener.reloadCurrentSource();
        l_Listener.deleteModeSpinner.setEnabled(true);
        l_Listener.deleteButton.setEnabled(true);

        l_Listener.fileListHeader.setVisibility(View.VISIBLE);
        l_Listener.progressSpinner.setVisibility(View.GONE);
        l_Listener.setProgressText("");

        l_Listener.updateSourceEnabled();

        // With no failures the message shows the deleted count, or none deleted when minValue is 0
        // or less; otherwise it shows the failed count.
        if (result.success)
        {
            final IntRange msgParams = result.value;

            // A success with no value shows no message.
            if (msgParams != null)
            {
                // Worked example: maxValue 0 with minValue 3 shows the deleted-count string
                // followed by 3. maxValue 2 shows the not-deleted string followed by 2, whatever
                // minValue holds.
                final Context context = CgApplication.getAppContext();
                // notify the user how many backup files were deleted.
                AppUtils.showMessage(context, msgParams.maxValue <= 0 ?
                        (msgParams.minValue <= 0 ?
                                context.getString(R.string.no_backup_files_deleted_info) :
                                context.getString(R.string.no_of_backups_deleted) + " " + msgParams.minValue) :
                        (msgParams.maxValue <= 0 ?
                                context.getString(R.string.unknown_error_deleting_backup_files) :
                                context.getString(R.string.no_of_backups_not_deleted) + " " + msgParams.maxValue));
            }
        }
        else
        {
            final Context context = CgApplication.getAppContext();
            final BackupException exceptionInfo;

            if (null != result.exception)
            {
                // An exception of any other type is shown under the generic failure title with its
                // own message.
                if (!(result.exception instanceof BackupException))
                {
                    l_Listener.showErrorDialog(context.getString(R.string.error_backup_failed), result.exception.getMessage());
                    return;
                }

                exceptionInfo = (BackupException) result.exception;

                if (null != exceptionInfo.info)
                {
                    final ErrorInfo errorInfo = exceptionInfo.info;
                    // The ErrorInfo resource ids supply the title and message, with the
                    // exception's text appended after a blank line.
                    l_Listener.showErrorDialog(context.getString(errorInfo.titleResId), context.getString(errorInfo.messageResId) + "\n\n" + exceptionInfo.getMessage());
                    return;
                }

                // A BackupException without ErrorInfo falls back to the generic title.
                l_Listener.showErrorDialog(context.getString(R.string.error_backup_failed), "exceptionInfo null");
            }
            else
            {
                l_Listener.showErrorDialog(context.getString(R.string.error_backup_failed), "exception null");
            }
        }
    }

    /**
     * Sets merging to false and both paused and ready to true. Any exception from these writes,
     * such as one from a null sessionState, is caught and ignored, so both callers carry on.
     */
    public final void resetDeleteState()
    {
        try
        {
            CgApplication.sessionState.merging = false;
            CgApplication.sessionState.paused = true;
            CgApplication.sessionState.ready = true;
        }
        catch (final Exception ignored)
        {
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other
     * fragments contained in that activity.
     */
    public interface DeleteBackupsListener
    {
    }
}
