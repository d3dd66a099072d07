package com.zenvaria.codeguard;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.backup.ItemClickListener;
import app.backup.ItemLongClickListener;
import app.backup.SyncText;

/**
 * Custom adapter used to maintain lists of PIN Code and Account + Password items.
 */
public class ListAdapter extends RecyclerView.Adapter {

    /** Internal implementation of a container holding a list item view. */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The background color relevant for normal items. This makes the color
         * available without recurring look-ups.
         */
        public final int normalColor;

        /**
         * The background color relevant for selected items. This makes the color
         * available without recurring look-ups.
         */
        public final int markedColor;

        /** The view the container associated to this holder. */
        public final View itemView;

        /** The identifier of the current layout. */
        public final int layoutId;

        /** The views for PIN code layout, if used. */
        public ImageView pinImage;
        public TextView pinName;
        public TextView pinCode;
        public ImageView accountImage;
        public TextView accountName;
        public TextView accountUserId;
        public TextView accountPassword;

        /**
         * The horizontal divider for list entries. Hidden for the last item of the list.
         */
        public final View divider;

        /**
         * Creates a holder, looking up the views of the given layout.
         */
        private ItemViewHolder(final View itemView, final int layoutId, final int backgroundColor,
                       final int markColor) {
            super(itemView);
            this.itemView = itemView;
            this.layoutId = layoutId;
            this.normalColor = backgroundColor;
            this.markedColor = markColor;
            this.divider = this.itemView.findViewById(R.id.job_divider);

            if (layoutId == R.layout.fragment_combo_pin_code_list_item) {
                pinImage = itemView.findViewById(R.id.pin_code_image);
                pinName = itemView.findViewById(R.id.pin_name);
                pinCode = itemView.findViewById(R.id.pin_code);
            } else {
                accountImage = itemView.findViewById(R.id.account_image);
                accountName = itemView.findViewById(R.id.account_name);
                accountUserId = itemView.findViewById(R.id.account_user_id);
                accountPassword = itemView.findViewById(R.id.account_password);
            }
        }

        /** Current item displayed. */
        public SyncText item;

        /** Position of this view within the entire list. */
        public int position;
    }

    /** The items listener. */
    public final ItemListener listener;

    /**
     * The list of items to be displayed.
     */
    public final List<SyncText> items;

    /** The background color for normal items. */
    public final int backgroundColor;

    /** The background color for marked/selected items. */
    public final int markColor;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // The text size is read from preferences each time an item is bound, so a changed setting
        // shows up on the next rebind without recreating the adapter.
        final int itemTextSize = SettingsFragment.getListTextSize();
        final SyncText current = items.get(position);
        // The test uses >= rather than == so that a position past the end still hides the divider.
        // The last item has no divider.
        final boolean isLast = position >= (this.items.size() - 1);

        holder.position = position;
        holder.item = current;

        // The colour is set on every bind because holders are reused. Skipping it would carry a
        // marked background over to other items.
        holder.itemView.setBackgroundColor(
                current.selected ? holder.markedColor : holder.normalColor);

        if (holder.layoutId == R.layout.fragment_combo_pin_code_list_item) {
            holder.pinImage.setImageResource(R.drawable.ic_pin_code);
            holder.pinName.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
            holder.pinName.setText(current.header.value);
            holder.pinCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
            holder.pinCode.setText(current.title);
        } else {
            holder.accountImage.setImageResource(R.drawable.ic_login_account);
            holder.accountName.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
            holder.accountName.setText(current.header.value);
            holder.accountUserId.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
            holder.accountUserId.setText(current.title);
            holder.accountPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
            holder.accountPassword.setText(current.summary);
        }

        holder.divider.setVisibility(isLast ? View.GONE : View.VISIBLE);

        // New listeners are attached on each bind so they refer to this holder's current item and
        // position.
        holder.itemView.setOnClickListener(new ItemClickListener(this, holder, 0));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, 0));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int layoutId) {
        final View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(layoutId, parent, false);
        // The view type is the layout resource id itself, so it can be inflated directly and
        // compared in the holder.
        return new ItemViewHolder(itemView, layoutId, backgroundColor, markColor);
    }

    @Override
    public int getItemViewType(final int position) {
        final int layoutId;
        // Type 1 selects the PIN code layout and every other type selects the account layout. The
        // holder's view lookup relies on the same split.
        if (items.get(position).total == 1L) {
            layoutId = R.layout.fragment_combo_pin_code_list_item;
        } else {
            layoutId = R.layout.fragment_combo_login_account_list_item;
        }
        return layoutId;
    }

    /** Listener for item events. */
    public interface ItemListener {

    }

    /**
     * Creates a new list adapter.
     *
     */
    public ListAdapter(final Context context,
                final List<SyncText> items,
                final ItemListener itemsListener) {
        super();
        this.items = items;
        this.listener = itemsListener;
        this.backgroundColor = SettingsFragment.getBackgroundColor(context);
        // The marked colour comes from a fixed colour resource, while the normal colour follows
        // the theme background.
        this.markColor = ContextCompat.getColor(context, R.color.myMarkItemColor);
    }
}
