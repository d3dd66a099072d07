/*
 * Handles the two buttons of the print-job screen by a fixed action number. Action 0 resets the
 * screen to mode 3, drops the current PIN-code result and asks the print-job view model to reload.
 * Any other action cancels the app's print jobs that are not yet cancelled and then refreshes the
 * job list.
 */
package app.backup;

import android.app.Activity;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.View;

import java.net.URLDecoder;

public final class PrintActionListener implements View.OnClickListener {
    public final int action;
    public final com.zenvaria.codeguard.PrintJobItemsFragment host;

    public PrintActionListener(com.zenvaria.codeguard.PrintJobItemsFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                com.zenvaria.codeguard.PrintJobItemsFragment fragment = this.host;
                // The mode is set and the old result is cleared before the reload, so the result
                // of this reload replaces nothing left over from the earlier mode.
                fragment.mode = 3;
                fragment.pinCodeResult = null;
                fragment.printJobsViewModel.reload(true, true);
                return;
            default:
                com.zenvaria.codeguard.PrintJobItemsFragment printFragment = this.host;
                Activity activity = printFragment.getHostActivity();
                // Without a host activity there is no print service to ask, so the button does
                // nothing.
                if (activity != null) {
                    // Cancel every print job that is still active
                    for (PrintJob printJob : ((PrintManager) activity.getSystemService("print")).getPrintJobs()) {
                        PrintJobInfo info = printJob.getInfo();
                        if (info.getPrinterId() != null) {
                            String localId = info.getPrinterId().getLocalId();
                            try {
                                String decoded = URLDecoder.decode(localId, "UTF-8");
                                if (decoded != null) {
                                    decoded.equals(localId);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Jobs already cancelled are skipped, so cancel is called only once on
                        // each job.
                        if (!printJob.isCancelled()) {
                            printJob.cancel();
                        }
                    }
                    // The list is refreshed after the loop so that the rows show the new cancelled
                    // states.
                    printFragment.refreshPrintJobs();
                    return;
                }
                return;
        }
    }
}
