package app.backup;

import android.view.View;

import com.zenvaria.codeguard.PrintJobItemsFragment;

/**
 * Print screen buttons: 0 prints a test page, 1 loads the login accounts, whose observer prints
 * them.
 */
public final class NavClickListener implements View.OnClickListener {
    public final PrintJobItemsFragment host;
    public final int kind;

    public NavClickListener(PrintJobItemsFragment host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (this.kind == 0) {
            // Neither list is given, so a test page is printed.
            this.host.printItems(null, null);
        } else {
            // Mode 4 makes the accounts observer print the loaded accounts.
            this.host.mode = 4;
            this.host.loginAccountsViewModel.getOrCreateCache(true, true);
        }
    }
}
