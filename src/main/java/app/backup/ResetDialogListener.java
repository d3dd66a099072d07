package app.backup;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import com.zenvaria.codeguard.ManageBackupFilesFragment;
import com.zenvaria.codeguard.PrintJobItemsFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;

import java.util.ArrayList;

/**
 * One listener class for several screens; the kind picks the target type and what is done:
 * 0 = ManageBackupFilesFragment: show the loaded backup files,
 * 2 = SettingsFragment: the "reset settings" entry asks for confirmation,
 * 3 = PrintJobItemsFragment: print the loaded PIN codes, or keep them and load the accounts.
 */
public final class ResetDialogListener implements Observer<Object>, Preference.OnPreferenceClickListener {
    public final Object target;
    public final int kind;

    public ResetDialogListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onChanged(Object value) {
        // Kind 0 is the backup file list. Any other kind reaching onChanged is treated as the
        // print screen.
        if (this.kind == 0) {
            ManageBackupFilesFragment fragment = (ManageBackupFilesFragment) this.target;
            Result<FilterResult> result = (Result<FilterResult>) value;
            // A result without a value is an error; the progress views are hidden in every case.
            if (result != null) {
                if (result.value == null) {
                    fragment.showErrorDialog(fragment.getString(R.string.general_error_title), result.getErrorMessage());
                } else if (fragment.backupFiles != null) {
                    // The adapter holds this list, so it is refilled in place.
                    fragment.backupFiles.clear();
                    fragment.backupFiles.addAll(result.value.items);
                    fragment.folderAdapter.notifyDataSetChanged();
                }
            }
            fragment.hideProgress();
        } else {
            PrintJobItemsFragment fragment = (PrintJobItemsFragment) this.target;
            Result<ArrayList<BackupState>> result = (Result<ArrayList<BackupState>>) value;
            // Mode 3 prints only the PIN codes and moves the screen to mode 1. Modes other than 3
            // and 5 leave the result unused.
            if (fragment.mode == 3) {
                fragment.mode = 1;
                // No account list is passed, so only the PIN codes are printed.
                fragment.printItems(result, null);
            } else if (fragment.mode == 5) {
                // All items: the accounts observer prints both lists once the accounts are loaded.
                fragment.pinCodeResult = result;
                fragment.loginAccountsViewModel.getOrCreateCache(true, true);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Reached for kind 2, so target must be a SettingsFragment or the cast throws.
        SettingsFragment fragment = (SettingsFragment) this.target;
        new AlertDialog.Builder(fragment.requireActivity())
                .setTitle(R.string.confirm_reset_settings_title)
                .setMessage(R.string.confirm_reset_settings_query)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogClickListener(fragment, 7))
                .setNegativeButton(R.string.cancel, DialogClickHandler.INSTANCE)
                .show();
        // Returning true marks the click as handled.
        return true;
    }
}
