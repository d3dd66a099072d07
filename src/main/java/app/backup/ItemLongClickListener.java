/*
 * Toggles a row's selection on long press in one of three lists, chosen by variant: 0 for combos,
 * 2 for PIN codes, any other value for login accounts. Each branch casts the adapter's listener to
 * its fragment. It toggles only when that fragment has no list listener or its listener reports
 * selection mode, and when the fragment's data list is loaded. After the flip it redraws the row
 * and counts the selected rows. A count of zero calls onDataChanged, and a count of exactly one
 * from a newly selected row calls onNoEntries. The press is consumed whenever the adapter has a
 * listener, even if nothing toggled.
 */
package app.backup;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvaria.codeguard.ComboListFragment;
import com.zenvaria.codeguard.ListAdapter;
import com.zenvaria.codeguard.LoginAccountListAdapter;
import com.zenvaria.codeguard.LoginAccountListFragment;
import com.zenvaria.codeguard.PinCodeListAdapter;
import com.zenvaria.codeguard.PinCodeListFragment;

/**
 * Toggles the selection of an item; variant 0 serves a {@link ListAdapter}, 2 a {@link PinCodeListAdapter}, any other a
 * {@link LoginAccountListAdapter}.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    /**
     * Must match the adapter and holder types passed in, or the casts in onLongClick throw
     * ClassCastException.
     */
    public final int variant;
    public final Object owner;
    public final Object holder;

    public ItemLongClickListener(RecyclerView.Adapter owner, RecyclerView.ViewHolder holder, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (variant) {
            case 0: {
                ListAdapter adapter = (ListAdapter) this.owner;
                ListAdapter.ItemViewHolder itemHolder = (ListAdapter.ItemViewHolder) this.holder;
                ListAdapter.ItemListener itemListener = adapter.listener;
                if (itemListener != null) {
                    int position = itemHolder.position;
                    ScanState item = itemHolder.item;
                    ComboListFragment itemsFragment = (ComboListFragment) itemListener;
                    ComboListFragment.ComboListListener actionModeCallback = itemsFragment.listener;
                    // With no listener the toggle is always allowed; with one, only in selection
                    // mode. A null combos list blocks the toggle, but the method still returns
                    // true.
                    if ((actionModeCallback == null || actionModeCallback.isSelectionMode()) && itemsFragment.combos != null) {
                        item.selected = !item.selected;
                        // Redraws only this row so its new selected state shows, using the
                        // position stored in the holder.
                        itemsFragment.adapter.notifyItemChanged(position);
                        // Counted after the flip, so the count includes this row's new state.
                        int selectedItemsCount = itemsFragment.countSelected();
                        // Zero means the last selected row was just cleared, and onDataChanged
                        // lets the listener react to the empty selection.
                        if (selectedItemsCount == 0) {
                            ComboListFragment.ComboListListener actionModeCallback2 = itemsFragment.listener;
                            if (actionModeCallback2 != null) {
                                actionModeCallback2.onDataChanged();
                            }
                        } else if (selectedItemsCount == 1 && item.selected) {
                            ComboListFragment.ComboListListener actionModeCallback3 = itemsFragment.listener;
                            if (actionModeCallback3 != null) {
                                actionModeCallback3.onNoEntries();
                            }
                        }
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
                // false leaves the press unhandled when the adapter has no listener.
                return false;
            }
            case 2: {
                PinCodeListAdapter adapter = (PinCodeListAdapter) this.owner;
                PinCodeListAdapter.PinCodeViewHolder pinHolder = (PinCodeListAdapter.PinCodeViewHolder) this.holder;
                if (adapter.listener != null) {
                    ScanState item = pinHolder.item;
                    PinCodeListFragment pinListFragment = (PinCodeListFragment) adapter.listener;
                    // Same rules as for list items, applied to PIN codes.
                    if ((pinListFragment.listener == null || pinListFragment.listener.isSelectionMode()) && pinListFragment.entries != null) {
                        item.selected = !item.selected;
                        pinListFragment.adapter.notifyItemChanged(pinHolder.position);
                        // The PIN branch uses entries as its loaded-list check and the same
                        // counting rule as the combo branch.
                        int selectedItemsCount = pinListFragment.countSelected();
                        if (selectedItemsCount == 0) {
                            if (pinListFragment.listener != null) {
                                pinListFragment.listener.onDataChanged();
                            }
                        } else if (selectedItemsCount == 1 && item.selected) {
                            if (pinListFragment.listener != null) {
                                pinListFragment.listener.onNoEntries();
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
            default: {
                LoginAccountListAdapter adapter = (LoginAccountListAdapter) this.owner;
                LoginAccountListAdapter.LoginAccountViewHolder accountHolder = (LoginAccountListAdapter.LoginAccountViewHolder) this.holder;
                LoginAccountListAdapter.OnLoginAccountClickListener onLoginAccountClickListener = adapter.listener;
                if (onLoginAccountClickListener != null) {
                    int position2 = accountHolder.position;
                    ScanState item2 = accountHolder.item;
                    LoginAccountListFragment loginAccountsFragment = (LoginAccountListFragment) onLoginAccountClickListener;
                    LoginAccountListFragment.LoginAccountListCallbacks actionModeCallback = loginAccountsFragment.listener;
                    // A null accounts list blocks the toggle, as combos and entries do in the
                    // other branches.
                    if ((actionModeCallback == null || actionModeCallback.isSelectionMode()) && loginAccountsFragment.accounts != null) {
                        item2.selected = !item2.selected;
                        loginAccountsFragment.adapter.notifyItemChanged(position2);
                        int selectedItemsCount2 = loginAccountsFragment.countSelected();
                        if (selectedItemsCount2 == 0) {
                            LoginAccountListFragment.LoginAccountListCallbacks actionModeCallback5 = loginAccountsFragment.listener;
                            if (actionModeCallback5 != null) {
                                actionModeCallback5.onDataChanged();
                            }
                        } else if (selectedItemsCount2 == 1 && item2.selected) {
                            LoginAccountListFragment.LoginAccountListCallbacks actionModeCallback6 = loginAccountsFragment.listener;
                            if (actionModeCallback6 != null) {
                                actionModeCallback6.onNoEntries();
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        }
    }
}
