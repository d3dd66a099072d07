/*
 * Lists the backup folders of Google Drive or OneDrive, chosen once in onCreate from the arg_mode
 * argument, and lets the user pick one, save a description on it, or create one. refreshFolders is
 * the entry point: it empties the shared folders list, then either starts a sign-in or calls
 * loadFolders, whose results arrive through the view models observed in onCreate and end with
 * resetProgress. An action that needs a missing client stores a step number in nextStep (Google)
 * or signInStep (OneDrive) before signing in, and showLoading or onSignedIn runs that step
 * afterwards. The views built in onCreateView must exist before refreshFolders runs, which
 * onCreateOptionsMenu ensures by calling it.
 */
package com.zenvaria.codeguard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.Drive;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequest;
import com.microsoft.identity.client.IAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.backup.AuthCallback;
import app.backup.BackPressHandler;
import app.backup.ContentClearTask;
import app.backup.ContentViewModel;
import app.backup.DataContext;
import app.backup.DataSourceProvider;
import app.backup.DialogClickHandlerB;
import app.backup.DriveFolderInfo;
import app.backup.FileCountTask;
import app.backup.FolderCheckListener;
import app.backup.FileListHolder;
import app.backup.FolderCreateCallback;
import app.backup.FolderInfoCallback;
import app.backup.FolderOperationCallback;
import app.backup.GoogleDriveSigner;
import app.backup.MainThreadTask;
import app.backup.OneDriveAuthManager;
import app.backup.OneDriveBackupManager;
import app.backup.Result;
import app.backup.ResultCallback;
import app.backup.SaveDescriptionTask;
import app.backup.ServiceProvider;
import app.backup.SignInOptions;

import text.MessageFormatter;
import util.AppUtils;

// Manage backup folders
public class SyncHandler extends Fragment implements BackPressHandler, ResultCallback, AuthCallback, BackupFolderAdapter.FolderActionListener {
    public static final String TAG = SyncHandler.class.getSimpleName();

    /**
     * Set in onAttach and nulled in onDetach; every use here checks it for null.
     */
    public ManageFoldersListener listener;

    /**
     * Fixed in onCreate; every switch in this class branches on it.
     */
    public DriveType driveType;

    /**
     * Taken from the host in onAttach. googleService.client stays null until Google sign-in, and
     * each Google path tests it to decide whether to sign in first.
     */
    public GoogleDriveSigner googleService;
    /**
     * acquireToken returning null plays the same role for OneDrive, sending the flow through
     * requestSignIn.
     */
    public OneDriveAuthManager oneDriveService;

    /**
     * Null until onCreateView. The same list is given to the adapter, and the selected flags on
     * its items are what countSelectedFolders and getSelectedFolder read.
     */
    public ArrayList<DriveFolderInfo> folders = null;
    public RecyclerView folderListView;
    public BackupFolderAdapter folderAdapter;
    public Button setFolderButton;
    public EditText folderInfoInput;

    public ProgressBar progressSpinner;
    public TextView progressInfo;

    public TextView noFolderText;

    /**
     * Folder waiting for a post-sign-in step (loadFolderInfo or updateOneDriveFolder); every
     * sign-in error or cancel callback resets it to null.
     */
    public DriveFolderInfo pendingFolder;

    /**
     * Replaced with a new DataContext on each Google operation, built from the client current at
     * that moment.
     */
    public DataContext folderLoader;

    /**
     * folderViewModel carries the ContentViewModel that both load paths report into;
     * oneDriveViewModel is created only in OneDrive mode and stays null otherwise.
     */
    public ContentClearTask folderViewModel;
    public FileListHolder oneDriveViewModel;

    // step to run after Google sign-in, resolved through ErrorCodes
    public int nextStep = 1;
    // step to run after OneDrive sign-in, resolved through ErrorCodes
    public int signInStep = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 for a missing key, so 0 or no arg_mode selects GoogleDrive and any
            // other value, for example 1, selects OneDrive.
            int driveType = getArguments().getInt("arg_mode");
            this.driveType = driveType == 0 ? DriveType.GoogleDrive : DriveType.OneDrive;
        }
        folderViewModel = new ViewModelProvider(this).get(ContentClearTask.class);
        // ViewModelProvider returns the same holder across configuration changes, and the
        // ContentViewModel is created only when the holder lacks one, so a recreated fragment
        // reuses the existing instance, built on the application rather than the activity.
        if (folderViewModel.viewModel == null) {
            folderViewModel.viewModel = new ContentViewModel(CgApplication.instance);
        }
        // With this fragment as lifecycle owner, LiveData drops FolderInfoCallback when the
        // fragment is destroyed.
        folderViewModel.viewModel.observe(this, new FolderInfoCallback(this));

        // Only in OneDrive mode is the FileListHolder loader observed, by FolderOperationCallback.
        if (driveType == DriveType.OneDrive) {
            oneDriveViewModel = new ViewModelProvider(this).get(FileListHolder.class);
            LiveData loader = oneDriveViewModel.getLoader();
            loader.observe(this, new FolderOperationCallback(this));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        if (listener != null) {
            listener.setToolbarTitle(R.string.title_section_manage_backup_folders, true);
        }

        // Each menu creation reloads the list, so invalidating the options menu also starts a
        // fresh load; it runs after onCreateView, whose adapter and progress views refreshFolders
        // needs.
        refreshFolders();
    }

    @Override
    public void onDestroyView() {
        if (googleService != null) {
            googleService.clearCallback(this);
        }
        // The OneDrive callback is removed only under the same support and API 21 guard used by
        // every OneDrive call in this class.
        int condition = Build.VERSION.SDK_INT;
        if (OneDriveAuthManager.isSupported() && condition >= Build.VERSION_CODES.LOLLIPOP && oneDriveService != null) {
            oneDriveService.removeCallback(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ManageFoldersListener, DataSourceProvider and ServiceProvider,
        // checked in that order; the first missing one throws a RuntimeException.
        if (context instanceof ManageFoldersListener) {
            listener = (ManageFoldersListener)context;

            if (context instanceof DataSourceProvider) {
                googleService = ((DataSourceProvider) context).getDataSource();
            } else {
                throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(), " must implement CgGoogleService"));
            }
            if (context instanceof ServiceProvider) {
                oneDriveService = ((ServiceProvider) context).getService();
            } else {
                throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(), " must implement CgOneDriveService"));
            }

        } else {
            throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(),
                    " must implement OnFragmentInteractionListener"));
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_manage_backup_folders, container, false);

        int res;
        if (driveType == DriveType.OneDrive) {
            res = R.string.select_one_drive_backup_folder;
        } else {
            res = R.string.select_google_drive_backup_folder;
        }
        TextView titleTxt = view.findViewById(R.id.select_folder_txt);
        titleTxt.setText(res);


        // A fresh list per view; refreshFolders clears this same list before notifying the
        // adapter.
        folders = new ArrayList<>();
        folderListView = view.findViewById(R.id.folder_list_view);
        folderAdapter = new BackupFolderAdapter(folders, this, folderListView);

        LinearLayoutManager viewManager = new LinearLayoutManager(view.getContext());
        folderListView.setLayoutManager(viewManager);
        folderListView.setAdapter(folderAdapter);

        setFolderButton = view.findViewById(R.id.set_folder_info_btn);
        folderInfoInput = view.findViewById(R.id.folder_info);
        setFolderButton.setOnClickListener(setFolderClick);

        Button createFolderButton = view.findViewById(R.id.create_folder_btn);
        // The create button is hidden in both modes.
        createFolderButton.setVisibility(View.GONE);

        if (listener != null) {
            // The host receives the description field; skipped when detached.
            listener.bindEditText(folderInfoInput);
        }

        progressSpinner = view.findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);

        progressInfo = view.findViewById(R.id.progress_info);
        // Progress starts hidden until loadFolders shows it.
        setProgressText("");

        noFolderText = view.findViewById(R.id.no_folder_found_txt);
        noFolderText.setVisibility(View.GONE);

        return view;

    }

    /**
     * Saves the description of the single selected folder; with zero or several selected it
     * returns at once. When the Google client is missing, nextStep 4 makes showLoading (4 - 1 = 3)
     * call updateFolderInfo after sign-in.
     */
    public View.OnClickListener setFolderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (driveType) {
                case GoogleDrive:
                    // check and verify Google Drive
                    int count = countSelectedFolders();
                    if (count != 1) {
                        return;
                    }

                    if (googleService.client == null) {
                        nextStep = 4;
                        googleService.signIn(getActivity(), SyncHandler.this);
                    } else { // already signed in, update the folder info
                        updateFolderInfo();
                    }
                    break;
                case OneDrive:
                    count = countSelectedFolders();
                    if (count != 1) {
                        return;
                    }
                    // On unsupported OneDrive or below API 21 the click does nothing. A null token
                    // starts sign-in with step 4, which onSignedIn maps to case 3 and
                    // updateFolderInfo.
                    if (!OneDriveAuthManager.isSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        return;
                    }
                    IGraphServiceClient one = oneDriveService.acquireToken();
                    if (one == null) {
                        requestSignIn(4);
                    } else {
                        updateFolderInfo();
                    }
                    break;
            }
        }
    };


    /**
     * Shows progress and disables the list and the Set button until resetProgress runs. Results
     * come back through the view model, which onCreate observes.
     */
    public final void loadFolders() {
        String progressMsg = getString(R.string.retrieving_folders_progress_msg);
        progressSpinner.setVisibility(View.VISIBLE);
        setProgressText(progressMsg);

        folderListView.setEnabled(false);
        setFolderButton.setEnabled(false);

        // Both modes use the same LoadTask and ContentViewModel and differ only in the client
        // passed: a Drive client or a Graph client. In Google mode refreshFolders calls this only
        // after seeing a non-null client.
        switch (driveType) {
            case GoogleDrive:
                Drive drive = googleService.client;
                ContentViewModel folderList = folderViewModel.viewModel;
                new ContentViewModel.LoadTask(folderList.application, drive, folderList).execute();
                break;
            case OneDrive:
                if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    IGraphServiceClient one = oneDriveService.acquireToken();
                    folderList = folderViewModel.viewModel;
                    new ContentViewModel.LoadTask(folderList.application, one, folderList).execute();
                }
                break;
        }
    }

    /**
     * Writes the text of folderInfoInput as the description of the selected folder and reports by
     * toast. The selection is re-checked because this also runs as a post-sign-in step, not only
     * from the Set button.
     */
    public final void updateFolderInfo() {
        switch (driveType) {
            case GoogleDrive:
                int count = countSelectedFolders();
                if (count != 1) {
                    return;
                }
                DriveFolderInfo info = getSelectedFolder();
                if (info != null) {
                    folderLoader = new DataContext(getContext(), googleService.client);
                    String folderName = info.folderId;
                    // Google identifies the folder by folderId; the OneDrive branch uses itemId
                    // instead.
                    String moreInfo = MessageFormatter.textOf(folderInfoInput);

                    // TaskCompletionSource connects the background save to the success and failure callbacks
                    // attached below.
                    TaskCompletionSource resultCallback = new TaskCompletionSource<>();
                    // A new single-thread executor per call runs the save off the main thread;
                    // FolderCreateCallback handles success and FolderInfoCallback handles failure.
                    Executors.newSingleThreadExecutor().execute(
                            new SaveDescriptionTask(folderLoader, folderName, moreInfo, resultCallback));
                    Task task = resultCallback.getTask();
                    task.addOnSuccessListener(new FolderCreateCallback(this));
                    task.addOnFailureListener(new FolderInfoCallback(this));
                }
                break;
            case OneDrive:
                count = countSelectedFolders();
                if (count != 1) {
                    return;
                }
                info = getSelectedFolder();

                if (info == null) {
                    return;
                }

                if (!OneDriveAuthManager.isSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                IGraphServiceClient one = oneDriveService.acquireToken();
                AccountHolder accountHolder = new AccountHolder(one);
                Activity activity = getActivity();
                String itemId = info.itemId;
                String description = MessageFormatter.textOf(folderInfoInput);
                // Success shows a message and reloads the list. The error object is cast to
                // Result, so the callback must deliver a Result, whose message is appended after a
                // colon.
                AccountHolder.ResultListener deleteFolderResponse = new AccountHolder.ResultListener() {
                    @Override
                    public void onSuccess(Object response) {
                        AppUtils.showMessage(getContext(), R.string.folder_info_changed_ok);
                        refreshFolders();
                    }

                    @Override
                    public void onError(Object error) {
                        Result responseData = (Result) error;
                        String msg = getString(R.string.folder_info_changed_error);
                        msg = msg + ": " + responseData.getErrorMessage();
                        AppUtils.showToast(getContext(), msg);
                    }
                };
                // The PATCH body has only the description set.
                DriveItem requestParams = new DriveItem();
                requestParams.description = description;
                // UiThreadCallback routes the outcome to the listener through the activity.
                UiThreadCallback resultHandler = new UiThreadCallback(accountHolder, activity, deleteFolderResponse);
                // Exceptions thrown while building or sending the request are wrapped in
                // ClientException and passed to resultHandler.failure, the same handler that
                // receives the asynchronous outcome, so the user gets the error toast either way.
                try {
                    one.me().drive().items(itemId).buildRequest()
                            .patch(requestParams, resultHandler);
                } catch (Exception e) {
                    resultHandler.failure(new ClientException(e.getMessage(), e));
                }
                break;
        }
    }

    /**
     * Creates the backup folder. On Google Drive this runs through MainThreadTask in the background. On
     * OneDrive it is created as a child of the drive root, using parameters from
     * OneDriveBackupManager.newAppFolder, and a success reloads the list.
     */
    public final void createBackupFolder() {
        switch (driveType) {
            case GoogleDrive:
                folderLoader = new DataContext(getContext(), googleService.client);
                // MainThreadTask gets the code 1; success goes to FolderOperationCallback and
                // failure to FolderCreateCallback.
                TaskCompletionSource resultCallback = new TaskCompletionSource<>();
                Executors.newSingleThreadExecutor().execute(new MainThreadTask(folderLoader, resultCallback, 1));
                Task task = resultCallback.getTask();
                task.addOnSuccessListener(new FolderOperationCallback(this));
                task.addOnFailureListener(new FolderCreateCallback(this));
                break;
            case OneDrive:
                if (!OneDriveAuthManager.isSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                IGraphServiceClient one = oneDriveService.acquireToken();
                AccountHolder accountHolder = new AccountHolder(one);
                FragmentActivity activity = getActivity();

                AccountHolder.ResultListener createFolderResponse = new AccountHolder.ResultListener() {
                    @Override
                    public void onSuccess(Object response) {
                        String msg = getString(R.string.folder_created);
                        AppUtils.showToast(getContext(), msg);
                        refreshFolders();
                    }

                    @Override
                    public void onError(Object error) {
                        // As with the description update, the error must be a Result; its message
                        // follows a blank line.
                        Result responseData = (Result) error;
                        String msg = getString(R.string.folder_could_not_be_created);
                        msg = msg + "\n\n" + responseData.getErrorMessage();
                        AppUtils.showToast(getContext(), msg);
                    }
                };
                IDriveItemCollectionRequest request = one.me().drive().root().children()
                        .buildRequest();
                DriveItem requestParams = OneDriveBackupManager.newAppFolder(activity);
                UiThreadCallback responseHandler = new UiThreadCallback(accountHolder, activity, createFolderResponse);
                // The children request is sent together with the create parameters.
                request.post(requestParams, responseHandler);
                break;
        }
    }

    /**
     * Empties the list and shows it empty before loading. Google without a client stores nextStep
     * 2, so after sign-in showLoading (2 - 1 = 1) calls refreshFolders again, which now finds a
     * client and loads.
     */
    public final void refreshFolders() {
        if (folders != null) {
            folders.clear();
        }
        folderAdapter.notifyDataSetChanged();
        switch (driveType) {
            case GoogleDrive:
                if (googleService.client == null) {
                    nextStep = 2;
                    googleService.signIn(getActivity(), this);
                } else {
                    loadFolders();
                }
                break;
            case OneDrive:
                // Below API 21 the list stays empty. A null token requests sign-in with step 2,
                // which onSignedIn maps to case 1 and another refresh.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                IGraphServiceClient one = oneDriveService.acquireToken();
                if (one == null) {
                    requestSignIn(2);
                } else {
                    loadFolders();
                }
                break;
        }
    }

    /**
     * Undoes the progress state set by loadFolders. The Set button is re-enabled only for exactly
     * one selected folder; with none or two selected it stays disabled from loadFolders.
     */
    public final void resetProgress() {
        progressSpinner.setVisibility(View.GONE);
        setProgressText("");

        folderListView.setEnabled(true);

        if (countSelectedFolders() == 1) { // single folder selected
            setFolderButton.setEnabled(true);
        }
    }

    /**
     * Returns 0 for a null or empty list; otherwise the number of items whose selected flag is
     * set.
     */
    public final int countSelectedFolders() {
        int count = 0;
        if (folders != null && folders.size() > 0) {
            for (DriveFolderInfo folderInfo : folders) {
                if (folderInfo.selected) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns a folder only when exactly one is selected; with 0 or 2 or more it returns null, so
     * two selected items give null even though the loop would find the first.
     */
    public final DriveFolderInfo getSelectedFolder() {
        int count = countSelectedFolders();
        if (folders != null && folders.size() > 0 && count == 1) {
            for (DriveFolderInfo folderInfo : folders) {
                if (folderInfo.selected) {
                    return folderInfo;
                }
            }
        }
        return null;
    }

    /**
     * An empty message hides the text view; progressMsg must be non-null because isEmpty is called
     * on it.
     */
    public final void setProgressText(String progressMsg) {
        if (progressMsg.isEmpty()) {
            progressInfo.setVisibility(View.GONE);
            progressInfo.setText("");
        } else {
            progressInfo.setVisibility(View.VISIBLE);
            progressInfo.setText(progressMsg);
        }
    }

    /**
     * Not cancelable, so only the OK button dismisses it.
     */
    public void showAlert(String title, String message) {
        FragmentActivity fragmentActivity = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(0);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, DialogClickHandlerB.OK_HANDLER);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the OneDrive step in signInStep, not in the Google nextStep field the parameter
     * shares a name with, then starts sign-in; when OneDrive is unsupported or below API 21
     * neither happens.
     */
    public final void requestSignIn(int nextStep) {
        if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            signInStep = nextStep;
            oneDriveService.signIn(this);
        }
    }

    /**
     * Runs the step saved in nextStep after Google sign-in. The case labels are one less than the
     * raw numbers assigned before sign-in.
     */
    @Override
    public void showLoading() { // google drive signed in
        // The initial value 1 gives case 0 and does nothing. Step 2 refreshes, 4 updates the
        // description, 5 counts the files of pendingFolder, and 6 creates the backup folder.
        switch (nextStep - 1) {
            case 1:
                refreshFolders();
                break;
            case 3:
                updateFolderInfo();
                break;
            case 4:
                // pendingFolder must be set before a step-5 sign-in, since loadFolderInfo reads
                // its folderId.
                loadFolderInfo(pendingFolder);
                break;
            case 5:
                createBackupFolder();
                break;
            default:

        }
    }

    @Override
    public void showError(String msg) {
        String err = getString(R.string.error_accessing_google_drive);
        err = err + "\n\n" + msg;
        AppUtils.showToast(getContext(), err);
        // Cleared so a later sign-in step does not act on a stale folder.
        pendingFolder = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Uses the same step mapping as showLoading, except that step 5 passes pendingFolder to
     * updateOneDriveFolder instead of counting files. Neither step field is reset after running,
     * so each keeps its value until the next assignment.
     */
    @Override
    public void onSignedIn(IAccount account) {
        // signed in successfully
        switch (signInStep - 1) {
            case 1:
                refreshFolders();
                break;
            case 3:
                updateFolderInfo();
                break;
            case 4:
                updateOneDriveFolder(pendingFolder);
                break;
            case 5:
                createBackupFolder();
                break;
        }
    }

    @Override
    public void onError(String msg) {
        // OneDrive failure: fixed error text plus the message, and pendingFolder cleared like in
        // the Google path.
        String err = getString(R.string.error_accessing_one_drive);
        err = err + "\n\n" + msg;
        AppUtils.showToast(getContext(), err);
        pendingFolder = null;
    }

    @Override
    public void onCancel() {
        // A cancelled OneDrive sign-in also drops pendingFolder.
        String err = getString(R.string.one_drive_sign_in_cancelled);
        AppUtils.showToast(getContext(), err);
        pendingFolder = null;
    }

    @Override
    public void hideLoading() {
        // Shows the Google sign-in cancelled toast and clears pendingFolder like the other failure
        // callbacks.
        String err = getString(R.string.sign_in_to_google_drive_cancelled);
        AppUtils.showToast(getContext(), err);
        pendingFolder = null;
    }

    /**
     * Hands the token and the folder's itemId to oneDriveViewModel, which exists only in OneDrive
     * mode; returns silently when OneDrive is unsupported or below API 21.
     */
    public final void updateOneDriveFolder(DriveFolderInfo folderInfo) {
        if (!OneDriveAuthManager.isSupported() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        IGraphServiceClient one = oneDriveService.acquireToken();
        oneDriveViewModel.addFromFolder(one, folderInfo.itemId);
    }

    /**
     * Counts the files in the folder in the background. The result goes to FolderCheckListener
     * together with the folder.
     */
    public final void loadFolderInfo(DriveFolderInfo folderInfo) {
        // Needs a signed-in Google client because DataContext is built from googleService.client;
        // a failure goes to FolderOperationCallback.
        folderLoader = new DataContext(getContext(), googleService.client);
        String folderName = folderInfo.folderId;
        TaskCompletionSource resultCallback = new TaskCompletionSource<>();
        Executors.newSingleThreadExecutor().execute(new FileCountTask(folderLoader, folderName, resultCallback));
        Task task = resultCallback.getTask();
        task.addOnSuccessListener(new FolderCheckListener(this, folderInfo));
        task.addOnFailureListener(new FolderOperationCallback(this));
    }

    /**
     * Services the host provides: the toolbar title, access to the description field, and a folder
     * dialog built from SignInOptions.
     */
    public interface ManageFoldersListener {
        void setToolbarTitle(int title, boolean showNavigation);

        void bindEditText(EditText folderInfo);

        void showFolderDialog(SignInOptions options, String msgText, String title);
    }

    /**
     * arg_mode 0 maps to GoogleDrive and any other value to OneDrive.
     */
    public enum DriveType {
        GoogleDrive,
        OneDrive
    }
}
