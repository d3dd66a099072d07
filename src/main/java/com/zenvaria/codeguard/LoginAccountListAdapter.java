/*
 * Binds a list of login account items to RecyclerView rows, with one holder per row keeping that
 * row's views. getItemViewType picks the row layout from the list layout setting, and each bind
 * applies the text size from settings and a background from the item's selected flag. Clicks and
 * long clicks on a row go to ItemClickListener and ItemLongClickListener, built with the adapter
 * and the holder.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.backup.ItemClickListener;
import app.backup.ItemLongClickListener;
import app.backup.SyncItem;

public class LoginAccountListAdapter extends RecyclerView.Adapter<LoginAccountListAdapter.LoginAccountViewHolder> {

    /**
     * The list is held by reference, so changes to it show only after the usual RecyclerView
     * notify calls.
     */
    public final OnLoginAccountClickListener listener;
    public final List<SyncItem> items;
    /**
     * Read once in the constructor, so a later change of the background setting needs a new
     * adapter.
     */
    public final int defaultBackground;
    public final int markColor;

    public static class LoginAccountViewHolder extends RecyclerView.ViewHolder {

        /**
         * position and item are refreshed on every bind, so click listeners read the row's current
         * data.
         */
        public int position;
        public SyncItem item;

        public final View itemView;
        public final int defaultBackground;
        public final int markedBackground;
        public final TextView itemNameText;
        public final TextView userIdText;
        public final TextView passwordText;
        public final TextView line3Text;
        public final TextView line4Text;
        public final View divider;

        /**
         * Looks up all row views once per holder; both row layouts must contain these ids.
         */
        private LoginAccountViewHolder(View itemView, final int defaultBackground, final int markedBackground) {
            super(itemView);

            this.itemView = itemView;
            this.defaultBackground = defaultBackground;
            this.markedBackground = markedBackground;
            this.divider = itemView.findViewById(R.id.job_divider);
            this.itemNameText = itemView.findViewById(R.id.item_name);
            this.userIdText = itemView.findViewById(R.id.user_id);
            this.passwordText = itemView.findViewById(R.id.password);
            this.line3Text = itemView.findViewById(R.id.line3);
            this.line4Text = itemView.findViewById(R.id.line4);
        }
    }

    public LoginAccountListAdapter(Context context, List<SyncItem> items, OnLoginAccountClickListener listener) {
        this.items = items;
        this.listener = listener;

        this.defaultBackground = SettingsFragment.getBackgroundColor(context);
        this.markColor = ContextCompat.getColor(context, R.color.myMarkItemColor);
    }

    // inflates the row layout from xml when needed
    @Override
    public LoginAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id itself, so it is inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        return new LoginAccountViewHolder(view, defaultBackground, markColor);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns one of two layout ids as the view type, the same for every row, so the setting
        // switches all rows at once.
        return SettingsFragment.getLoginListLayout().equals(SettingsFragment.defaultLayoutValue) ? R.layout.fragment_login_account_list_item : R.layout.fragment_login_account_list_item2;
    }

    // binds the data to the textview in each cell
    @Override
    public void onBindViewHolder(final LoginAccountViewHolder holder, final int position) {
        final int textSize = SettingsFragment.getListTextSize();

        final SyncItem item = items.get(position);
        // True for the final row, whose divider is hidden below.
        final boolean lastOne = position >= items.size() - 1;

        holder.position = position;
        holder.item = item;

        // Each bind resets the background, so a recycled row never keeps a previous item's mark.
        holder.itemView.setBackgroundColor(item.selected ? holder.markedBackground : holder.defaultBackground);

        holder.itemNameText.setText(holder.item.header.value);
        holder.itemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.userIdText.setText(holder.item.firstRange.value);
        holder.userIdText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.passwordText.setText(holder.item.secondRange.value);
        holder.passwordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.line3Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.line4Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // display server and/or note in third and fourth line
        if (holder.item.fourthRange.length() > 0) {
            holder.line3Text.setText(holder.item.fourthRange.value);
            holder.line3Text.setVisibility(View.VISIBLE);

            if (holder.item.fifthRange.length() > 0) {
                holder.line4Text.setText(holder.item.fifthRange.value);
                holder.line4Text.setVisibility(View.VISIBLE);
            }
            else {
                holder.line4Text.setVisibility(View.GONE);
            }
        }
        else {
            if (holder.item.fifthRange.length() > 0) {
                holder.line3Text.setText(holder.item.fifthRange.value);
                holder.line3Text.setVisibility(View.VISIBLE);
            }
            else {
                holder.line3Text.setVisibility(View.GONE);
            }
            holder.line4Text.setVisibility(View.GONE);
        }

        // if last one, remove divider
        holder.divider.setVisibility((lastOne) ? View.GONE : View.VISIBLE);

        // New listener objects are made on every bind and replace the ones from the previous item.
        holder.itemView.setOnClickListener(new ItemClickListener(this, holder, 1));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, 1));
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Declares no methods.
     */
    public interface OnLoginAccountClickListener {
    }
}
