/*
 * Updates the delete-all dialog when its radio selection changes. The keep-login and new-login
 * choices each set their own reassurance text and show their own info block while hiding the
 * other. The confirm button's label then follows whichever block is visible.
 */
package app.backup;

import android.view.View;
import android.widget.RadioGroup;

import com.zenvaria.codeguard.DeleteAllItemsFragment;
import com.zenvaria.codeguard.R;

public final class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {

    public final DeleteAllItemsFragment dialog;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        DeleteAllItemsFragment dialog = this.dialog;

        if (i == R.id.delete_all_items_keep_login_radio_btn) {
            dialog.reassuringInfo.setText(R.string.delete_all_items_keep_login_reassuring_info_txt);
            dialog.keepLoginInfo.setVisibility(View.VISIBLE);
            dialog.newLoginInfo.setVisibility(View.GONE);
        } else if (i == R.id.delete_all_items_new_login_radio_btn) {
            dialog.reassuringInfo.setText(R.string.delete_all_items_new_login_reassuring_info_txt);
            dialog.newLoginInfo.setVisibility(View.VISIBLE);
            dialog.keepLoginInfo.setVisibility(View.GONE);
        }
        // The label comes from keepLoginInfo's visibility, not from i. For an unrecognised id it
        // therefore keeps matching the last choice shown, and before any choice it depends on the
        // visibility set in the layout.
        dialog.deleteAllButton.setText(dialog.keepLoginInfo.getVisibility() == View.VISIBLE ? 
                R.string.delete_all_items_keep_login_btn_txt : R.string.delete_all_items_new_login_btn_txt);
    }

    public RadioChangeListener(DeleteAllItemsFragment dialog) {
        this.dialog = dialog;
    }
}
