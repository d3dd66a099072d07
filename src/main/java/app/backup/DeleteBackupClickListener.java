/*
 * Handles a click on a row of the pin code list. When the adapter has a listener and no rows are
 * marked for deletion, it forwards the row's start and end times to the list fragment's listener.
 * If rows are marked, it shows a message instead, and with no adapter listener the click does
 * nothing.
 */
package app.backup;

import android.view.View;

import com.zenvaria.codeguard.PinCodeListAdapter;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.PinCodeListFragment;

public final class DeleteBackupClickListener implements View.OnClickListener {
    public final PinCodeListAdapter fragment;
    public final PinCodeListAdapter.PinCodeViewHolder item;

    public DeleteBackupClickListener(PinCodeListAdapter adapter, PinCodeListAdapter.PinCodeViewHolder holder) {
        this.fragment = adapter;
        this.item = holder;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        PinCodeListAdapter adapter = this.fragment;
        PinCodeListAdapter.PinCodeViewHolder holder = this.item;
        // The listener is read at click time rather than at construction, so a listener set after
        // the row was bound is still used.
        PinCodeListAdapter.PinCodeItemListener l2 = adapter.listener;
        if (l2 != null) {
            ScanState entry = holder.item;
            // The listener must be a PinCodeListFragment.
            PinCodeListFragment listFragment = (PinCodeListFragment) l2;
            // items can only be opened while none are marked for deletion
            if (listFragment.countSelected() == 0) {
                long itemKey = entry.startTime;
                long recordKey = entry.endTime;
                PinCodeListFragment.PinCodeListListener entryListener = listFragment.listener;
                // With no fragment listener the click is consumed and nothing is forwarded.
                if (entryListener != null) {
                    entryListener.onRangeChanged2(itemKey, recordKey);
                    return;
                }
                return;
            }
            util.AppUtils.showMessage(listFragment.getContext(), listFragment.getString(R.string.items_marked_for_delete));
        }
    }
}
