package app.backup;

import android.content.DialogInterface;

import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ChangePasswordFragment;
import com.zenvaria.codeguard.CloudStorageFragment;
import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.EditItemFragment;
import com.zenvaria.codeguard.ImportFragment;
import com.zenvaria.codeguard.ItemListFragment;

/**
 * One shared instance per case index; index 11 and any higher value fall to the default branch.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {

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
    public final int which;

    public DialogClickHandler(int i) {
        this.which = i;
    }

    // Each case only reads a static field of the screen that owns the dialog.
    @Override
    public final void onClick(DialogInterface obj, int i) {
        // Cases 1 and 2, 4 and 5, 6 and 7, and 10 and default read the same field, so they behave
        // identically.
        switch (this.which) {
            case 0:
                String str = DeleteAllItemsFragment.TAG;
                break;
            case 1:
                int i2 = DetailsFragment.REQUEST_CODE;
                break;
            case 2:
                int i3 = DetailsFragment.REQUEST_CODE;
                break;
            case 3:
                String str1 = EditItemFragment.TAG;
                break;
            case 4:
                int i4 = CgMainActivity.REQUEST_CODE;
                break;
            case 5:
                int i5 = CgMainActivity.REQUEST_CODE;
                break;
            case 6:
                String str2 = ItemListFragment.TAG;
                break;
            case 7:
                String str3 = ItemListFragment.TAG;
                break;
            case 8:
                String str4 = CloudStorageFragment.TAG;
                break;
            case 9:
                String str5 = ChangePasswordFragment.TAG;
                break;
            case 10:
                String str6 = ImportFragment.TAG;
                break;
            default:
                String str7 = ImportFragment.TAG;
                break;
        }
    }
}
