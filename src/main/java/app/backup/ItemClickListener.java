/*
 * Handles a tap on a row in one of two lists, chosen by variant: 0 for the combo list, any other
 * value for the login-account list. Each branch takes the adapter's listener, casts it to the
 * owning fragment, and acts only when no row is marked for deletion. The combo branch reports a
 * split or a merge depending on the row's kind, and the account branch reports the row's range.
 * While rows are marked, a tap only shows a message.
 */
package app.backup;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvaria.codeguard.ComboListFragment;
import com.zenvaria.codeguard.ListAdapter;
import com.zenvaria.codeguard.LoginAccountListAdapter;
import com.zenvaria.codeguard.LoginAccountListFragment;
import com.zenvaria.codeguard.R;
import util.AppUtils;

/**
 * Variant 0 handles clicks in a {@link ListAdapter}, any other variant in a {@link LoginAccountListAdapter}.
 */
public final class ItemClickListener implements View.OnClickListener {
    /**
     * Must match the adapter and holder types passed in, or the casts in onClick throw
     * ClassCastException.
     */
    public final int variant;
    public final Object owner;
    public final Object holder;

    public ItemClickListener(RecyclerView.Adapter owner, RecyclerView.ViewHolder holder, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (variant) {
            case 0:
                {
                    ListAdapter adapter = (ListAdapter) this.owner;
                    ListAdapter.ItemViewHolder itemHolder = (ListAdapter.ItemViewHolder) this.holder;
                    ListAdapter.ItemListener itemListener = adapter.listener;
                    // With no listener attached to the adapter, the tap is ignored.
                    if (itemListener != null) {
                        int position = itemHolder.position;
                        ScanState item = itemHolder.item;
                        // The adapter's listener must be the ComboListFragment itself for this
                        // cast to succeed.
                        ComboListFragment itemsFragment = (ComboListFragment) itemListener;
                        // Any marked row blocks the action, so a tap cannot open one row while a
                        // delete selection is pending.
                        if (itemsFragment.countSelected() == 0) {
                            long type = item.total;
                            // total carries the row kind here: 1 sends onComboSplit, 2 sends
                            // onComboMerged, and any other value does nothing. A new SyncItem
                            // starts with total 2, so it takes the merge path.
                            if (type == 1L) {
                                // startTime and endTime are passed on unchanged as the two keys
                                // for the listener.
                                long itemKey = item.startTime;
                                long recordKey = item.endTime;
                                ComboListFragment.ComboListListener listener = itemsFragment.listener;
                                if (listener != null) {
                                    listener.onComboSplit(itemKey, recordKey);
                                }
                            } else if (type == 2L) {
                                long itemKey = item.startTime;
                                long recordKey = item.endTime;
                                ComboListFragment.ComboListListener listener = itemsFragment.listener;
                                if (listener != null) {
                                    listener.onComboMerged(itemKey, recordKey);
                                }
                            }
                        } else {
                            AppUtils.showMessage(itemsFragment.getContext(), itemsFragment.getString(R.string.items_marked_for_delete));
                        }
                    }
                    return;
                }
            default:
                {
                    // The adapter's listener must be the LoginAccountListFragment for the cast
                    // below to succeed.
                    LoginAccountListAdapter adapter = (LoginAccountListAdapter) this.owner;
                    LoginAccountListAdapter.LoginAccountViewHolder accountHolder = (LoginAccountListAdapter.LoginAccountViewHolder) this.holder;
                    LoginAccountListAdapter.OnLoginAccountClickListener clickListener = adapter.listener;
                    if (clickListener != null) {
                        int position = accountHolder.position;
                        ScanState item = accountHolder.item;
                        LoginAccountListFragment loginAccountsFragment = (LoginAccountListFragment) clickListener;
                        // Same gate as the combo branch: the range is sent only when no account
                        // row is selected.
                        if (loginAccountsFragment.countSelected() == 0) {
                            long itemKey = item.startTime;
                            long recordKey = item.endTime;
                            LoginAccountListFragment.LoginAccountListCallbacks listener = loginAccountsFragment.listener;
                            if (listener != null) {
                                listener.onRangeChanged(itemKey, recordKey);
                            }
                        } else {
                            AppUtils.showMessage(loginAccountsFragment.getContext(), loginAccountsFragment.getString(R.string.items_marked_for_delete));
                        }
                    }
                    return;
                }
        }
    }
}
