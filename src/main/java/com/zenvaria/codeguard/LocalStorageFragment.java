/*
 * Local storage screen that reports whether the backup folder from AppUtils.getBackupDirectory
 * exists and lets the user act on it. The host activity must implement LocalStorageListener. The
 * listener is captured in onAttach, used to set the toolbar title, and dropped in onDetach.
 * onCreateView wires the two buttons and then calls refresh, which sets the info text and enables
 * the delete button only while the folder is present.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.backup.BackPressHandler;
import app.backup.ClickHandler;
import app.backup.ClickRouter;
import app.backup.SignInOptions;
import util.AppUtils;

/**
 * Local storage screen: shows where local backups are kept and whether the folder is there, opens
 * the local backup files and deletes the folder when it is empty.
 */
public class LocalStorageFragment extends Fragment implements BackPressHandler {
    public static final String TAG = LocalStorageFragment.class.getSimpleName();

    public LocalStorageListener listener;

    public TextView folderInfoText;
    public Button deleteFolderButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host without the listener fails at once with a RuntimeException, instead
        // of later when the toolbar title is set.
        if (context instanceof LocalStorageListener) {
            listener = (LocalStorageListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LocalStorageListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_local_storage, container, false);

        folderInfoText = view.findViewById(R.id.local_storage_info_txt);
        view.findViewById(R.id.manage_local_backups_btn).setOnClickListener(new ClickHandler(this, 6));
        deleteFolderButton = view.findViewById(R.id.delete_local_folder_btn);
        deleteFolderButton.setOnClickListener(new ClickRouter(this, 2));

        // refresh reads both folderInfoText and deleteFolderButton, so it must run after they are
        // assigned above.
        refresh();
        return view;
    }

    /**
     * Shows the backup folder and whether it exists; only an existing folder can be deleted.
     */
    public final void refresh() {
        File folder = AppUtils.getBackupDirectory();
        // isDirectory is false when nothing exists at the path and also when a plain file has that
        // name; either case shows the missing text and disables deletion.
        boolean exists = folder.isDirectory();
        folderInfoText.setText(getString(exists ? R.string.local_storage_folder_exists_info
                : R.string.local_storage_folder_missing_info, folder.getPath()));
        deleteFolderButton.setEnabled(exists);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops any items already in the menu, so this screen shows none.
        menu.clear();

        // listener is null after onDetach, so the title is only set while attached.
        if (listener != null) {
            listener.setToolbarTitle(R.string.title_section_manage_local_storage, true);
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

    public interface LocalStorageListener {
        void setToolbarTitle(int resId, boolean displayBackButton);

        void showFolderDialog(SignInOptions options, String googleFolderId, String oneDriveFolderId);
    }
}
