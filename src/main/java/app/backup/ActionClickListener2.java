/*
 * Dispatches view clicks to one of four screens, chosen by the action code given at construction
 * together with a target object that each branch casts to the matching screen type. Action 0
 * submits the login password, action 1 handles the main screen's navigation button, action 2 opens
 * a folder dialog for a backup folder row, and any other value asks the account screen's user to
 * confirm sign-out. The target must match the action, because each branch casts it without a check
 * and a mismatch throws ClassCastException on click.
 */
package app.backup;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvaria.codeguard.AccountActivity;
import com.zenvaria.codeguard.BackupFolderAdapter;
import com.zenvaria.codeguard.CgLoginActivity;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;
import com.zenvaria.codeguard.SyncHandler;

import util.AppUtils;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value above 2 falls through to the sign-out prompt.
     */
    public final int action;
    /**
     * Screen or view holder the branch acts on; its runtime type must fit the action code.
     */
    public final Object target;

    public ActionClickListener2(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                CgLoginActivity loginActivity = (CgLoginActivity) target;

                String password = loginActivity.passwordField.getText().toString().trim();
                // On success the login time is recorded before the main screen opens; on failure
                // focus returns to the password field so the user can retype.
                if (loginActivity.submitPassword(password)) {
                    SettingsFragment
                            .setLastPasswordLoginDate(AppUtils.now());

                    loginActivity.openMainActivity(false);
                } else {
                    loginActivity.passwordField.requestFocus();
                }
                return;
            case 1:
                CgMainActivity mainActivity = (CgMainActivity) target;
                // While the drawer is locked the button acts as Back: the search view is
                // collapsed, and a back press is sent only when a top fragment exists. Otherwise
                // the button opens the start drawer if it is closed.
                if (mainActivity.drawerLocked) {
                    mainActivity.collapseSearchView();
                    if (mainActivity.getTopFragment() != null) {
                        mainActivity.onBackPressed();
                    }
                } else {
                    DrawerLayout drawerLayout =  mainActivity.findViewById(R.id.drawer_layout);
                    if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
                return;
            case 2:
                BackupFolderAdapter.FolderViewHolder bh = (BackupFolderAdapter.FolderViewHolder) target;
                // Nothing happens unless the row has a listener, which is cast to SyncHandler, and
                // that handler has its own listener.
                if (bh.listener != null) {
                    DriveFolderInfo info = bh.currentFolder;
                    SyncHandler handler =  (SyncHandler) bh.listener;
                    if (handler.listener != null) {
                        SignInOptions option = null;
                        // The drive type's ordinal picks the sign-in options: ordinal 0 passes
                        // true as the second flag, ordinal 1 as the third, and any other ordinal
                        // leaves option null, so no dialog is shown.
                        int ordinal = handler.driveType.ordinal();
                        if (ordinal == 0) {
                            option = new SignInOptions(false, true, false);
                        } else if (ordinal == 1) {
                            option = new SignInOptions(false, false, true);
                        }
                        if (option != null) {
                            handler.listener.showFolderDialog(option, info.folderId, info.itemId);
                        }
                    }
                }
                return;
            default:
                AccountActivity accountActivity = (AccountActivity) target;
                String userEmail = accountActivity.accountText.getText().toString();
                String emailLine = "";
                if (!userEmail.isEmpty()) {
                    emailLine = "\n\n(" + userEmail + ")";
                }

                AlertDialog.Builder logoutBuilder =
                        new AlertDialog.Builder(accountActivity.requireActivity());
                logoutBuilder.setTitle(R.string.confirm_sign_out_title);
                logoutBuilder.setMessage(
                        accountActivity.getString(R.string.confirm_sign_out_one_drive_query, emailLine));
                // Confirming hands off to DialogClickListener with action 5; cancelling uses the
                // shared LIST_NOTICE listener.
                logoutBuilder.setPositiveButton(R.string.sign_out,
                        new DialogClickListener(accountActivity, 5));
                logoutBuilder.setNegativeButton(R.string.cancel, DialogButtonListener.LIST_NOTICE);
                logoutBuilder.create().show();
        }
    }
}
