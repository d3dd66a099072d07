/*
 * Shows a list of backup folders in a RecyclerView and wires each row to per-row click and check
 * listeners. The adapter holds the caller's list by reference, so `getItemCount` and each bind
 * read whatever the list holds at that moment. On each bind, `onBindViewHolder` hands the holder
 * the recycler, the adapter, the whole list, the action listener and the folder at that position.
 * `setParameters` then fills the row's views and installs fresh listeners built around the holder.
 */
package com.zenvaria.codeguard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.backup.ActionClickListener2;
import app.backup.ClickHandler;
import app.backup.DriveFolderInfo;
import app.backup.ToggleChangeListener;
import util.AppUtils;

public class BackupFolderAdapter extends RecyclerView.Adapter<BackupFolderAdapter.FolderViewHolder> {
    /**
     * Assigned directly from the constructor argument, so changes the caller makes to this list
     * appear here once the adapter is notified.
     */
    public final List<DriveFolderInfo> folders;

    public final FolderActionListener listener;
    public final RecyclerView folderRecyclerView;

    public BackupFolderAdapter(List<DriveFolderInfo> folders, FolderActionListener actionListener, RecyclerView folderRecyclerView) {
        this.folders = folders;
		this.listener = actionListener;
		this.folderRecyclerView = folderRecyclerView;
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so its resource id serves as the view type and
        // `onCreateViewHolder` can inflate `viewType` directly.
        return R.layout.fragment_manage_backup_folders_list_item;
    }

    @Override
    public BackupFolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new BackupFolderAdapter.FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BackupFolderAdapter.FolderViewHolder holder, int position) {
        // Holders are recycled across positions, so every bind overwrites all of the holder's
        // references rather than keeping those from an earlier position.
        holder.setParameters(this.folderRecyclerView, this, this.folders, listener, this.folders.get(position), this.folders.size());
    }

	/**
	 * Declares no methods; the adapter only stores the instance and passes it to each holder on
	 * bind.
	 */
	public interface FolderActionListener {
    }


    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView createdDateText;
        public final TextView modifiedDateText;
        public final TextView descriptionText;
        public final Button manageFilesButton;
        public final Button deleteFolderButton;
        public final CheckBox selectedCheckBox;

        /**
         * These references stay null until the first `setParameters` call, and each later bind
         * replaces them.
         */
        public FolderActionListener listener;
		public RecyclerView recyclerView;
		public RecyclerView.Adapter<FolderViewHolder> adapter;
		public List<DriveFolderInfo> folders;
        public DriveFolderInfo currentFolder;

        private FolderViewHolder(View root) {
            super(root);
            this.selectedCheckBox = root.findViewById(R.id.folder_selected);
            this.nameText = root.findViewById(R.id.folder_name);

            this.createdDateText = root.findViewById(R.id.folder_created_date);
            this.modifiedDateText = root.findViewById(R.id.folder_modified_date);
            this.descriptionText = root.findViewById(R.id.folder_description);
            this.manageFilesButton = root.findViewById(R.id.manage_files_btn);
            this.deleteFolderButton = root.findViewById(R.id.delete_folder_btn);
        }

        public void setParameters(RecyclerView recyclerView, RecyclerView.Adapter<FolderViewHolder> adapter, List<DriveFolderInfo> folders, FolderActionListener listener, DriveFolderInfo folder, int nOfFolders) {
            this.recyclerView = recyclerView;
			this.adapter = adapter;
			this.folders = folders;
            this.listener = listener;
            this.currentFolder = folder;

            this.nameText.setText(this.currentFolder.name);
            this.createdDateText.setText(AppUtils.formatDate(this.currentFolder.createdDate));
            this.modifiedDateText.setText(AppUtils.formatDate(this.currentFolder.modifiedDate));
            // A null description is written as empty text so that a recycled row does not keep the
            // previous folder's description.
            if (this.currentFolder.description != null) {
                this.descriptionText.setText(this.currentFolder.description);
            } else {
                this.descriptionText.setText(null);
            }
            this.selectedCheckBox.setChecked(this.currentFolder.selected);

            // New listener objects are created on every bind, each taking this holder and a fixed
            // integer (2, 5 and 1), so they act on whichever folder the holder was last bound to.
            this.manageFilesButton.setOnClickListener(new ActionClickListener2(this, 2));
            this.deleteFolderButton.setOnClickListener(new ClickHandler(this, 5));

            this.selectedCheckBox.setOnCheckedChangeListener(new ToggleChangeListener(this,1));
        }
    }

}
