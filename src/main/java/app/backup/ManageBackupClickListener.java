/*
 * Opens a dialog for managing one backup file when its row is clicked, provided the adapter has a
 * listener. The clicked file is stored as the fragment's currentFile before the dialog is built.
 * The title is picked from where the file lives, and the dialog shows the file's name and modified
 * date with Delete and Cancel buttons.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvaria.codeguard.BackupFilesAdapter;
import com.zenvaria.codeguard.ManageBackupFilesFragment;
import com.zenvaria.codeguard.R;

public final class ManageBackupClickListener implements View.OnClickListener {
    public final BackupFilesAdapter fragment;
    public final BackupFilesAdapter.FileViewHolder item;

    public ManageBackupClickListener(BackupFilesAdapter adapter, BackupFilesAdapter.FileViewHolder holder) {
        this.fragment = adapter;
        this.item = holder;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        BackupFilesAdapter adapter = this.fragment;
        BackupFilesAdapter.FileViewHolder holder = this.item;
        BackupFilesAdapter.BackupFileListener aVar = adapter.listener;
        if (aVar != null) {
            DriveFileInfo disPos = holder.item;
            ManageBackupFilesFragment h = (ManageBackupFilesFragment) aVar;
            // The file is recorded on the fragment before the dialog opens; the Delete button's
            // listener is given the fragment, not the file.
            h.currentFile = disPos;
            String iPit;
            // A Google Drive id takes precedence, so a file carrying both ids gets the Google
            // Drive title. A file with neither id gets the local device title.
            if (disPos.driveFileId != null) {
                iPit = h.getString(R.string.manage_google_drive_backup_file_dialog_title);
            } else if (disPos.remoteItemId != null) {
                iPit = h.getString(R.string.manage_microsoft_onedrive_backup_file_dialog_title);
            } else {
                iPit = h.getString(R.string.manage_local_device_backup_file_dialog_title);
            }
            // Inflated without a parent view; the dialog attaches it through setView.
            View view2 = h.requireActivity().getLayoutInflater().inflate(R.layout.dialog_manage_backup_file, null);
            ((TextView) view2.findViewById(R.id.file_name)).setText(disPos.name);
            ((TextView) view2.findViewById(R.id.file_modified_date_time)).setText(disPos.modifiedDateTime);
            androidx.fragment.app.FragmentActivity activity = h.requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            Context themedContext = builder.getContext();
            builder.setTitle(iPit);
            builder.setView(view2);
            builder.setIcon(0);
            builder.setCancelable(true);
            DialogActionListener deleteBackupDialogListener = new DialogActionListener(h, 4);
            builder.setPositiveButton(themedContext.getText(R.string.delete), deleteBackupDialogListener);
            DialogClickHandler dialogClickHandler = DialogClickHandler.INSTANCE;
            builder.setNegativeButton(themedContext.getText(R.string.cancel), dialogClickHandler);
            AlertDialog dialog = builder.create();
            // Clearing both listeners means cancelling or dismissing the dialog triggers no extra
            // handling, and setCancelable(true) lets the back key close it.
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.show();
        }
    }
}
