package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ExtrasFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.RestoreFragment;
import com.zenvaria.codeguard.ToolsFragment;

import java.util.Objects;

public final class MainMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final CgMainActivity activity;

    public MainMenuItemClickListener(CgMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View v, int pos, long l) {
        CgMainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        Fragment f = null;
        String fragTag = null;

        // The position indexes the menu rows, so the order of these cases has to match the order
        // of the menu entries.
        switch(pos) {
            case 0:
                activity.showListView(true, 0);
                break;
            case 1:
                activity.showListView(true, 1);
                break;
            case 2:
                activity.showListView(true, 2);
                break;
            case 3:
                f = new BackupFragment();
                fragTag = BackupFragment.TAG;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 4:
                f = new RestoreFragment();
                Bundle b = new Bundle();
                // Opening from the menu marks the restore as internal rather than external.
                b.putBoolean("restore_external_flag", false);
                f.setArguments(b);
                fragTag = RestoreFragment.TAG;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 5:
                f = new ToolsFragment();
                fragTag = ToolsFragment.TAG;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 6:
                activity.handleMenuCommand();
                break;
            case 7:
                f = new ExtrasFragment();
                fragTag = ExtrasFragment.TAG;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 8:
                String msg = activity.getString(R.string.info_msg_title, "5.1");
                msg += "\nAndroid " + Build.VERSION.RELEASE;
                // The resolved theme is used both to wrap the context and to build the dialog, so
                // the button and text styles match the dialog frame.
                int theme = AlertDialog.resolveDialogTheme(activity, 0);
                Context context = new ContextThemeWrapper(activity,
                        AlertDialog.resolveDialogTheme(activity, theme));
                AlertController.AlertParams ap = new AlertController.AlertParams(context);

                CharSequence cs = msg;

                int layout = R.layout.dialog_about_app;
                DialogClickHandlerB dlgListener = DialogClickHandlerB.INSTANCE;
                CharSequence negButtonText = context.getText(R.string.cancel);
                ap.mIconId = R.drawable.ic_codeguard_logo;

                ap.mTitle = cs;
                ap.mView = null;
                ap.mViewLayoutResId = layout;
                ap.mCancelable = true;

                ap.mNegativeButtonText = negButtonText;
                ap.mNegativeButtonListener = dlgListener;

                AlertDialog dlg = new AlertDialog(context, theme);
                // The parameters are applied by hand, the way AlertDialog.Builder.create does it,
                // so the title, layout and buttons are copied into the dialog before it is shown.
                ap.apply(dlg.mAlert);
                dlg.setCancelable(ap.mCancelable);
                if (ap.mCancelable) {
                    dlg.setCanceledOnTouchOutside(true);
                }
                // The cancel and dismiss listeners are cleared explicitly because the parameters
                // define none.
                dlg.setOnCancelListener(null);
                dlg.setOnDismissListener(null);
                DialogInterface.OnKeyListener keyListener = ap.mOnKeyListener;
                if (keyListener != null) {
                    dlg.setOnKeyListener(keyListener);
                }
                dlg.show();
                break;
            case 9:
                int theme1 = AlertDialog.resolveDialogTheme(activity, 0);
                Context context1 = new ContextThemeWrapper(activity,
                        AlertDialog.resolveDialogTheme(activity, theme1));
                AlertController.AlertParams ap1 = new AlertController.AlertParams(context1);
                int title = R.string.confirm_quit_title;
                int text = R.string.confirm_quit_query;
                // Action type 3 makes the confirm button finish the activity with the
                // user-requested logoff result.
                DialogActionListener dlgListener1 = new DialogActionListener(activity, 3);
                DialogClickHandler handler = DialogClickHandler.INSTANCE;
                int quitTxt = R.string.exit;
                int cancelTxt = R.string.cancel;

                /* build the alert dialog
                --------------------------------------*/
                ap1.mTitle = context1.getText(title);
                ap1.mMessage = context1.getText(text);
                ap1.mIconId = 0;
                ap1.mCancelable = true;
                ap1.mPositiveButtonText = context1.getText(quitTxt);
                ap1.mPositiveButtonListener = dlgListener1;
                ap1.mNegativeButtonText = context1.getText(cancelTxt);
                ap1.mNegativeButtonListener = handler;

                AlertDialog dlg1 = new AlertDialog(context1, theme1);
                ap1.apply(dlg1.mAlert);
                dlg1.setCancelable(ap1.mCancelable);
                if (ap1.mCancelable) {
                    dlg1.setCanceledOnTouchOutside(true);
                }
                dlg1.setOnCancelListener(null);
                dlg1.setOnDismissListener(null);
                DialogInterface.OnKeyListener keyListener1 = ap1.mOnKeyListener;
                if (keyListener1 != null) {
                    dlg1.setOnKeyListener(keyListener1);
                }
                // Positions not handled above do nothing except close the menu.
                dlg1.show();
        }

        // The menu is closed after every selection, including those that open a dialog or a
        // fragment.
        activity.closeMenu();
    }
}
