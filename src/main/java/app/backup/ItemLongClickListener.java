package app.backup;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvaria.codeguard.ItemsFragment;
import com.zenvaria.codeguard.ListAdapter;
import com.zenvaria.codeguard.LoginAccountListAdapter;
import com.zenvaria.codeguard.LoginAccountsFragment;

/**
 * Toggles the selection of an item; variant 0 serves a {@link ListAdapter}, any other a {@link LoginAccountListAdapter}.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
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
                // Returns true, consuming the long press, whenever a listener exists, even when
                // selection is not allowed.
                if (itemListener != null) {
                    int position = itemHolder.position;
                    Page item = itemHolder.item;
                    ItemsFragment itemsFragment = (ItemsFragment) itemListener;
                    ItemsFragment.Listener actionModeCallback = itemsFragment.listener;
                    // Selection may toggle when no listener exists or the listener allows it, and
                    // only once items are loaded.
                    if ((actionModeCallback == null || actionModeCallback.isSelectionAllowed()) && itemsFragment.items != null) {
                        item.selected = !item.selected;
                        itemsFragment.adapter.a.c(position, 1, null);
                        int selectedItemsCount = itemsFragment.getSelectedCount();
                        // Reaching zero selected ends the selection mode.
                        if (selectedItemsCount == 0) {
                            ItemsFragment.Listener actionModeCallback2 = itemsFragment.listener;
                            if (actionModeCallback2 != null) {
                                actionModeCallback2.onSelectionCleared();
                            }
                        } else if (selectedItemsCount == 1 && item.selected) {
                            ItemsFragment.Listener actionModeCallback3 = itemsFragment.listener;
                            if (actionModeCallback3 != null) {
                                actionModeCallback3.onSelectionStarted();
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
                    Page item2 = accountHolder.item;
                    LoginAccountsFragment loginAccountsFragment = (LoginAccountsFragment) onLoginAccountClickListener;
                    LoginAccountsFragment.Listener actionModeCallback4 = loginAccountsFragment.listener;
                    // Same rules as for list items, applied to login accounts.
                    if ((actionModeCallback4 == null || actionModeCallback4.isSelectionAllowed()) && loginAccountsFragment.accounts != null) {
                        item2.selected = !item2.selected;
                        loginAccountsFragment.adapter.a.c(position2, 1, null);
                        int selectedItemsCount2 = loginAccountsFragment.getSelectedCount();
                        if (selectedItemsCount2 == 0) {
                            LoginAccountsFragment.Listener actionModeCallback5 = loginAccountsFragment.listener;
                            if (actionModeCallback5 != null) {
                                actionModeCallback5.onSelectionCleared();
                            }
                        } else if (selectedItemsCount2 == 1 && item2.selected) {
                            LoginAccountsFragment.Listener actionModeCallback6 = loginAccountsFragment.listener;
                            if (actionModeCallback6 != null) {
                                actionModeCallback6.onSelectionStarted();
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
