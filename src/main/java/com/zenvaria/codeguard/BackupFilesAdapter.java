/*
 * Displays a list of DriveFileInfo entries in a RecyclerView, one row per entry, showing a name, a
 * modified date, a selection checkbox and a divider. All rows use a single layout, and its
 * resource id serves as the view type that onCreateViewHolder inflates directly. Each holder gets
 * a checkbox listener when it is created, and each bind attaches a row click listener that wraps
 * both the adapter and the holder.
 */
package com.zenvaria.codeguard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.backup.DriveFileInfo;
import app.backup.ManageBackupClickListener;
import app.backup.ToggleChangeListener;

public class BackupFilesAdapter extends RecyclerView.Adapter {
    /**
     * The list is kept by reference and not copied, so the caller's later changes appear once the
     * adapter is notified.
     */
    public final List<DriveFileInfo> items;
    /**
     * Passed straight to setVisibility on every bind, so it must hold a View visibility constant
     * such as View.VISIBLE or View.GONE; a change shows only on rows bound afterwards.
     */
    public int mode;
    public final BackupFileListener listener;

    public interface BackupFileListener{
    }

    public BackupFilesAdapter(List<DriveFileInfo> items, int mode, BackupFileListener listener) {
        this.items = items;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id lets onCreateViewHolder inflate viewType directly.
        return R.layout.fragment_manage_backup_files_list_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FileViewHolder(rootView, mode);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        DriveFileInfo item = items.get(position);
        // Only the last row hides its divider: with three items, positions 0 and 1 show it and
        // position 2 does not.
        boolean showDivider = position < items.size() -1;
        int mode = this.mode;
        // Holders are recycled, so the item reference is replaced on every bind.
        viewHolder.item = item;

        viewHolder.nameView.setText(item.name);
        viewHolder.modifiedDateView.setText(viewHolder.item.modifiedDateTime);
        viewHolder.selectedCheckBox.setChecked(viewHolder.item.selected);
        viewHolder.selectedCheckBox.setVisibility(mode);
        viewHolder.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        viewHolder.rootView.setOnClickListener(new ManageBackupClickListener(this, viewHolder));
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public DriveFileInfo item;
        public final View rootView;

        public final View divider;
        public final CheckBox selectedCheckBox;
        public final TextView modifiedDateView;
        public final TextView nameView;

        public FileViewHolder(View view, int mode) {
            super(view);
            rootView = view;
            divider = rootView.findViewById(R.id.job_divider);
            selectedCheckBox = rootView.findViewById(R.id.file_selected);
            modifiedDateView = rootView.findViewById(R.id.file_modified_date_time);
            nameView = rootView.findViewById(R.id.file_name);
            // Attached once per holder; the listener receives the holder itself, whose item field
            // changes on each bind.
            selectedCheckBox.setOnCheckedChangeListener(new ToggleChangeListener(this, 0));
        }
    }
}
