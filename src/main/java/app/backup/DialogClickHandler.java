/*
 * Shared DialogInterface click listeners in one class. Each instance carries an index, which is
 * fixed at construction, and onClick switches on it. Twelve instances, indexes 0 to 11, are
 * created once when the class loads, and the first eight also get descriptive alias fields.
 * onClick uses neither the dialog nor the button argument.
 */
package app.backup;

import android.content.DialogInterface;

import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.PasswordChangeFragment;
import com.zenvaria.codeguard.ManageGoogleDriveFragment;
import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.PinCodeDetailsFragment;
import com.zenvaria.codeguard.RestoreFragment;
import com.zenvaria.codeguard.PrintJobItemsFragment;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    /**
     * These are initialised in declaration order before the alias fields below, so each alias sees
     * an already built instance.
     */
    public static final DialogClickHandler HANDLER_0 = new DialogClickHandler(0);
    public static final DialogClickHandler HANDLER_1 = new DialogClickHandler(1);
    public static final DialogClickHandler HANDLER_2 = new DialogClickHandler(2);
    public static final DialogClickHandler HANDLER_3 = new DialogClickHandler(3);
    public static final DialogClickHandler HANDLER_4 = new DialogClickHandler(4);
    public static final DialogClickHandler HANDLER_5 = new DialogClickHandler(5);
    public static final DialogClickHandler HANDLER_6 = new DialogClickHandler(6);
    public static final DialogClickHandler HANDLER_7 = new DialogClickHandler(7);
    public static final DialogClickHandler HANDLER_8 = new DialogClickHandler(8);
    public static final DialogClickHandler HANDLER_9 = new DialogClickHandler(9);
    public static final DialogClickHandler HANDLER_10 = new DialogClickHandler(10);
    public static final DialogClickHandler HANDLER_11 = new DialogClickHandler(11);
    // The names the dialogs use for the shared instances.
    public static final DialogClickHandler INSTANCE = HANDLER_0;
    /**
     * Aliases are the same objects as their HANDLER fields, so for example NEW_LOGIN_CANCEL ==
     * HANDLER_1 holds.
     */
    public static final DialogClickHandler NEW_LOGIN_CANCEL = HANDLER_1;
    // Picking a row of a single-choice list only checks it; the list view records the choice.
    public static final DialogClickHandler ITEM_TYPE_SELECTED = HANDLER_2;
    public static final DialogClickHandler FOLDER_DELETE_CANCEL = HANDLER_3;
    public static final DialogClickHandler DUPLICATE_NAME = HANDLER_4;
    public static final DialogClickHandler LOAD_ERROR = HANDLER_5;
    public static final DialogClickHandler KEEP_CANCEL = HANDLER_6;
    public static final DialogClickHandler NO_BACKUPS_OK = HANDLER_7;
    /**
     * Selects the case in onClick. HANDLER_8 to HANDLER_11 have no alias field and are named only
     * by index here.
     */
    public final int which;

    /**
     * The constructor is public, so a listener with any index can be made; onClick sends every
     * index outside 0 to 10 to the default case.
     */
    public DialogClickHandler(int i) {
        this.which = i;
    }

    // Each case only reads a static field of the screen that owns the dialog.
    @Override
    public final void onClick(DialogInterface obj, int i) {
        // Several indexes read the same field: 1 and 2, 4 and 5, 6 and 7, and 10 and the default.
        // Index 11 therefore behaves like 10.
        switch (this.which) {
            case 0:
                String str = DeleteAllItemsFragment.TAG;
                break;
            case 1:
                int i2 = ErrorDialogFragment.DEFAULT_ID;
                break;
            case 2:
                int i3 = ErrorDialogFragment.DEFAULT_ID;
                break;
            case 3:
                String str1 = PinCodeDetailsFragment.TAG;
                break;
            case 4:
                int i4 = CgMainActivity.REQUEST_CODE;
                break;
            case 5:
                int i5 = CgMainActivity.REQUEST_CODE;
                break;
            case 6:
                String str2 = PrintJobItemsFragment.tag;
                break;
            case 7:
                String str3 = PrintJobItemsFragment.tag;
                break;
            case 8:
                String str4 = ManageGoogleDriveFragment.TAG;
                break;
            case 9:
                String str5 = PasswordChangeFragment.TAG;
                break;
            case 10:
                String str6 = RestoreFragment.TAG;
                break;
            default:
                String str7 = RestoreFragment.TAG;
                break;
        }
    }
}
