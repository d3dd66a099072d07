/*
 * Fragment with a backup button, a manage-backups button, two cloud copy checkboxes and a progress
 * area, which starts and tracks one BackupTask at a time. showLoading checks OneDrive first: with
 * no cached token it runs the interactive sign-in, and onSignedIn later calls startBackup.
 * Otherwise it calls startBackup directly, which reads the checkboxes and the two services from
 * the host into a new task. The task drives this fragment back through resetUi,
 * setProgressVisible, progressInfo and showErrorDialog. The sign-in and error callbacks from the
 * two services show a message and reset the checkboxes. onAttach requires the host context to
 * supply the host interface and both services.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.microsoft.identity.client.IAccount;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

import app.backup.AuthCallback;
import app.backup.BackPressHandler;
import app.backup.ClickHandler;
import app.backup.ClickRouter;
import app.backup.DataSourceProvider;
import app.backup.DialogClickHandlerB;
import app.backup.GoogleDriveSigner;
import app.backup.OneDriveAuthManager;
import app.backup.ResultCallback;
import app.backup.ServiceProvider;

import util.AppUtils;

/**
 * A fragment containing the backup options.
 */
public class BackupFragment extends Fragment implements BackPressHandler, ResultCallback, AuthCallback, BackupTask.BackupListener {

    public static final String TAG = BackupFragment.class.getSimpleName();

    public interface BackupHost {
        void setToolbarTitle(int stringId, boolean hideActions);
        void onBackRequested();
    }

    /**
     * Set in onAttach and cleared in onDetach, so it can be null once the fragment is detached.
     */
    public BackupHost host;
    public GoogleDriveSigner googleService;
    public OneDriveAuthManager oneDriveService;

    public Button backupBtn;
    public Button manageBackupsBtn;

    public ProgressBar progressSpinner;
    public TextView progressInfo;

    public CheckBox copyToGoogleDriveCb;
    public CheckBox copyToOneDriveCb;

    public final Button.OnClickListener backupClickListener = new ClickHandler(this, 0);
    public final Button.OnClickListener manageBackupsClickListener = new ClickRouter(this, 0);

    /**
     * The only task reference; startBackup and onDestroyView are the only places that replace or
     * clear it.
     */
    public BackupTask backupTask = null;

    public LinearLayout sdcardNotPresentLayout;
    public LinearLayout sdcardWritableLayout;

    public BackupFragment() {
    }

    /**
     * If all is good, show OneDrive sign-in if necessary, otherwise start the backup.
     */
    @Override
    public void showLoading() {
        // OneDrive is handled only when its box is checked, OneDriveAuthManager reports support
        // and the device runs API 21 or higher; a non-null cached token falls through to
        // startBackup.
        if (this.isOneDriveChecked()
                && OneDriveAuthManager.isSupported()
                && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // See if cached token is available
            if (this.oneDriveService.acquireToken() == null) {

                // No User cached: Do the interactive sign in
                if (OneDriveAuthManager.isSupported()
                        && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                    // Passes this fragment as the callback, so the outcome arrives in onSignedIn,
                    // onCancel or onError.
                    this.oneDriveService.signIn(this);   // starts backup when done (if successful)
                }

                // Returns without starting a task, so no backup runs until sign-in completes;
                // onSignedIn starts it instead.
                return;
            }
        }
        startBackup();
    }

    public final void startBackup() {

        // A task counts as running until isFinished is true; a repeat tap only shows a message and
        // leaves that task in place.
        boolean isStillRunning = this.backupTask != null && !this.backupTask.isFinished();

        // Ignore if a task is already running
        if (isStillRunning) {
            if (this.backupTask != null && !this.backupTask.isFinished()) {
                AppUtils.showMessageRes(this.getActivity(), R.string.error_task_already_running);
            }

            return;
        }

        // If not, complete the previous task, if any
        if (this.backupTask != null) {
            // The previous task has finished by now; it is flagged cancelled and released before a
            // new one is created.
            this.backupTask.cancelled = true;
            this.backupTask  = null;
        }

            // Start a new task
            IGraphServiceClient oneDriveAccount = null;

            // With a box unchecked, its account stays null and its flag false; BackupTask uses an
            // account only when its flag is set.
            Drive account = null;
            boolean copyToGoogleDrive = false;
            boolean copyToOneDrive = false;

            // 1. Retrieve input parameter(s) for the new task
            if (this.copyToGoogleDriveCb.isChecked()) {
                account = this.googleService.client;
                copyToGoogleDrive = true;
            }

            // Uses the same three conditions as showLoading, and takes the OneDrive client from
            // acquireToken at the moment the task is created.
            if (isOneDriveChecked() && OneDriveAuthManager.isSupported()
                    && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                oneDriveAccount = this.oneDriveService.acquireToken();
                copyToOneDrive = true;
            }

            // 2. Create task
            this.backupTask  = new BackupTask(this, account, copyToGoogleDrive, oneDriveAccount, copyToOneDrive);
            this.backupTask.execute(); // 3. Run task
    }

    /**
     * Show or hide the progress spinner
     *
     * @param visible whether the spinner is shown
     */
    public final void setProgressVisible(boolean visible) {
        // Hiding also clears the progress text, so a later run does not briefly show the last step
        // of the previous one.
        if (visible) {
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.GONE);
            progressInfo.setText("");
        }
    }

    /**
     * Enable the GUI for user interactions after a task finished.
     */
    public void resetUi() {

        backupBtn.setEnabled(true);
        manageBackupsBtn.setEnabled(true);

        // Passing true enables a box only if its service and platform support allow it, so a box
        // may stay disabled.
        this.setGoogleDriveEnabled(true);

        this.setOneDriveEnabled(true);

        // Hide the progress elements
        this.setProgressVisible(false);
        progressInfo.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Indicates this fragment has menu entries.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_backup, container, false);

        // The click listeners are fields built when the fragment is constructed, so each new view
        // gets the same two listener objects.
        this.backupBtn = (Button) view.findViewById(R.id.backup_btn);
        this.backupBtn.setOnClickListener(this.backupClickListener);

        this.manageBackupsBtn = (Button) view.findViewById(R.id.manage_backups_btn);
        this.manageBackupsBtn.setOnClickListener(this.manageBackupsClickListener);

        this. sdcardNotPresentLayout = (LinearLayout) view.findViewById(R.id.sdcard_not_present);

        this. sdcardWritableLayout = (LinearLayout) view.findViewById(R.id.sdcard_writable);

        // Cloud providers
        this.copyToGoogleDriveCb = (CheckBox) view.findViewById(R.id.copy_backup_to_google_drive_cb);
        // Both boxes start unchecked each time the view is created.
        this.copyToGoogleDriveCb.setChecked(false);
        this.setGoogleDriveEnabled( true);

        this.copyToOneDriveCb = (CheckBox) view.findViewById(R.id.copy_backup_to_one_drive_cb);
        this.copyToOneDriveCb.setChecked(false);
        this.setOneDriveEnabled(true);

        this.progressSpinner = (ProgressBar) view.findViewById(R.id.progress_spinner);
        this.progressSpinner.setVisibility(View.GONE);

        this.progressInfo = (TextView) view.findViewById(R.id.progress_info);

        // Show the writable storage layout
        this.sdcardWritableLayout.setVisibility(View.VISIBLE);
        // The writable-storage layout is always shown and the not-present layout always hidden
        // here.
        this.sdcardNotPresentLayout.setVisibility(View.GONE);

        // Return the inflation view to be displayed
        return view;
    }

    @Override
    public void onDestroyView() {

        // The task's callbacks cast its listener back to this fragment and touch its views, so it
        // is flagged cancelled and dropped before those views go away.
        if (this.backupTask != null) {
            this.backupTask.cancelled = true;
            this.backupTask = null;
        }

        // Unregisters this fragment from the services taken from the host in onAttach; both null
        // checks cover a view destroyed before onAttach set them.
        if (this.googleService != null) {
            // Disconnect Google Drive service
            this.googleService.clearCallback(this);
        }

        if(OneDriveAuthManager.isSupported()
                && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (this.oneDriveService != null) {
                // Disconnect OneDrive service
                this.oneDriveService.removeCallback(this);
            }

        }

        super.onDestroyView();
    }

  /**
   * Show an error dialog
   */
    public void showErrorDialog(boolean cancellable, String title, String message) {

        // The dialog cannot be dismissed with back or an outside touch; only the OK button,
        // handled by DialogClickHandlerB, closes it.
        DialogInterface.OnClickListener dialogClickListener = DialogClickHandlerB.INSTANCE;
        FragmentActivity activity = this.requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(0);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getText(R.string.ok), dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports a Google Drive failure: the controls and checkboxes are reset first, then the
     * message is shown with a Google Drive prefix and a blank line.
     */
    @Override
    public void showError(String message) {

        // In case a progress dialog is active, cancel it.
        resetUi();
        resetCheckboxes();

        message = getString(R.string.error_accessing_google_drive) + "\n\n" + message;

        AppUtils.showMessage(this.getContext(), message);
    }

    /**
     * Reached when OneDrive sign-in is cancelled; only the checkboxes are reset, the buttons are
     * left as they are.
     */
    @Override
    public void onCancel() {
        resetCheckboxes(); // cancelled at this time
        AppUtils.showMessage(this.getContext(),
                getString(R.string.one_drive_sign_in_cancelled));
    }

    /**
     * Same pattern as showError, but with the OneDrive error prefix.
     */
    @Override
    public void onError(String message) {
        resetUi();
        resetCheckboxes();

        message = getString(R.string.error_accessing_one_drive) + "\n\n" + message;

        AppUtils.showMessage(this.getContext(), message);
    }

    /**
     * startBackup reads the token again with acquireToken rather than using the account passed in.
     */
    @Override
    public void onSignedIn(IAccount account) {
        // and continue with the backup
       this.startBackup();
    }

    /**
     * Reports a cancelled Google Drive sign-in and, like onCancel, resets only the checkboxes.
     */
    @Override
    public void hideLoading() {
        resetCheckboxes(); // just cancelled
        AppUtils.showMessage(this.getContext(),
                getString(R.string.sign_in_to_google_drive_cancelled));
    }

    /**
     * Requires onCreateView to have set the checkbox; before that the field is null.
     */
    public final boolean isOneDriveChecked() {
        return this.copyToOneDriveCb.isChecked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each check throws a RuntimeException if it fails; they run in order, so host is already
        // set if a later check throws.
        if (context instanceof BackupHost) {
            host = (BackupHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (context instanceof DataSourceProvider) {
            googleService = ((DataSourceProvider)context).getDataSource();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CgGoogleService");
        }

        if (context instanceof ServiceProvider) {
            oneDriveService = ((ServiceProvider)context).getService();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CgOneDriveService");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only host is cleared; both service references stay set after detach.
        host = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Unchecks the Google Drive and OneDrive boxes.
     */
    public final void resetCheckboxes() {
        copyToGoogleDriveCb.setChecked(false);
        this.copyToOneDriveCb.setChecked(false);
    }

    public final void setGoogleDriveEnabled( boolean enabled) {

        // The box is enabled only when the caller asks for it, the service exists and
        // GoogleDriveSigner reports availability; otherwise it is disabled.
        if (enabled && this.googleService != null && GoogleDriveSigner.isAvailable()) {
            this.copyToGoogleDriveCb.setEnabled(true);
        } else {
            this.copyToGoogleDriveCb.setEnabled(false);
        }
    }

    public final void setOneDriveEnabled(boolean enabled) {

        // Same rule as for Google Drive, using OneDriveAuthManager's support check and without any
        // API level test.
        if (enabled && this.oneDriveService != null && OneDriveAuthManager.isSupported()) {
            this.copyToOneDriveCb.setEnabled(true);
        } else {
            this.copyToOneDriveCb.setEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu, so this fragment shows none of its own, then asks
        // the host to set the backup title with actions hidden.
        menu.clear();


        if(this.host != null) {
            host.setToolbarTitle(R.string.title_section_backup, true);
        }

    }
}
