package app.backup;

import android.view.View;

import com.zenvaria.codeguard.PrintJobItemsFragment;

/**
 * Print screen buttons: 0 prints all items (the PIN codes are loaded first; their observer keeps
 * them and loads the accounts), 1 refreshes the job list.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final PrintJobItemsFragment host;
    public final int kind;

    public ActionClickListener(PrintJobItemsFragment host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (this.kind == 0) {
            // Mode 5 makes the PIN observer keep the list and load the accounts instead of
            // printing at once.
            this.host.mode = 5;
            // Cleared so that no PIN list from an earlier run is printed with this job.
            this.host.pinCodeResult = null;
            this.host.printJobsViewModel.reload(true, true);
        } else {
            this.host.refreshPrintJobs();
        }
    }
}
