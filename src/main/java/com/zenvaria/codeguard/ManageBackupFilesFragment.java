/*
 * Lets the user pick a backup source (local device, Google Drive or OneDrive), list that source's
 * backup files through the `FileListHolder` view model, and delete files according to a chosen
 * delete mode. `onAttach` gets the Google and OneDrive services from the host activity, and
 * `onCreate` reads the folder ids from arguments and observes the view model's loader.
 * `onCreateView` builds the UI and silently checks the first enabled source. `onCreateOptionsMenu`
 * then calls `reloadCurrentSource`, which starts the actual load. A cloud source with no client or
 * token first signs in; the pending-action fields record what the sign-in callbacks do next.
 * Deletion runs in one `DeleteBackupsTask` at a time, and the chosen delete mode is written to
 * preferences in `onDestroy`.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.identity.client.IAccount;

import java.util.ArrayList;
import java.util.Iterator;

import app.backup.AuthCallback;
import app.backup.BackPressHandler;
import app.backup.BackgroundTask;
import app.backup.DataSourceProvider;
import app.backup.DialogButtonListener;
import app.backup.DialogClickHandlerB;
import app.backup.DialogClickListener;
import app.backup.DriveFileInfo;
import app.backup.FileListHolder;
import app.backup.GoogleDriveSigner;
import app.backup.OneDriveAuthManager;
import app.backup.ResetDialogListener;
import app.backup.ResultCallback;
import app.backup.ServiceProvider;
import app.backup.SignInOptions;
import codes.ErrorCodes;
import util.AppUtils;

public class ManageBackupFilesFragment extends Fragment implements ResultCallback, BackPressHandler, AuthCallback, BackupFilesAdapter.BackupFileListener, AdapterView.OnItemSelectedListener, DeleteBackupsTask.DeleteBackupsListener {
    public static final String TAG = ManageBackupFilesFragment.class.getSimpleName();
    public SignInOptions backupType;
    public GoogleDriveSigner googleDriveService;
    public OneDriveAuthManager oneDriveService;
    public SelectionListener listener;

    public FileListHolder viewModel;
    public DriveFileInfo currentFile;
    public BackupFilesAdapter folderAdapter;

    public TextView fileListHeader;
    public TextView whichBackupsText;
    public RecyclerView fileListView;
    public Spinner deleteModeSpinner;
    public Button deleteButton;
    public RadioGroup backupSourceGroup;
    public RadioButton localDeviceButton;
    public RadioButton googleDriveButton;
    public RadioButton oneDriveButton;
    public LinearLayout sdCardNotPresentLayout;
    public LinearLayout sdCardWritableLayout;
    public ProgressBar progressSpinner;
    public TextView progressInfo;

    /**
     * Folder ids come from the arguments and may be null; `resetToLocalDevice` only acts when the
     * Google id is null.
     */
    public String googleFolderDriveId = null;
    public String oneFolderDriveId = null;
    /**
     * Set by code that checks a radio button programmatically; `SourceCheckedListener` consumes it
     * for exactly one change event.
     */
    public boolean ignoreNextCheck = false; // Ignore the next onCheckChange

    public ArrayList<DriveFileInfo> backupFiles = null;
    /**
     * Set just before a sign-in is started and read in `showLoading` and `onSignedIn` through
     * `ErrorCodes.ordinal` to choose between loading the file list and deleting.
     */
    public int pendingGoogleAction = 1;
    public int pendingOneDriveAction = 1;
    /**
     * Holds the current delete task; any earlier task is flagged cancelled and dropped before a
     * new one starts or when the view is destroyed.
     */
    public DeleteBackupsTask deleteTask;

    public interface SelectionListener {
        void onSelectionChanged(int titleResource, boolean showListIcons);
    }

    public ManageBackupFilesFragment() {
    }

    /**
     * Null ids are still stored under their keys, so `onCreate` reads them back as null rather
     * than missing.
     */
    public static ManageBackupFilesFragment newInstance(SignInOptions backupTypeInfo, String googleFolderDriveId, String oneFolderDriveId) {
        ManageBackupFilesFragment fragment = new ManageBackupFilesFragment();
        Bundle args = new Bundle();
        args.putSerializable("backup_type_info", backupTypeInfo);
        if (googleFolderDriveId != null) {
            args.putString("google_folder_drive_id", googleFolderDriveId);
        } else {
            args.putString("google_folder_drive_id", null);
        }
        if (oneFolderDriveId != null) {
        	args.putString("one_folder_drive_id", oneFolderDriveId);
        } else {
        	args.putString("one_folder_drive_id", null);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            backupType = (SignInOptions) getArguments().getSerializable("backup_type_info");
            googleFolderDriveId = getArguments().getString("google_folder_drive_id");
            oneFolderDriveId = getArguments().getString("one_folder_drive_id");
        }
        // The view model is scoped to this fragment, and its loader is observed with the fragment
        // as lifecycle owner, so updates stop once the fragment is destroyed.
        viewModel = new ViewModelProvider(this).get(FileListHolder.class);
        viewModel.getLoader().observe(this, new ResetDialogListener(this, 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so `onCreateOptionsMenu` runs, which is where the first load of the file list is
        // triggered.
        this.setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_manage_backup_files, container, false);

        // File list header
        this.fileListHeader = (TextView)root.findViewById(R.id.file_list_header);

        // "Select which files..." text
        this.whichBackupsText = (TextView)root.findViewById(R.id.which_backups_to_delete_or_trash_txt);

        // File list
        this.backupFiles = new ArrayList<>();
        this.fileListView = (RecyclerView)root.findViewById(R.id.file_list_view);
        this.deleteModeSpinner = (Spinner)root.findViewById(R.id.delete_mode_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.delete_backups_mode_display_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        this.deleteModeSpinner.setAdapter(adapter);
        // The stored pref is a mapped delete mode kept as a decimal string. When it is missing,
        // "0" is parsed, so the spinner starts at whatever SettingsFragment.validateMode returns for 0.
        this.deleteModeSpinner.setSelection(SettingsFragment.validateMode(
                Integer.parseInt(SettingsFragment.getPreferences().getString("PREF_DELETE_BACKUPS_MODE", "0"))).intValue());
        this.deleteModeSpinner.setOnItemSelectedListener(this);
        // The adapter gets the same `backupFiles` list, so clearing that list and notifying the
        // adapter empties the display.
        this.folderAdapter = new BackupFilesAdapter(this.backupFiles, this.getSelectionVisibility(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext());
        this.fileListView.setLayoutManager(layoutManager);
        this.fileListView.setAdapter(this.folderAdapter);

        // "Delete" button
        this.deleteButton = (Button)root.findViewById(R.id.delete_or_trash_btn);
        // The delete button only opens a confirmation dialog; deletion itself starts from that
        // dialog's positive button.
        this.deleteButton.setOnClickListener(this.deleteClickListener);

        // Options group
        this.backupSourceGroup = (RadioGroup)root.findViewById(R.id.manage_backups_grp);
        this.localDeviceButton = (RadioButton)root.findViewById(R.id.local_device_btn);
        this.googleDriveButton = (RadioButton)root.findViewById(R.id.google_drive_btn);
        this.oneDriveButton = (RadioButton)root.findViewById(R.id.one_drive_btn);
        this.sdCardNotPresentLayout = (LinearLayout)root.findViewById(R.id.sdcard_not_present);
        this.sdCardWritableLayout = (LinearLayout)root.findViewById(R.id.sdcard_writable);

        // Progress views
        this.progressSpinner = (ProgressBar)root.findViewById(R.id.progress_spinner);
        this.progressSpinner.setVisibility(View.GONE);
        this.progressInfo = (TextView)root.findViewById(R.id.progress_info);
        this.setProgressText("");

        // The group listener is detached while the default source is chosen, so checking a button
        // here does not start a load. The load comes later from `onCreateOptionsMenu`. For
        // example, with local disabled and Google Drive enabled, Google Drive is checked silently.
        this.backupSourceGroup.setOnCheckedChangeListener(null);
        this.updateSourceEnabled();
        if (this.localDeviceButton.isEnabled()) {
            this.localDeviceButton.setChecked(true);
        } else if (this.googleDriveButton.isEnabled()) {
            this.googleDriveButton.setChecked(true);
        } else if (this.oneDriveButton.isEnabled()) {
            this.oneDriveButton.setChecked(true);
        }
        this.backupSourceGroup.setOnCheckedChangeListener(this.sourceCheckedListener);
        this.updateSourceUi();

        // `reloadCurrentSource` does nothing until this flag reports ready, so loads only begin
        // after a view has been built.
        CgApplication.sessionState.ready = true;
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement `SelectionListener` and provide a non-null Google service; on
        // API 21 and above it must also provide a non-null OneDrive service. Otherwise attaching
        // throws.
        if (context instanceof SelectionListener) {
            this.listener = (SelectionListener)context;
            if (context instanceof DataSourceProvider) {
                this.googleDriveService = ((DataSourceProvider)context).getDataSource();
            }
            if (this.googleDriveService == null) {
                throw new RuntimeException(context.toString() + " must implement CgGoogleService");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (context instanceof ServiceProvider) {
                    this.oneDriveService = ((ServiceProvider)context).getService();
                }

                if (this.oneDriveService == null) {
                    throw new RuntimeException(context.toString() + " must implement CgOneDriveService");
                }
            }
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onDestroy() {
        SettingsFragment.getPreferences().edit().putBoolean("PREF_MANAGE_BACKUPS_ON_GOOGLE_DRIVE", false).apply();
        // Save "delete backups" mode; "delete all" is stored as the first mode
        int selectedPosition = this.deleteModeSpinner.getSelectedItemPosition();
        // Position 3 is saved as 0. For example, position 1 stores `validateMode(1)` and position
        // 3 stores `validateMode(0)`, so a later `onCreateView` starts from the first mode.
        int deleteMode = selectedPosition != 3 ? selectedPosition : 0;
        SettingsFragment.getPreferences().edit().putString("PREF_DELETE_BACKUPS_MODE", SettingsFragment.validateMode(deleteMode).toString()).apply();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Flags the running delete task cancelled and unregisters from both services, so no
        // callback reaches this fragment's views after they are gone.
        BackgroundTask task = this.deleteTask;
        if (task != null) {
            task.cancelled = true;
            this.deleteTask = null;
        }
        if (this.googleDriveService != null) {
            this.googleDriveService.clearCallback(this);
        }
        if (OneDriveAuthManager.isSupported()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.oneDriveService != null) {
                    this.oneDriveService.removeCallback(this);
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Each time the menu is built, the host gets this screen's title and the file list for the
        // checked source is reloaded.
        menu.clear();
        if (this.listener != null) {
            this.listener.onSelectionChanged(R.string.title_section_manage_backup_files, true);
        }

        this.reloadCurrentSource();
    }

    public final RadioGroup.OnCheckedChangeListener sourceCheckedListener = new SourceCheckedListener(this);

    private static class SourceCheckedListener implements android.widget.RadioGroup.OnCheckedChangeListener {
        private final ManageBackupFilesFragment fragment;
        public SourceCheckedListener(ManageBackupFilesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A pending ignore swallows this one change without loading. Otherwise the newly
            // checked source updates the header and starts its own load.
            if (this.fragment.ignoreNextCheck) {
               this.fragment.ignoreNextCheck = false;
            } else if (checkedId == R.id.local_device_btn) {
               this.fragment.updateSourceUi();
               this.fragment.clearFileList();
               this.fragment.showProgress();
               this.fragment.viewModel.reload(false);
            } else if (checkedId == R.id.google_drive_btn) {
               this.fragment.updateSourceUi();
               this.fragment.switchToGoogleDrive();
            } else if (checkedId == R.id.one_drive_btn) {
               this.fragment.updateSourceUi();
               this.fragment.switchToOneDrive();
            }

        }
    }

    public final void updateSourceUi() {
        // 0 and 8 are `View.VISIBLE` and `View.GONE`.
        this.sdCardWritableLayout.setVisibility(0);
        this.sdCardNotPresentLayout.setVisibility(8);
        if (this.isGoogleDriveChecked()) {
            this.fileListHeader.setText(this.getString(R.string.manage_google_drive_backups_hdr));
            this.updateDeleteButtonText();
        } else if (this.isOneDriveChecked()) {
            this.fileListHeader.setText(this.getString(R.string.manage_one_drive_backups_hdr));
            this.updateDeleteButtonText();
        } else {
            this.fileListHeader.setText(this.getString(R.string.manage_local_device_backups_hdr));
            this.updateDeleteButtonText();
        }

    }

    public final boolean isGoogleDriveChecked() {
        return this.backupSourceGroup.getCheckedRadioButtonId() == R.id.google_drive_btn;
    }

    public final boolean isOneDriveChecked() {
        return this.backupSourceGroup.getCheckedRadioButtonId() == R.id.one_drive_btn;
    }

    public final void reloadCurrentSource() {
        // Dispatches on the checked button. The local source clears the list, shows progress and
        // asks the view model to reload; cloud sources go through their switch methods, which may
        // sign in first.
        if (CgApplication.sessionState.isReady()) {
            if (this.backupSourceGroup.getCheckedRadioButtonId() == R.id.local_device_btn) {
                this.clearFileList();
                this.showProgress();
                this.viewModel.reload(false);
            } else if (this.isGoogleDriveChecked()) {
                this.switchToGoogleDrive();
            } else if (this.isOneDriveChecked()) {
                this.switchToOneDrive();
            }
        }

    }

    /**
     * The adapter must already exist, so this is only valid after `onCreateView`.
     */
    public final void clearFileList() {
        if (this.backupFiles != null) {
            this.backupFiles.clear();
        }
        this.folderAdapter.notifyDataSetChanged();
    }


    public void showErrorDialog(String title, String message) {
        FragmentActivity activity = requireActivity();
        // Builds an AlertDialog step by step with a Builder. It is not cancelable, has a
        // single OK button, and uses the ERROR click handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(0);
        builder.setCancelable(false);
        DialogClickHandlerB listener = DialogClickHandlerB.ERROR;
        builder.setPositiveButton(activity.getText(R.string.ok), listener);
        AlertDialog dialogInstance = builder.create();
        dialogInstance.show();
    }

    /**
     * Google Drive failure callback: falls back to the local source, then shows the error appended
     * after a fixed heading.
     */
    @Override
    public void showError(final String message) {
        this.resetToLocalDevice();
        String displayMsg = this.getString(R.string.error_accessing_google_drive) +
                "\n\n" + message;
        AppUtils.showMessage(this.getContext(), displayMsg);
    }

    @Override
    public void onCancel() {
        // OneDrive sign-in cancelled; falls back to the local source as the error callbacks do.
        this.resetToLocalDevice();
        AppUtils.showMessage(this.getContext(), this.getString(R.string.one_drive_sign_in_cancelled));
    }

    @Override
    public void onError(final String message) {
        this.resetToLocalDevice();
        String displayMsg = this.getString(R.string.error_accessing_one_drive) +
                "\n\n" + message;
        AppUtils.showMessage(this.getContext(), displayMsg);
    }

    private final void showNoticeDialog(String title, String message) {
        FragmentActivity activity = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(0);
        builder.setCancelable(false);
        DialogClickHandlerB listener = DialogClickHandlerB.NOTICE;
        builder.setPositiveButton(activity.getText(R.string.ok), listener);
        AlertDialog dialogInstance = builder.create();
        dialogInstance.show();
    }

    @Override
    public void showLoading() {
        // Google sign-in completion: the branch taken depends on
        // `ErrorCodes.ordinal(pendingGoogleAction)`. Branch 1 loads files from the Google folder;
        // branch 2 runs the delete.
        switch (ErrorCodes.ordinal(this.pendingGoogleAction)) {
            case 1:
                this.showProgress();
                this.viewModel.addFromSource(this.googleDriveService.client, this.googleFolderDriveId);
                break;
            case 2:
                this.deleteSelectedBackups();
        }

    }

    @Override
    public void hideLoading() {
        // Google sign-in was cancelled, so the screen falls back to the local source and tells the
        // user.
        resetToLocalDevice();
        AppUtils.showMessage(this.getContext(), this.getString(R.string.sign_in_to_google_drive_cancelled));
    }

    /**
     * Re-enables the inputs disabled by `showProgress`; the source buttons return to the state
     * `backupType` allows, not all to enabled.
     */
    public final void hideProgress() {
        this.deleteModeSpinner.setEnabled(true);
        this.deleteButton.setEnabled(true);
        this.fileListHeader.setVisibility(0);
        this.progressSpinner.setVisibility(8);
        this.setProgressText("");
        updateSourceEnabled();
    }

    /**
     * Disables the delete controls and all source buttons, so the user cannot switch source or
     * delete while files are being retrieved.
     */
    public final void showProgress() {
        String progressMsg = this.getString(R.string.retrieving_files_progress_msg);

        this.deleteModeSpinner.setEnabled(false);
        this.deleteButton.setEnabled(false);
        this.fileListHeader.setVisibility(8);
        this.progressSpinner.setVisibility(0);
        this.setProgressText(progressMsg);
        this.localDeviceButton.setEnabled(false);
        this.googleDriveButton.setEnabled(false);
        this.oneDriveButton.setEnabled(false);
    }

    public final void resetToLocalDevice() {
        // Only acts when no Google folder id was given. Checking the local button here fires
        // `sourceCheckedListener`, which then reloads the local list unless an ignore is pending.
        if (this.googleFolderDriveId == null) {
            this.localDeviceButton.setChecked(true);
            this.fileListHeader.setText(this.getString(R.string.manage_local_device_backups_hdr));
            this.updateDeleteButtonText();
        }

    }

    @Override
    public void onSignedIn(IAccount account) {
        // Same dispatch as `showLoading`, but driven by `pendingOneDriveAction`: branch 1 loads
        // the OneDrive folder, branch 2 deletes.
        switch (ErrorCodes.ordinal(this.pendingOneDriveAction)) {
            case 1:
                this.loadOneDriveFiles();
                break;
            case 2:
                this.deleteSelectedBackups();
        }

    }

    public final void loadOneDriveFiles() {
        // On unsupported devices or below API 21, nothing is loaded and no progress is shown.
        if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.showProgress();
            this.viewModel.addFromFolder(this.oneDriveService.acquireToken(), this.oneFolderDriveId);
        }
    }

    /**
     * Builds the list to delete and hands it to `startDeleteTask`. Mode 2 takes the selected
     * items; modes 0, 1 and 3 keep the first 5, 10 or 0 entries and take the rest. Every chosen
     * item gets `keep = false`.
     */
    public final void deleteSelectedBackups() {
        int deleteMode = this.deleteModeSpinner.getSelectedItemPosition();
        int itemCount = this.folderAdapter.getItemCount();
        ArrayList<DriveFileInfo> fileInfoList = this.backupFiles;
        int n = fileInfoList.size();
        ArrayList<DriveFileInfo> filesToDelete = new ArrayList<>();
        // If the adapter count differs from the list size, `filesToDelete` stays empty but a task
        // is still started with it.
        if (itemCount == n) {
            int lastIndex;
            if (deleteMode == 2) {
                for (int i = 0; i < n; ++i) {
                    DriveFileInfo currentItem = fileInfoList.get(i);
                    if (currentItem.selected) {
                        currentItem.keep = false;
                        filesToDelete.add(currentItem);
                    }
                }
            } else {
                int keepNoOfEntries = -1;
                lastIndex = n - 1;
                switch (deleteMode) {
                    case 0:
                        keepNoOfEntries = 5;
                        break;
                    case 1:
                        keepNoOfEntries = 10;
                        break;
                    case 3:
                        keepNoOfEntries = 0;
                        break;
                }
                // Example: 12 files in mode 0 gives keep 5 and lastIndex 11, so indices 5 to 11 (7
                // files) are taken. With 4 files, 5 exceeds 3 and nothing is taken. An unknown
                // mode leaves keep at -1, which also takes nothing.
                if (keepNoOfEntries >= 0 && lastIndex >= 0 && keepNoOfEntries <= lastIndex) {
                    for (int i = keepNoOfEntries; i <= lastIndex; ++i) {
                        DriveFileInfo currentItem = fileInfoList.get(i);
                        currentItem.keep = false;
                        filesToDelete.add(currentItem);
                    }
                }
            }
        }

        // Only one delete task runs at a time; the old one is stopped through its cancelled flag
        // before the new one is created.
        BackgroundTask runningTask = this.deleteTask;
        if (runningTask != null) {
            runningTask.cancelled = true;
            this.deleteTask = null;
        }
        this.startDeleteTask(filesToDelete);
    }

    /**
     * The task's arguments depend on the checked source: the Google client, a OneDrive token, or
     * neither for local files. For OneDrive on an unsupported device it returns without starting a
     * task, so `deleteTask` stays null.
     */
    public final void startDeleteTask(ArrayList<DriveFileInfo> filesToDelete) {
        DeleteBackupsTask task;
        if (this.isGoogleDriveChecked()) {
            task = new DeleteBackupsTask(this, true, this.googleDriveService.client, false, null, filesToDelete);
        } else if (this.isOneDriveChecked()) {
            if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                task = new DeleteBackupsTask(this, false, null, true, this.oneDriveService.acquireToken(), filesToDelete);
            }
            else {
                return;
            }
        } else {
            task = new DeleteBackupsTask(this, false, null, false, null, filesToDelete);
        }
        this.deleteTask = task;
        task.execute();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Changing the delete mode clears every selection, so marks made for one mode do not carry
        // into another.
        if (parent.getId() == R.id.delete_mode_spinner) {
            this.clearFolderSelection();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Clears `selected` on every adapter item and sets the adapter's mode to the current selection
     * visibility. It then redraws as many rows as `backupFiles` holds.
     */
    public final void clearFolderSelection() {
        BackupFilesAdapter adapter = this.folderAdapter;
        if (adapter != null) {
            int selectionVisibility = this.getSelectionVisibility();

            Iterator<DriveFileInfo> iterator = adapter.items.iterator();
            while(iterator.hasNext()) {
               iterator.next().selected = false;
            }

            adapter.mode = selectionVisibility;
            int count = backupFiles.size();
            adapter.notifyItemRangeChanged(0, count, null);
        }
    }

    public final int getSelectionVisibility() {
        Spinner spinner = this.deleteModeSpinner;
        // Selection controls are visible (0) only in mode 2, delete marked; every other mode, and
        // a missing spinner, gives GONE (8).
        return spinner == null ? 8 : (spinner.getSelectedItemPosition() == 2 ? 0 : 8);
    }

    public final void setProgressText(String msg) {
        // Empty text hides the progress label entirely rather than leaving a blank line.
        if (msg.isEmpty()) {
            this.progressInfo.setVisibility(8);
            this.progressInfo.setText("");
        } else {
            this.progressInfo.setVisibility(0);
            this.progressInfo.setText(msg);
        }

    }

    public final void switchToGoogleDrive() {
        this.clearFileList();
        if (this.isGoogleDriveChecked()) {
            // With no Google client yet, the action is recorded and sign-in starts; `showLoading`
            // continues from that record after sign-in. With a client, files load at once.
            if (this.googleDriveService.client == null) {
                this.pendingGoogleAction = 2;
                this.googleDriveService.signIn(this.getActivity(), this);
            }
            else {
                this.showProgress();
                viewModel.addFromSource(googleDriveService.client, googleFolderDriveId);
            }
        }

    }

    public final void switchToOneDrive() {
        this.clearFileList();
        if (this.isOneDriveChecked()) {
            // Below API 21 the token check is skipped and `loadOneDriveFiles` is called, which
            // itself does nothing there. On API 21 and above, a null token starts sign-in, and
            // `onSignedIn` continues from the recorded action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.oneDriveService.acquireToken() == null) {
                if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.pendingOneDriveAction = 2;
                    this.oneDriveService.signIn(this);
                }
            }
            else {
                loadOneDriveFiles();
            }
        }

    }

    /**
     * The prompt and button text are the same for every source.
     */
    public final void updateDeleteButtonText() {
        this.whichBackupsText.setText(this.getString(R.string.select_which_backups_to_delete_or_keep));
        this.deleteButton.setText(this.getString(R.string.delete_local_backup_btn_text));
    }

    /**
     * The fields of `backupType` alone decide which source buttons can be chosen; the cloud
     * buttons each need both of their flags set.
     */
    public final void updateSourceEnabled() {
        this.localDeviceButton.setEnabled(this.backupType.useBiometric);
        this.googleDriveButton.setEnabled(this.backupType.hasBiometricOption && this.backupType.biometricEnabled);
        this.oneDriveButton.setEnabled(this.backupType.hasFallback && this.backupType.fallbackEnabled);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so the back press is not consumed here.
        return false;
    }

    public final View.OnClickListener deleteClickListener = new ManageBackupFilesFragment.DeleteClickListener(this);

    private static class DeleteClickListener implements android.view.View.OnClickListener {
        private final ManageBackupFilesFragment fragment;

        DeleteClickListener(ManageBackupFilesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Spinner positions 0 to 3 name the same modes `deleteSelectedBackups` acts on: keep
            // 5, keep 10, delete marked, delete all. Any other position adds no mode line to the
            // message.
            int deleteMode = this.fragment.deleteModeSpinner.getSelectedItemPosition();
            int msgID = 0;
            switch (deleteMode) {
                case 1:
                msgID = R.string.pref_list_delete_backups_options_keep_10_most_recent;
                break;
                case 2:
                msgID = R.string.pref_list_delete_backups_options_delete_marked;
                break;
                case 3:
                msgID = R.string.pref_list_delete_backups_options_delete_all;
                break;
                case 0:
                msgID = R.string.pref_list_delete_backups_options_keep_5_most_recent;
                break;
            }

            String selectMsg = msgID != 0 ? "(" + this.fragment.getString(msgID) + ")" : "";
            String confirmMsg = this.fragment.getString(R.string.confirm_delete_backup_files_query) + "\n\n" + selectMsg;
            FragmentActivity activity = this.fragment.requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.confirm_delete_backup_files_title);
            builder.setMessage(confirmMsg);
            builder.setIcon(0);
            builder.setCancelable(true);
            // The positive button's listener gets the fragment and the value 4; the negative
            // button uses the shared `ITEM_NOTICE` listener. Tapping outside cancels the dialog
            // without deleting.
            DialogClickListener onClickListener = new DialogClickListener(this.fragment, 4);
            builder.setPositiveButton(activity.getText(R.string.delete), onClickListener);
            DialogButtonListener listener = DialogButtonListener.ITEM_NOTICE;
            builder.setNegativeButton(activity.getText(R.string.cancel), listener);
            AlertDialog dialogInstance = builder.create();
            dialogInstance.setOnCancelListener(null);
            dialogInstance.setOnDismissListener(null);
            dialogInstance.show();
        }
    }

}
