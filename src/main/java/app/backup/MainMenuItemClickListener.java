/*
 * Handles taps on the main navigation menu: the tapped position picks one action on the held
 * activity, either switching tabs, opening a screen fragment, showing preferences, or building one
 * of two dialogs, and the drawer is then closed whatever position was tapped. The quit dialog
 * hands its confirm button to DialogActionListener with action type 3, so confirming calls
 * finishWithAction on the same activity.
 */
package app.backup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.CgMainActivity;
import com.zenvaria.codeguard.ExtrasFragment;
import com.zenvaria.codeguard.PrintJobItemsFragment;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.RestoreFragment;

import java.util.Objects;

public final class MainMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final CgMainActivity activity;

    public MainMenuItemClickListener(CgMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View v, int pos, long l) {
        CgMainActivity activity = this.activity;
        // A null activity throws here before any menu action or the drawer close runs.
        Objects.requireNonNull(activity);
        Fragment f = null;
        String fragTag = null;

        // Positions 0 to 2 select the tab with the same index; for example tapping position 1
        // calls showTabs(true, 1).
        switch(pos) {
            case 0:
                activity.showTabs(true, 0);
                break;
            case 1:
                activity.showTabs(true, 1);
                break;
            case 2:
                activity.showTabs(true, 2);
                break;
            case 3:
                f = new BackupFragment();
                fragTag = BackupFragment.TAG;
                // Each fragment screen passes its TAG as both tag arguments of showFragment.
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 4:
                f = new RestoreFragment();
                Bundle b = new Bundle();
                // Opening restore from the menu sets restore_external_flag to false in the
                // fragment's arguments.
                b.putBoolean("restore_external_flag", false);
                f.setArguments(b);
                fragTag = RestoreFragment.TAG;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 5:
                f = new PrintJobItemsFragment();
                fragTag = PrintJobItemsFragment.tag;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 6:
                activity.showPreferences();
                break;
            case 7:
                f = new ExtrasFragment();
                fragTag = ExtrasFragment.TAG;
                activity.showFragment(f, fragTag, fragTag);
                break;
            case 8:
                // The title is the info_msg_title string formatted with "5.1", followed by a line
                // with the device's Android release.
                String msg = activity.getString(R.string.info_msg_title, "5.1");
                msg += "\nAndroid " + Build.VERSION.RELEASE;
                CharSequence cs = msg;

                int layout = R.layout.dialog_about_app;
                DialogClickHandlerB dlgListener = DialogClickHandlerB.INSTANCE;
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(activity);
                Context context = aboutBuilder.getContext();
                CharSequence negButtonText = context.getText(R.string.cancel);
                aboutBuilder.setIcon(R.drawable.ic_codeguard_logo);
                aboutBuilder.setTitle(cs);
                aboutBuilder.setView(layout);
                // The about dialog has only a negative button, handled by the shared
                // DialogClickHandlerB instance.
                aboutBuilder.setNegativeButton(negButtonText, dlgListener);

                AlertDialog dlg = aboutBuilder.create();
                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(true);
                // Null cancel and dismiss listeners mean a back press or outside touch closes the
                // dialog with no extra callback.
                dlg.setOnCancelListener(null);
                dlg.setOnDismissListener(null);
                dlg.show();
                break;
            case 9:
                int title = R.string.confirm_quit_title;
                int text = R.string.confirm_quit_query;
                // Type 3 makes the listener cast the activity to CgMainActivity and call
                // finishWithAction when the exit button is pressed.
                DialogActionListener dlgListener1 = new DialogActionListener(activity, 3);
                DialogClickHandler handler = DialogClickHandler.INSTANCE;
                int quitTxt = R.string.exit;
                int cancelTxt = R.string.cancel;

                /* build the alert dialog
                --------------------------------------*/
                // Positions not handled above do nothing except close the menu.
                AlertDialog.Builder quitBuilder = new AlertDialog.Builder(activity);
                Context quitContext = quitBuilder.getContext();
                quitBuilder.setTitle(quitContext.getText(title));
                quitBuilder.setMessage(quitContext.getText(text));
                // A resource id of 0 leaves the quit dialog without an icon.
                quitBuilder.setIcon(0);
                quitBuilder.setPositiveButton(quitContext.getText(quitTxt), dlgListener1);
                quitBuilder.setNegativeButton(quitContext.getText(cancelTxt), handler);

                AlertDialog dlg1 = quitBuilder.create();
                dlg1.setCancelable(true);
                dlg1.setCanceledOnTouchOutside(true);
                dlg1.setOnCancelListener(null);
                dlg1.setOnDismissListener(null);
                dlg1.show();
        }

        // Runs after every position, including ones outside 0 to 9.
        activity.closeDrawer();
    }
}
