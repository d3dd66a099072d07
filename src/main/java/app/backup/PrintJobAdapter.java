/*
 * Shows a list of print jobs in a RecyclerView, one row per job with its label and state, its
 * creation time, and the name of its printer. The adapter keeps the list it was given and reads
 * its size and items on every call, so changes to that list appear after the adapter is notified.
 * The view-type number is the row layout id itself, which lets onCreateViewHolder inflate that id
 * directly.
 */
package app.backup;

import android.content.Context;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;

import java.net.URLDecoder;
import java.util.List;

import util.AppUtils;

public class PrintJobAdapter extends RecyclerView.Adapter {

    public final List<PrintJob> jobs;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int i) {
        // The view type is the layout resource id returned by getItemViewType, so it can be
        // inflated directly.
        return new JobViewHolder(LayoutInflater.from(recyclerView.getContext()).inflate(i, recyclerView, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        String stateText;
        JobViewHolder jobViewHolder = (JobViewHolder) viewHolder;
        PrintJob printJob = jobs.get(i);
        // Only the last row counts as last: with 3 jobs, position 2 gives 2 >= 2 and hides the
        // divider.
        final boolean isLast = i >= jobs.size() - 1;
        Context context = CgApplication.getAppContext();
        PrintJobInfo info = printJob.getInfo();
        // The tests run in order and the first state that matches wins, so each row shows one
        // state word.
        if (printJob.isQueued()) {
            stateText = context.getString(R.string.print_state_queued);
        } else if (printJob.isStarted()) {
            stateText = context.getString(R.string.print_state_started);
        } else if (printJob.isCompleted()) {
            stateText = context.getString(R.string.print_state_completed);
        } else if (printJob.isCancelled()) {
            stateText = context.getString(R.string.print_state_cancelled);
        } else if (printJob.isFailed()) {
            stateText = context.getString(R.string.print_state_failed);
        } else if (printJob.isBlocked()) {
            stateText = context.getString(R.string.print_state_blocked);
        } else {
            // State 1 is PrintJobInfo.STATE_CREATED; any other unmatched state shows no state
            // text.
            stateText = info.getState() == 1 ? context.getString(R.string.print_state_created) : "";
        }
        // Produces "label - state" or just the label when there is no state text, for example
        // "Invoice - Queued".
        jobViewHolder.jobInfoView.setText(info.getLabel() + (stateText.isEmpty() ? "" : " - " + stateText));
        jobViewHolder.timeView.setText(AppUtils.formatDate(info.getCreationTime()));
        String printerName = "";
        if (info.getPrinterId() != null) {
            // The printer local id may be URL-encoded, so "Office%20Printer" is shown as "Office
            // Printer".
            printerName = info.getPrinterId().getLocalId();
            try {
                String decodedName = URLDecoder.decode(printerName, "UTF-8");
                // The decoded name is used only when decoding changed it, and a decoding failure
                // keeps the raw id.
                if (decodedName != null && !decodedName.equals(printerName)) {
                    printerName = decodedName;
                }
            } catch (Exception ignored) {
            }
        }
        jobViewHolder.printerView.setText(printerName);
        jobViewHolder.divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemViewType(int i) {
        // Every row uses this single layout, so there is exactly one view type.
        return R.layout.fragment_print_job_list_item;
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    public PrintJobAdapter(List<PrintJob> printJobList) {
        jobs = printJobList;
    }

    public static class JobViewHolder extends RecyclerView.ViewHolder {

        public final TextView jobInfoView;
        public final TextView timeView;
        public final TextView printerView;
        public final View divider;

        JobViewHolder(View view) {
            super(view);
            jobInfoView = (TextView) view.findViewById(R.id.jobInfo);
            timeView = (TextView) view.findViewById(R.id.timeInfo);
            printerView = (TextView) view.findViewById(R.id.printerInfo);
            divider = view.findViewById(R.id.job_divider);
        }
    }
}
