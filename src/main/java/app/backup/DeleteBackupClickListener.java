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
        PinCodeListAdapter.PinCodeItemListener l2 = adapter.listener;
        if (l2 != null) {
            ScanState page = holder.item;
            // The listener must be a PinCodeListFragment.
            PinCodeListFragment signOutClickListener = (PinCodeListFragment) l2;
            // items can only be opened while none are marked for deletion
            if (signOutClickListener.countSelected() == 0) {
                long j = page.startTime;
                long j2 = page.endTime;
                PinCodeListFragment.PinCodeListListener entryListener = signOutClickListener.listener;
                if (entryListener != null) {
                    entryListener.onRangeChanged2(j, j2);
                    return;
                }
                return;
            }
            // While items are marked, a tap only shows a notice instead of opening the item.
            util.AppUtils.showMessage(signOutClickListener.getContext(), signOutClickListener.getString(R.string.items_marked_for_delete));
        }
    }
}
