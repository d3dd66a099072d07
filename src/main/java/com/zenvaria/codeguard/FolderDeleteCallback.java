/*
 * Reports how a folder deletion ended: onSuccess shows a confirmation toast and reloads the owning
 * SyncHandler's list through refreshFolders, while onError only shows a failure toast and leaves
 * the list as it is.
 */
package com.zenvaria.codeguard;

import com.google.android.gms.tasks.OnSuccessListener;

import util.AppUtils;

public class FolderDeleteCallback implements AccountHolder.ResultListener, OnSuccessListener<Object> {
    public final SyncHandler fragment;

    public FolderDeleteCallback(SyncHandler driveFilesFragment) {
        this.fragment = driveFilesFragment;
    }


    @Override
    public void onSuccess(Object response) {
        String msg = fragment.getString(R.string.folder_successfully_deleted);
        AppUtils.showToast(fragment.getContext(), msg);
        fragment.refreshFolders();
    }

    @Override
    public void onError(Object error) {
        String msg = fragment.getString(R.string.folder_could_not_be_deleted);
        AppUtils.showToast(fragment.getContext(), msg);
    }
}
