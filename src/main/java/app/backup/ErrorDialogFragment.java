/*
 * Shows modal error and warning dialogs for the item editor: a duplicate name, a failed create, a
 * failed database read, a failed update and an invalid name. Each show method builds the same
 * dialog shape with its own message and its own OK listener, shows it, and then moves focus back
 * to the given text field. The fragment must be attached when a method is called, because each one
 * starts with requireActivity, which throws otherwise. getCopySuffix provides the text added to
 * the names of copied items.
 */
package app.backup;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvaria.codeguard.R;

public class ErrorDialogFragment extends Fragment {

    /**
     * Stays 0 once the static block runs and matches case 0 in DialogButtonListener.
     */
    public static final int DEFAULT_ID;

    public ErrorDialogFragment() {
    }

    public void showDuplicateNameError(EditText view) {
        FragmentActivity parentActivity = requireActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
        // Strings are read from the builder's themed context, so the text resolves the same way as
        // the dialog's own resources.
        Context themedCtx = adb.getContext();
        adb.setTitle(themedCtx.getText(R.string.info_title));
        adb.setMessage(themedCtx.getText(R.string.info_duplicate_name_entry_warn));
        // Icon id 0 leaves the dialog without an icon.
        adb.setIcon(0);
        // A dialog that cannot be cancelled stays open through back presses and outside touches,
        // so only the OK button closes it.
        boolean cancelable = false;
        DialogClickHandler listener = DialogClickHandler.DUPLICATE_NAME;
        // The OK listener decides what happens after the press; the duplicate-name and load-error
        // dialogs use DialogClickHandler constants.
        adb.setPositiveButton(themedCtx.getText(R.string.ok), listener);
        AlertDialog dialog = adb.create();
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
        // Focus goes back to the field only after show, so the user can correct the entry; a null
        // field simply skips this step.
        if (view != null) {
            view.requestFocus();
        }
    }


    public void showCreateError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
        Context themedCtx = adb.getContext();
        adb.setTitle(themedCtx.getText(R.string.info_title));
        adb.setMessage(themedCtx.getText(R.string.info_failed_to_create_entry_error));
        adb.setIcon(0);
        boolean cancelable = false;
        // Create and update failures use DialogClickHandlerB constants instead of
        // DialogClickHandler.
        DialogClickHandlerB listener = DialogClickHandlerB.CREATE_ERROR;
        adb.setPositiveButton(themedCtx.getText(R.string.ok), listener);
        AlertDialog dialog = adb.create();
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    public void showGetError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
        Context themedCtx = adb.getContext();
        adb.setTitle(themedCtx.getText(R.string.info_title));
        adb.setMessage(themedCtx.getText(R.string.info_failed_to_get_entry_from_db_error));
        adb.setIcon(0);
        boolean cancelable = false;
        DialogClickHandler listener = DialogClickHandler.LOAD_ERROR;
        adb.setPositiveButton(themedCtx.getText(R.string.ok), listener);
        AlertDialog dialog = adb.create();
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    public void showUpdateError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
        Context themedCtx = adb.getContext();
        adb.setTitle(themedCtx.getText(R.string.info_title));
        adb.setMessage(themedCtx.getText(R.string.info_failed_to_update_entry_error));
        adb.setIcon(0);
        boolean cancelable = false;
        DialogClickHandlerB listener = DialogClickHandlerB.UPDATE_ERROR;
        adb.setPositiveButton(themedCtx.getText(R.string.ok), listener);
        AlertDialog dialog = adb.create();
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    public void showInvalidNameError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
        Context themedCtx = adb.getContext();
        adb.setTitle(themedCtx.getText(R.string.info_title));
        adb.setMessage(themedCtx.getText(R.string.info_invalid_name_warn));
        adb.setIcon(0);
        boolean cancelable = false;
        // The invalid-name warning reuses the shared DialogButtonListener instance at index 0.
        DialogButtonListener listener = DialogButtonListener.DEFAULT_DISMISS;
        adb.setPositiveButton(themedCtx.getText(R.string.ok), listener);
        AlertDialog dialog = adb.create();
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    public String getCopySuffix() {
        // The leading space separates the suffix from the name, so an item called "Notes" becomes
        // "Notes" plus a space and the localized suffix.
        return " " + getString(R.string.copy_item_suffix);
    }

    static {
        DEFAULT_ID = 0;
    }
}
