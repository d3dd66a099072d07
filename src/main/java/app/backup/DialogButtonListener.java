/*
 * Click listeners for the info dialogs, one shared instance per dialog kind and told apart only by
 * an index from 0 to 8. Each instance holds no state but that index, so the same constant can be
 * handed to any number of dialogs.
 */
package app.backup;

import android.content.DialogInterface;

import com.zenvaria.codeguard.CgMainActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {

    /**
     * Indexes 0 to 5 each match their own case in onClick; 6, 7 and 8 all fall through to the
     * default branch.
     */
    public static final DialogButtonListener DEFAULT_DISMISS = new DialogButtonListener(0);
    public static final DialogButtonListener KEYWORD_WARN = new DialogButtonListener(1);
    public static final DialogButtonListener ACTIVITY_NOTICE = new DialogButtonListener(2);
    public static final DialogButtonListener ITEM_NOTICE = new DialogButtonListener(3);
    public static final DialogButtonListener LIST_NOTICE = new DialogButtonListener(4);
    public static final DialogButtonListener FILE_NOTICE = new DialogButtonListener(5);
    public static final DialogButtonListener OTHER_NOTICE = new DialogButtonListener(6);
    public static final DialogButtonListener CREATE_ITEM_CANCEL = new DialogButtonListener(7);
    public static final DialogButtonListener KEEP_LOGIN_CANCEL = new DialogButtonListener(8);

    /**
     * Chooses the switch branch in onClick and is fixed when the listener is built.
     */
    public final int index;

    public DialogButtonListener(int index) {
        this.index = index;
    }

    // Every button only closes its dialog; no further action is taken
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every branch ends without touching the dialog, so the dialog closes through the
        // platform's own dismissal after a button press.
        switch (this.index) {
            case 0:
                final int defaultId = ErrorDialogFragment.DEFAULT_ID;
                return;
            case 1:
                final String loginTag = com.zenvaria.codeguard.LoginAccountDetailsFragment.TAG;
                return;
            case 2:
                final int mainMode = CgMainActivity.DEFAULT_INDEX;
                return;
            case 3:
                final String manageTag = com.zenvaria.codeguard.ManageBackupFilesFragment.TAG;
                return;
            case 4:
                final String accountTag = com.zenvaria.codeguard.AccountActivity.TAG;
                return;
            case 5:
                final String settingsTag = com.zenvaria.codeguard.SettingsFragment.TAG;
                return;
            default:
                final String noticeTag = com.zenvaria.codeguard.ExtrasFragment.TAG;
        }
    }
}
