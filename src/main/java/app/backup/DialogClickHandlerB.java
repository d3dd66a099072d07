/*
 * A second set of shared DialogInterface click listeners built like DialogClickHandler but with
 * its own index-to-screen mapping, so the same index selects a different case in each class.
 * Thirteen instances, indexes 0 to 12, are created when the class loads, and the first nine also
 * get alias fields. onClick uses neither the dialog nor the button argument.
 */
package app.backup;

import android.content.DialogInterface;

import com.zenvaria.codeguard.ExtrasFragment;
import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.PasswordChangeFragment;
import com.zenvaria.codeguard.ManageGoogleDriveFragment;
import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.RestoreFragment;
import com.zenvaria.codeguard.PrintJobItemsFragment;

public final class DialogClickHandlerB implements DialogInterface.OnClickListener {

    /**
     * Built in declaration order before the aliases below, so each alias refers to an initialised
     * instance.
     */
    public static final DialogClickHandlerB HANDLER_0 = new DialogClickHandlerB(0);
    public static final DialogClickHandlerB HANDLER_1 = new DialogClickHandlerB(1);
    public static final DialogClickHandlerB HANDLER_2 = new DialogClickHandlerB(2);
    public static final DialogClickHandlerB HANDLER_3 = new DialogClickHandlerB(3);
    public static final DialogClickHandlerB HANDLER_4 = new DialogClickHandlerB(4);
    public static final DialogClickHandlerB HANDLER_5 = new DialogClickHandlerB(5);
    public static final DialogClickHandlerB HANDLER_6 = new DialogClickHandlerB(6);
    public static final DialogClickHandlerB HANDLER_7 = new DialogClickHandlerB(7);
    public static final DialogClickHandlerB HANDLER_8 = new DialogClickHandlerB(8);
    public static final DialogClickHandlerB HANDLER_9 = new DialogClickHandlerB(9);
    public static final DialogClickHandlerB HANDLER_10 = new DialogClickHandlerB(10);
    public static final DialogClickHandlerB HANDLER_11 = new DialogClickHandlerB(11);
    public static final DialogClickHandlerB HANDLER_12 = new DialogClickHandlerB(12);
    // The names the dialogs use for the shared instances.
    public static final DialogClickHandlerB INSTANCE = HANDLER_0;
    /**
     * Aliases are the same objects as their HANDLER fields; for example ERROR_OK == HANDLER_4.
     * They are distinct from DialogClickHandler's instances, and that class is a separate type.
     */
    public static final DialogClickHandlerB CREATE_ERROR = HANDLER_1;
    public static final DialogClickHandlerB UPDATE_ERROR = HANDLER_2;
    public static final DialogClickHandlerB ERASE_CANCEL = HANDLER_3;
    public static final DialogClickHandlerB ERROR_OK = HANDLER_4;
    public static final DialogClickHandlerB CANCEL_HANDLER = HANDLER_5;
    public static final DialogClickHandlerB OK_HANDLER = HANDLER_6;
    public static final DialogClickHandlerB ERROR = HANDLER_7;
    public static final DialogClickHandlerB NOTICE = HANDLER_8;
    /**
     * Picks the case in onClick. HANDLER_9 to HANDLER_12 have no alias field.
     */
    public final int which;

    /**
     * Public, so any index can be built; any value outside 0 to 11 runs the default case.
     */
    public DialogClickHandlerB(int i) {
        this.which = i;
    }

    // Each case only reads a static field of the screen that owns the dialog.
    @Override
    public final void onClick(DialogInterface obj, int i) {
        // Indexes 0 and 9 read the same field, as do 3 and 4, 6 and 7, and 11 and the default. So
        // HANDLER_12 behaves like HANDLER_11.
        switch (this.which) {
            case 0:
                String str = BackupFragment.TAG;
                break;
            case 1:
                String str1 = ExtrasFragment.TAG;
                break;
            case 2:
                String str2 = DeleteAllItemsFragment.TAG;
                break;
            case 3:
                int i2 = ErrorDialogFragment.DEFAULT_ID;
                break;
            case 4:
                int i3 = ErrorDialogFragment.DEFAULT_ID;
                break;
            case 5:
                int i4 = CgMainActivity.REQUEST_CODE;
                break;
            case 6:
                String str3 = PrintJobItemsFragment.tag;
                break;
            case 7:
                String str4 = PrintJobItemsFragment.tag;
                break;
            case 8:
                String str5 = ManageGoogleDriveFragment.TAG;
                break;
            case 9:
                String str6 = BackupFragment.TAG;
                break;
            case 10:
                String str7 = PasswordChangeFragment.TAG;
                break;
            case 11:
                String str8 = RestoreFragment.TAG;
                break;
            default:
                String str9 = RestoreFragment.TAG;
                break;
        }
    }
}
