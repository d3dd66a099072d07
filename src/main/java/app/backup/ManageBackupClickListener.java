package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import com.zenvaria.codeguard.BackupFileListAdapter;
import com.zenvaria.codeguard.ManageBackupFilesFragment;
import com.zenvaria.codeguard.R;

public final class ManageBackupClickListener implements View.OnClickListener {
    public final BackupFileListAdapter fragment;
    public final BackupFileListAdapter.BackupFileViewHolder item;

    public ManageBackupClickListener(BackupFileListAdapter adapter, BackupFileListAdapter.BackupFileViewHolder holder) {
        this.fragment = adapter;
        this.item = holder;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        BackupFileListAdapter adapter = this.fragment;
        BackupFileListAdapter.BackupFileViewHolder holder = this.item;
        // Nothing happens unless a listener is set; the listener must be the manage-backup
        // fragment.
        BackupFileListAdapter.BackupFileListener aVar = adapter.listener;
        if (aVar != null) {
            DriveFileInfo disPos = holder.file;
            ManageBackupFilesFragment h = (ManageBackupFilesFragment) aVar;
            // The clicked file is stored first so later dialog actions act on it.
            h.selectedFile = disPos;
            String iPit;
            // The dialog title names the file's source: Google Drive, then OneDrive, otherwise the
            // local device.
            if (disPos.googleDriveFile != null) {
                iPit = h.getString(R.string.manage_google_drive_backup_file_dialog_title);
            } else if (disPos.oneDriveFile != null) {
                iPit = h.getString(R.string.manage_microsoft_onedrive_backup_file_dialog_title);
            } else {
                iPit = h.getString(R.string.manage_local_device_backup_file_dialog_title);
            }
            View view2 = h.requireActivity().getLayoutInflater().inflate(R.layout.dialog_manage_backup_file, null);
            ((TextView) view2.findViewById(R.id.file_name)).setText(disPos.fileName);
            ((TextView) view2.findViewById(R.id.file_modified_date_time)).setText(disPos.modifiedDateTime);
            androidx.fragment.app.m_2 requireActivity = h.requireActivity();
            // The dialog theme is resolved from the activity and used both for the themed context
            // and the dialog itself.
            int iA = androidx.appcompat.app.c_2.c(requireActivity, 0);
            Context contextAppcompat_Light_Dialog_Alert = new ContextThemeWrapper(requireActivity, androidx.appcompat.app.c_2.c(requireActivity, iA));
            AlertController.b_2 bVar = new AlertController.b_2(contextAppcompat_Light_Dialog_Alert);
            bVar.e = iPit;
            bVar.r = view2;
            bVar.q = 0;
            bVar.c = 0;
            // Cancelable, so touching outside closes the dialog as well.
            bVar.l = true;
            // Delete acts on this file; Cancel uses the shared handler.
            DeleteBackupDialogListener deleteBackupDialogListener = new DeleteBackupDialogListener(h, disPos);
            bVar.h = contextAppcompat_Light_Dialog_Alert.getText(R.string.delete);
            bVar.i = deleteBackupDialogListener;
            DialogClickHandler dialogClickHandler = DialogClickHandler.INSTANCE;
            bVar.j = contextAppcompat_Light_Dialog_Alert.getText(R.string.cancel);
            bVar.k = dialogClickHandler;
            androidx.appcompat.app.c_2 dialog = new androidx.appcompat.app.c_2(contextAppcompat_Light_Dialog_Alert, iA);
            bVar.a(dialog.e);
            dialog.setCancelable(bVar.l);
            if (bVar.l) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            DialogInterface.OnKeyListener onKeyListener = bVar.m;
            if (onKeyListener != null) {
                dialog.setOnKeyListener(onKeyListener);
            }
            dialog.show();
        }
    }
}
