package app.backup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zenvaria.codeguard.ManageGoogleDriveFragment;
import com.zenvaria.codeguard.PrintJobItemsFragment;
import com.zenvaria.codeguard.R;

/**
 * onFailure(...) reports a failed Google Drive sign-out, onConfigureTab(...) titles the main
 * screen's tabs, onChanged(...) forwards the login accounts to a {@link PrintJobItemsFragment}.
 */
public final class ResultCallbackAdapter implements OnFailureListener, TabLayoutMediator.TabConfigurationStrategy, Observer<Object> {
    public final Object target;

    public ResultCallbackAdapter(Object target) {
        this.target = target;
    }

    /**
     * A failed sign-out is reported as false. Nothing is reported when there is no target.
     */
    @Override
    public void onFailure(@NonNull Exception exc) {
        BackupMarker clearTaskResultCallback = (BackupMarker) this.target;
        if (clearTaskResultCallback != null) {
            ((ManageGoogleDriveFragment) clearTaskResultCallback).onSignOutResult(false);
        }
    }

    /**
     * Tab 0 lists the PIN codes, tab 1 the login accounts and tab 2 both.
     */
    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        tab.setText(position == 0 ? R.string.tab_pin_codes : position == 1 ? R.string.tab_login_accounts : R.string.tab_combos);
    }

    @Override
    public void onChanged(Object result) {
        PrintJobItemsFragment fragment = (PrintJobItemsFragment) this.target;
        Result result2 = (Result) result;
        // The stored argument is passed on only while the pending action is 5. It is cleared in
        // every case so it cannot reach a later result.
        if (fragment.mode == 5) {
            fragment.printItems(fragment.pinCodeResult, result2);
        } else {
            fragment.printItems(null, result2);
        }
        fragment.pinCodeResult = null;
    }
}
