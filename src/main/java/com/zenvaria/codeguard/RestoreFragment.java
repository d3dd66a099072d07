/*
 * Lets the user pick a backup from the local device, Google Drive or OneDrive and restore it. The
 * radio group picks the source, and refreshBackupList either starts a sign-in or hands the load to
 * the FileListHolder view model. While a load runs, loadBackupFiles disables the controls and
 * finishLoading enables them again. The Restore button asks for confirmation according to the
 * restore-mode spinner; startRestore signs in when needed and calls restoreBackup, which stages
 * key material on CgApplication.instance and launches a RestoreTask. Sign-in callbacks resume the
 * step recorded in pendingGoogleAction or pendingOneDriveAction, or fall back to the local source
 * when sign-in fails.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.microsoft.identity.client.IAccount;

import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.backup.AuthCallback;
import app.backup.BackPressHandler;
import app.backup.DataSourceProvider;
import app.backup.DialogActionListener;
import app.backup.DialogClickHandler;
import app.backup.DialogClickHandlerB;
import app.backup.DialogClickListener;
import app.backup.DriveFileInfo;
import app.backup.FileListHolder;
import app.backup.FragmentDeleteListener;
import app.backup.GoogleDriveSigner;
import app.backup.OneDriveAuthManager;
import app.backup.Prefs;
import app.backup.ResultCallback;
import app.backup.ServiceProvider;
import util.AppUtils;

/**
 * showLoading, showError and hideLoading answer Google Drive sign-in; onSignedIn, onError and
 * onCancel answer OneDrive sign-in.
 */
public class RestoreFragment extends Fragment implements BackPressHandler, ResultCallback, AuthCallback, RestoreTask.Listener {
    public static final String TAG = RestoreFragment.class.getSimpleName();

    public RadioGroup restoreFromGroup;
    public RadioButton localDeviceButton;
    public RadioButton googleDriveButton;
    public RadioButton oneDriveButton;
    public TextView selectBackupFileText;
    public Spinner fileListSpinner;
    public ArrayAdapter<String> fileListAdapter;
    public Spinner restoreModeSpinner;
    public EditText passwordEdit;
    public Button restoreButton;
    public Button manageBackupsButton;
    public TextView progressInfo;
    public ProgressBar progressSpinner;
    public LinearLayout sdcardNotPresentLayout;
    public LinearLayout sdcardReadableLayout;
    public ArrayList<DriveFileInfo> backupFiles;
    /**
     * Set in onAttach and nulled in onDetach, which is why every call on it is null-checked.
     */
    public RestoreListener listener;
    public GoogleDriveSigner googleDriveService;
    public OneDriveAuthManager oneDriveService;
    /**
     * Scoped to this fragment by ViewModelProvider(this), so it survives view re-creation but not
     * the fragment itself.
     */
    public FileListHolder restoreViewModel;
    /**
     * Last argument given to startRestore, kept so a restore deferred behind a sign-in can resume
     * with the same value.
     */
    public int selectedIndex;
    /**
     * Read from the "restore_external_flag" argument; when true the source buttons and Manage
     * backups are hidden and the flag is passed to reload and to the local RestoreTask.
     */
    public boolean externalRestore;
    /**
     * When true, the source listener ignores the next checked change and resets this to false.
     */
    public boolean ignoreCheckChange = false;
    public RestoreTask currentTask = null;
    // Action to resume after sign-in: 2 reloads the backup list, 3 restores the selected backup.
    public int pendingGoogleAction = 1;
    /**
     * Same codes as pendingGoogleAction, read by onSignedIn after a OneDrive sign-in; the initial
     * 1 reaches the default branch and does nothing.
     */
    public int pendingOneDriveAction = 1;

    public RestoreFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each of the three checks throws at attach time, so the host activity must implement
        // RestoreListener, DataSourceProvider and ServiceProvider.
        if (context instanceof RestoreListener) {
            listener = (RestoreListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof DataSourceProvider) {
            DataSourceProvider provider = (DataSourceProvider) context;
            googleDriveService = provider.getDataSource();
        } else {
            throw new RuntimeException(context + " must implement CgGoogleService");
        }
        if (context instanceof ServiceProvider) {
            ServiceProvider provider = (ServiceProvider) context;
            oneDriveService = provider.getService();
        } else {
            throw new RuntimeException(context + " must implement CgOneDriveService");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments bundle the flag is false and the normal restore screen is shown.
        externalRestore = getArguments() != null && getArguments().getBoolean("restore_external_flag");
        restoreViewModel = new ViewModelProvider(this).get(FileListHolder.class);
        // Observed with this fragment as lifecycle owner, so updates stop when the fragment is
        // destroyed.
        restoreViewModel.getLoader().observe(this, new Prefs(this, 4));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.fragment_restore, container, false);

        sdcardNotPresentLayout = view.findViewById(R.id.sdcard_not_present);
        sdcardReadableLayout = view.findViewById(R.id.sdcard_readable);

        fileListSpinner = view.findViewById(R.id.file_list_spinner);
        fileListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        fileListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fileListSpinner.setAdapter(fileListAdapter);
        // Kept in step with fileListAdapter by position; restoreBackup indexes it with the
        // spinner's selected position.
        backupFiles = new ArrayList<>();

        restoreModeSpinner = view.findViewById(R.id.restore_mode_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.restore_mode_display_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        restoreModeSpinner.setAdapter(adapter);
        String modeStr = SettingsFragment.getPreferences().getString("PREF_RESTORE_MODE", "0");
        // The spinner has three modes; any other stored number falls back to 0, e.g. "5" becomes
        // 0, so setSelection always gets a valid position.
        int mode = Integer.parseInt(modeStr);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                mode = 0;
        }
        restoreModeSpinner.setSelection(mode);

        // Bind password field for this screen with the listener.
        passwordEdit = view.findViewById(R.id.backup_file_password_edit);
        if (listener != null) {
            // listener is normally set by onAttach, which runs before this.
            listener.bindEditText(passwordEdit);
        }

        restoreButton = view.findViewById(R.id.restore_btn);
        restoreButton.setOnClickListener(restoreClickListener);
        manageBackupsButton = view.findViewById(R.id.manage_backups_btn);
        manageBackupsButton.setOnClickListener(manageBackupsClickListener);

        selectBackupFileText = view.findViewById(R.id.select_backup_file);
        restoreFromGroup = view.findViewById(R.id.restore_from_grp);
        localDeviceButton = view.findViewById(R.id.local_device_btn);
        googleDriveButton = view.findViewById(R.id.google_drive_btn);
        oneDriveButton = view.findViewById(R.id.one_drive_btn);
        // true means enable when the provider is available; false is used only while a load is
        // running.
        updateGoogleDriveButton(true);
        updateOneDriveButton(true);
        // The listener is off during check() so it cannot call refreshBackupList before
        // progressSpinner and progressInfo are assigned further down.
        setRadioListenerEnabled(false);
        restoreFromGroup.check(R.id.local_device_btn);
        setRadioListenerEnabled(true);

        TextView restoreFromTitle = view.findViewById(R.id.restore_from);
        // In external mode the listener stays off and local stays checked, so every load goes
        // through reload(true).
        if (externalRestore) {
            restoreFromTitle.setText(getText(R.string.app_restore_external_label));
            manageBackupsButton.setVisibility(View.GONE);
            setRadioListenerEnabled(false);
            localDeviceButton.setVisibility(View.GONE);
            googleDriveButton.setVisibility(View.GONE);
            oneDriveButton.setVisibility(View.GONE);
        } else {
            restoreFromTitle.setText(getText(R.string.app_restore_label));
            manageBackupsButton.setVisibility(View.VISIBLE);
            setRadioListenerEnabled(true);
            restoreFromGroup.setVisibility(View.VISIBLE);
        }
        progressSpinner = view.findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        progressInfo = view.findViewById(R.id.progress_info);
        setProgressText("");
        updateSourceLabel();
        showReadableState();
        // Marking the session paused makes onResume run the first refreshBackupList once the view
        // is up.
        CgApplication.sessionState.setPaused(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Only the cancelled flag is set; the task object is dropped so no later call reaches it.
        if (currentTask != null) {
            currentTask.cancelled = true;
            currentTask = null;
        }
        if (googleDriveService != null) {
            googleDriveService.clearCallback(this);
        }
        // Same guard used wherever the OneDrive service is touched, so the callback is removed
        // only where it could have been registered.
        if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21 && oneDriveService != null) {
            oneDriveService.removeCallback(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // paused is cleared only when loading actually starts. If a sign-in is still
        // pending, the next resume tries again.
        if (CgApplication.sessionState.isPaused()) {
            refreshBackupList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        if (listener != null) {
            listener.setToolbarTitle(R.string.title_section_restore, true);
        }
    }

    public final void setProgressText(String text) {
        // An empty string hides the line; text must not be null, as isEmpty would throw.
        if (text.isEmpty()) {
            progressInfo.setVisibility(View.GONE);
            progressInfo.setText("");
        } else {
            progressInfo.setVisibility(View.VISIBLE);
            progressInfo.setText(text);
        }
    }

    /**
     * Both lists are emptied first, so the spinner shows nothing until the new list arrives.
     */
    public final void refreshBackupList() {
        if (backupFiles != null) {
            backupFiles.clear();
        }
        if (fileListAdapter != null) {
            fileListAdapter.clear();
            fileListAdapter.notifyDataSetChanged();
        }
        // Without a Drive client, sign-in comes first; code 2 makes showLoading call
        // loadBackupFiles, and paused stays true so the next onResume retries if sign-in never
        // completes.
        if (isGoogleDriveSelected() && googleDriveService.client == null) {
            pendingGoogleAction = 2;
            googleDriveService.signIn(getActivity(), this);
        } else if (isOneDriveSelected() && OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21
                && oneDriveService.acquireToken() == null) {
            // Repeats the outer guard, so it is always true here.
            if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                pendingOneDriveAction = 2;
                oneDriveService.signIn(this);
            }
        } else {
            // paused is cleared just before loading, so a later onResume does not load again.
            CgApplication.sessionState.paused = false;
            loadBackupFiles();
        }
    }

    /**
     * Disables every input and shows the progress text; the controls stay disabled until
     * finishLoading runs.
     */
    public final void loadBackupFiles() {
        String message = getString(R.string.retrieving_files_progress_msg);
        restoreButton.setEnabled(false);
        manageBackupsButton.setEnabled(false);
        fileListSpinner.setVisibility(View.GONE);
        restoreModeSpinner.setEnabled(false);
        passwordEdit.setEnabled(false);
        progressSpinner.setVisibility(View.VISIBLE);
        setProgressText(message);
        // The source buttons are locked only when they are visible, i.e. outside external mode.
        if (!externalRestore) {
            setRadioListenerEnabled(false);
            localDeviceButton.setEnabled(false);
            updateGoogleDriveButton(false);
            updateOneDriveButton(false);
        }
        // Google passes the signed-in client, OneDrive a freshly acquired token, and local passes
        // externalRestore.
        if (isGoogleDriveSelected()) {
            restoreViewModel.addFromSource(googleDriveService.client, null);
        } else if (isOneDriveSelected()) {
            if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                restoreViewModel.addFromFolder(oneDriveService.acquireToken(), null);
            }
        } else {
            restoreViewModel.reload(externalRestore);
        }
    }

    @Override
    public void showLoading() {
        // Google sign-in succeeded: 2 loads the list, 3 restores with the saved selectedIndex, and
        // 1 does nothing.
        switch (pendingGoogleAction) {
            case 2:
                loadBackupFiles();
                break;
            case 3:
                restoreBackup(selectedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Google Drive sign-in cancelled. It falls back to local without firing the radio listener, so
     * resetSourceToLocal reloads the local list itself.
     */
    @Override
    public void hideLoading() {
        resetSourceToLocal();
        Context context = getContext();
        AppUtils.showMessage(context, getString(R.string.sign_in_to_google_drive_cancelled));
    }

    /**
     * OneDrive sign-in succeeded; the codes act as in showLoading but come from
     * pendingOneDriveAction.
     */
    @Override
    public void onSignedIn(IAccount account) {
        switch (pendingOneDriveAction) {
            case 2:
                loadBackupFiles();
                break;
            case 3:
                restoreBackup(selectedIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(String error) {
        // Falls back to local, which reloads that list, then shows the error text after a blank
        // line.
        resetSourceToLocal();
        Context context = getContext();
        String errMsg = getString(R.string.error_accessing_one_drive) + "\n\n" + error;
        AppUtils.showMessage(context, errMsg);
    }

    @Override
    public void onCancel() {
        // Cancelling OneDrive sign-in falls back to local the same way, with its own message.
        resetSourceToLocal();
        Context context = getContext();
        AppUtils.showMessage(context, getString(R.string.one_drive_sign_in_cancelled));
    }

    @Override
    public void showError(String error) {
        // Google Drive failure: same fallback as onError, with the Google message.
        resetSourceToLocal();
        String errMsg = getString(R.string.error_accessing_google_drive) + "\n\n" + error;
        Context context = getContext();
        AppUtils.showMessage(context, errMsg);
    }

    /**
     * Undoes loadBackupFiles; the cloud buttons come back only if their provider is available.
     */
    public final void finishLoading() {
        restoreButton.setEnabled(true);
        manageBackupsButton.setEnabled(true);
        fileListSpinner.setVisibility(View.VISIBLE);
        restoreModeSpinner.setEnabled(true);
        passwordEdit.setEnabled(true);
        progressSpinner.setVisibility(View.GONE);
        setProgressText("");
        if (!externalRestore) {
            setRadioListenerEnabled(true);
            localDeviceButton.setEnabled(true);
            updateGoogleDriveButton(true);
            updateOneDriveButton(true);
        }
    }

    public final View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Position -1 means nothing is selected, as when the list is empty, and a
            // non-cancelable warning is shown instead.
            if (fileListSpinner.getSelectedItemPosition() != -1) {
                DialogInterface.OnClickListener okListener;
                AlertDialog dialog;
                // The mode position picks the dialog text and the positive handler, and each
                // handler receives this fragment; a position outside 0 to 2 shows no dialog.
                switch (restoreModeSpinner.getSelectedItemPosition()) {
                    case 0:
                        okListener = new DialogClickListener(RestoreFragment.this, 8);
                        dialog = new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.confirm_replace_mode_title)
                                .setMessage(R.string.confirm_replace_existing_entries_query)
                                .setIcon(0)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes, okListener)
                                .setNegativeButton(R.string.cancel, DialogClickHandlerB.CANCEL_HANDLER)
                                .create();
                        dialog.show();
                        break;
                    case 1:
                        okListener = new DialogActionListener(RestoreFragment.this, 8);
                        dialog = new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.confirm_replace_mode_title)
                                .setMessage(R.string.confirm_keep_existing_entries_query)
                                .setIcon(0)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes, okListener)
                                .setNegativeButton(R.string.cancel, DialogClickHandler.KEEP_CANCEL)
                                .create();
                        dialog.show();
                        break;
                    case 2:
                        okListener = new FragmentDeleteListener(RestoreFragment.this, 6);
                        dialog = new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.confirm_replace_mode_title)
                                .setMessage(R.string.confirm_erase_existing_entries_query)
                                .setIcon(0)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes, okListener)
                                .setNegativeButton(R.string.cancel, DialogClickHandlerB.ERASE_CANCEL)
                                .create();
                        dialog.show();
                        break;
                }
            } else {
                AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.restore_cannot_be_made)
                        .setMessage(R.string.no_backups_warn)
                        .setIcon(0)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, DialogClickHandler.NO_BACKUPS_OK)
                        .create();
                dialog.show();
            }
        }
    };

    /**
     * Stages key material on CgApplication.instance, then starts a RestoreTask for the file chosen
     * in the spinner from the selected source.
     */
    public final void restoreBackup(int selectedIndex) {
        setProgressText("");
        String password = passwordEdit.getText().toString();
        CgApplication.instance.extraInfo = "";
        // A blank or whitespace-only password reuses the values already held in cipherSpec.
        if (password.trim().length() == 0) {
            CgApplication.instance.extraInfo = CgApplication.instance.pendingText;
            CgApplication.instance.backgroundExecutor.data = CgApplication.instance.cipherSpec.data;
            CgApplication.instance.backgroundExecutor.thumbnail = CgApplication.instance.cipherSpec.thumbnail;
        } else {
            try {
                CgApplication.instance.extraInfo = password.trim();
                // The key is derived from the password as typed, with the database's
                // hash-iteration count; its encoded bytes go into thumbnail and data is emptied.
                final SecretKey cipherKey = AppUtils.deriveKey(CgApplication.instance.getDatabase().getHashIterations(), password);
                CgApplication.instance.backgroundExecutor.data = new byte[0];
                CgApplication.instance.backgroundExecutor.thumbnail = ((SecretKeySpec) cipherKey).getEncoded();
            } catch (Exception firstShot) {
                return;
            }
        }
        // Cleared only after the key material is staged, so the password does not stay in the
        // field.
        passwordEdit.setText("");
        // The file comes from the current spinner position, not the argument, which only goes to
        // RestoreTask; e.g. position 1 with three entries uses backupFiles.get(1).
        int spinnerSelected = fileListSpinner.getSelectedItemPosition();
        // If backupFiles was emptied by a refresh while the spinner still shows a position,
        // nothing starts.
        if (spinnerSelected != -1 && spinnerSelected < backupFiles.size()) {
            DriveFileInfo selectedFile = backupFiles.get(spinnerSelected);
            // A new restore replaces any previous task, which is marked cancelled first.
            if (currentTask != null) {
                currentTask.cancelled = true;
                currentTask = null;
            }
            // Google gets the Drive client, OneDrive a token, and local neither, plus
            // externalRestore.
            if (isGoogleDriveSelected()) {
                currentTask = new RestoreTask(this, selectedIndex, selectedFile, googleDriveService.client, null, false);
                currentTask.execute();
            } else if (isOneDriveSelected()) {
                if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                    currentTask = new RestoreTask(this, selectedIndex, selectedFile, null, oneDriveService.acquireToken(), false);
                    currentTask.execute();
                }
            } else {
                currentTask = new RestoreTask(this, selectedIndex, selectedFile, null, null, externalRestore);
                currentTask.execute();
            }
        }
    }

    /**
     * Entry point for a confirmed restore: refuses while a task runs, otherwise signs in when the
     * cloud source needs it and then calls restoreBackup.
     */
    public final void startRestore(int mode) {
        // An unfinished task is cancelled and dropped with a message, and this call starts
        // nothing; the next call finds currentTask null and proceeds.
        if (currentTask != null && !currentTask.isFinished()) {
            if (currentTask != null && !currentTask.isFinished()) {
                currentTask.cancelled = true;
                currentTask = null;
                Context context = getContext();
                AppUtils.showMessage(context, R.string.error_task_already_running);
            }
        } else {
            // Saved first so showLoading or onSignedIn can replay restoreBackup(selectedIndex)
            // after sign-in.
            selectedIndex = mode;
            if (isGoogleDriveSelected()) {
                if (googleDriveService.client == null) {
                    pendingGoogleAction = 3;
                    googleDriveService.signIn(getActivity(), this);
                } else {
                    restoreBackup(mode);
                }
            } else if (isOneDriveSelected()) {
                if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                    if (oneDriveService.acquireToken() == null) {
                        if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                            pendingOneDriveAction = 3;
                            oneDriveService.signIn(this);
                        }
                    } else {
                        restoreBackup(mode);
                    }
                }
            } else {
                restoreBackup(mode);
            }
        }
    }

    public final View.OnClickListener manageBackupsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onManageBackupsClicked();
            }
        }
    };

    public final RadioGroup.OnCheckedChangeListener restoreSourceChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A swallowed change neither updates the label nor reloads the list.
            if (ignoreCheckChange) {
                ignoreCheckChange = false;
                return;
            }
            switch (checkedId) {
                case R.id.local_device_btn: {
                    updateSourceLabel();
                    break;
                }
                case R.id.google_drive_btn: {
                    updateSourceLabel();
                    break;
                }
                case R.id.one_drive_btn: {
                    updateSourceLabel();
                    break;
                }
                // Any other id, such as -1 after clearCheck, returns without reloading.
                default:
                    return;
            }
            refreshBackupList();
        }
    };

    public final boolean isGoogleDriveSelected() {
        int checkedId = restoreFromGroup.getCheckedRadioButtonId();
        return checkedId == R.id.google_drive_btn;
    }

    public final boolean isOneDriveSelected() {
        int checkedId = restoreFromGroup.getCheckedRadioButtonId();
        return checkedId == R.id.one_drive_btn;
    }

    /**
     * The listener is off during check(), so the label it would update is set explicitly
     * afterwards.
     * The list that it would reload (a cloud source may have cleared it) is reloaded the same way.
     */
    public final void resetSourceToLocal() {
        setRadioListenerEnabled(false);
        restoreFromGroup.check(R.id.local_device_btn);
        setRadioListenerEnabled(true);
        showLocalSourceLabel();
        refreshBackupList();
    }

    /**
     * false always disables; true enables only when Google Drive is available.
     */
    public final void updateGoogleDriveButton(boolean keepState) {
        if (keepState && GoogleDriveSigner.isAvailable()) {
            googleDriveButton.setEnabled(true);
        } else {
            googleDriveButton.setEnabled(false);
        }
    }

    public final void updateOneDriveButton(boolean keepState) {
        if (keepState && OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
            oneDriveButton.setEnabled(true);
        } else {
            oneDriveButton.setEnabled(false);
        }
    }

    public final void showLocalSourceLabel() {
        selectBackupFileText.setText(getString(R.string.select_local_device_backup));
    }

    public final void updateSourceLabel() {
        if (isGoogleDriveSelected()) {
            selectBackupFileText.setText(getString(R.string.select_google_drive_backup));
        } else if (isOneDriveSelected()) {
            selectBackupFileText.setText(getString(R.string.select_one_drive_backup));
        } else {
            showLocalSourceLabel();
        }
    }

    /**
     * Passing false detaches the listener so a programmatic check() does not trigger a reload.
     */
    public final void setRadioListenerEnabled(boolean keepState) {
        if (keepState) {
            restoreFromGroup.setOnCheckedChangeListener(restoreSourceChangeListener);
        } else {
            restoreFromGroup.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Always shows the readable layout and hides the not-present one.
     */
    public final void showReadableState() {
        sdcardReadableLayout.setVisibility(View.VISIBLE);
        sdcardNotPresentLayout.setVisibility(View.GONE);
    }

    /**
     * Not cancelable, so only the OK button closes it.
     */
    public void showErrorDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setIcon(0)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, DialogClickHandlerB.ERROR_OK)
                .create();
        dialog.show();
    }

    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    public interface RestoreListener {
        void setToolbarTitle(int titleId, boolean withKeystore);
        void bindEditText(EditText password);
        void onManageBackupsClicked();
    }
}
