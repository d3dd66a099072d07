package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.c_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvaria.codeguard.R;

/**
 * Shows modal error and warning dialogs for entry editing, then returns focus to the given field.
 */
public class ErrorDialogFragment extends Fragment {

    public static final int DEFAULT_ID;

    public ErrorDialogFragment() {
    }

    public void showDuplicateNameError(EditText view) {
        FragmentActivity parentActivity = requireActivity();
        // Resolves the dialog theme from the activity; the themed context is used for every string
        // below.
        int styleId = c_2.c(parentActivity, 0);
        Context themedCtx = new ContextThemeWrapper(parentActivity, c_2.c(parentActivity, styleId));
        AlertController.b_2 adb = new AlertController.b_2(themedCtx);
        adb.e = themedCtx.getText(R.string.info_title);
        adb.g = themedCtx.getText(R.string.info_duplicate_name_entry_warn);
        adb.c = 0;
        // The flag is false, so the dialog cannot be cancelled with back or an outside touch, only
        // closed with OK.
        adb.l = false;
        DialogClickHandler listener = DialogClickHandler.DUPLICATE_NAME;
        adb.h = themedCtx.getText(R.string.ok);
        adb.i = listener;
        c_2 dialog = new c_2(themedCtx, styleId);
        // Applies the title, message and button to the dialog before it is shown.
        adb.a(dialog.e);
        dialog.setCancelable(adb.l);
        if (adb.l) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener onKeyListener = adb.m;
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        dialog.show();
        // Focus goes back to the field so the user can correct the name right away; a null field
        // is skipped.
        if (view != null) {
            view.requestFocus();
        }
    }


    /**
     * Same non-cancelable layout as above, with the create failure message.
     */
    public void showCreateError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        int styleId = c_2.c(parentActivity, 0);
        Context themedCtx = new ContextThemeWrapper(parentActivity, c_2.c(parentActivity, styleId));
        AlertController.b_2 adb = new AlertController.b_2(themedCtx);
        adb.e = themedCtx.getText(R.string.info_title);
        adb.g = themedCtx.getText(R.string.info_failed_to_create_entry_error);
        adb.c = 0;
        adb.l = false;
        DialogClickHandlerB listener = DialogClickHandlerB.CREATE_ERROR;
        adb.h = themedCtx.getText(R.string.ok);
        adb.i = listener;
        c_2 dialog = new c_2(themedCtx, styleId);
        adb.a(dialog.e);
        dialog.setCancelable(adb.l);
        if (adb.l) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener onKeyListener = adb.m;
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * Same dialog for a failure to load an entry from the database.
     */
    public void showGetError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        int styleId = c_2.c(parentActivity, 0);
        Context themedCtx = new ContextThemeWrapper(parentActivity, c_2.c(parentActivity, styleId));
        AlertController.b_2 adb = new AlertController.b_2(themedCtx);
        adb.e = themedCtx.getText(R.string.info_title);
        adb.g = themedCtx.getText(R.string.info_failed_to_get_entry_from_db_error);
        adb.c = 0;
        adb.l = false;
        DialogClickHandler listener = DialogClickHandler.LOAD_ERROR;
        adb.h = themedCtx.getText(R.string.ok);
        adb.i = listener;
        c_2 dialog = new c_2(themedCtx, styleId);
        adb.a(dialog.e);
        dialog.setCancelable(adb.l);
        if (adb.l) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener onKeyListener = adb.m;
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * Same dialog for a failure to update an entry.
     */
    public void showUpdateError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        int styleId = c_2.c(parentActivity, 0);
        Context themedCtx = new ContextThemeWrapper(parentActivity, c_2.c(parentActivity, styleId));
        AlertController.b_2 adb = new AlertController.b_2(themedCtx);
        adb.e = themedCtx.getText(R.string.info_title);
        adb.g = themedCtx.getText(R.string.info_failed_to_update_entry_error);
        adb.c = 0;
        adb.l = false;
        DialogClickHandlerB listener = DialogClickHandlerB.UPDATE_ERROR;
        adb.h = themedCtx.getText(R.string.ok);
        adb.i = listener;
        c_2 dialog = new c_2(themedCtx, styleId);
        adb.a(dialog.e);
        dialog.setCancelable(adb.l);
        if (adb.l) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener onKeyListener = adb.m;
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * Same dialog for an invalid name; its button uses the default dismiss listener.
     */
    public void showInvalidNameError(EditText editText) {
        FragmentActivity parentActivity = requireActivity();
        int styleId = c_2.c(parentActivity, 0);
        Context themedCtx = new ContextThemeWrapper(parentActivity, c_2.c(parentActivity, styleId));
        AlertController.b_2 adb = new AlertController.b_2(themedCtx);
        adb.e = themedCtx.getText(R.string.info_title);
        adb.g = themedCtx.getText(R.string.info_invalid_name_warn);
        adb.c = 0;
        adb.l = false;
        DialogButtonListener listener = DialogButtonListener.DEFAULT_DISMISS;
        adb.h = themedCtx.getText(R.string.ok);
        adb.i = listener;
        c_2 dialog = new c_2(themedCtx, styleId);
        adb.a(dialog.e);
        dialog.setCancelable(adb.l);
        if (adb.l) {
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        DialogInterface.OnKeyListener onKeyListener = adb.m;
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        dialog.show();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * The leading space separates the suffix from the name it is appended to.
     */
    public String getCopySuffix() {
        return " " + getString(R.string.copy_item_suffix);
    }

    static {
        DEFAULT_ID = 0;
    }
}
