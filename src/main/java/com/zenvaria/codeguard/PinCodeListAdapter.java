/*
 * Binds a list of BackupState items to RecyclerView rows, each showing the item's header, primary
 * and secondary values. The row background shows the selected flag, the note row is hidden when
 * the secondary value is empty, and the divider is hidden on the last row. Each bind stores the
 * position and item on the holder and attaches new click and long-click listeners built from the
 * adapter and that holder. The view type is the layout resource id, so onCreateViewHolder can
 * inflate it directly.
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

import app.backup.BackupState;
import app.backup.DeleteBackupClickListener;
import app.backup.ItemLongClickListener;

/**
 * RecyclerView Adapter for displaying a list of pin codes.
 */
public class PinCodeListAdapter  extends RecyclerView.Adapter {
    /**
     * Both colours are read once in the constructor and passed to each holder, so later colour
     * changes do not affect this adapter.
     */
    public final int defaultColor;
    public final int selectedColor;
    /**
     * Stored as passed; the adapter reads it on each bind and count.
     */
    public final List<BackupState> items;
    public final PinCodeItemListener listener;

    public PinCodeListAdapter(Context context,
                              List<BackupState> items,
                              PinCodeItemListener listener) {
        this.items = items;
        this.listener = listener;
        this.defaultColor = SettingsFragment.getBackgroundColor(context);
        this.selectedColor = ContextCompat.getColor(context, R.color.myMarkItemColor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new PinCodeViewHolder(view, this.defaultColor, this.selectedColor);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The text size is read on every bind, so it takes effect as rows are rebound.
        int textSize = SettingsFragment.getListTextSize();
        PinCodeViewHolder mainHolder = (PinCodeViewHolder)holder;
        // For example, with 3 items, positions 0 and 1 give false and position 2 gives true.
        boolean last = (position < items.size() - 1) ? false : true;

        BackupState item = items.get(position);

        // Position and item are kept on the holder for the listeners attached below.
        mainHolder.position = position;
        mainHolder.item = item;

        int color;
        if (item.selected) {
            color = mainHolder.selectedColor;
        } else {
            color = mainHolder.defaultColor;
        }
        mainHolder.rootView.setBackgroundColor(color);

        mainHolder.nameText.setText(mainHolder.item.header.value);
        mainHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        mainHolder.pinText.setText(mainHolder.item.primary.value);
        mainHolder.pinText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        mainHolder.noteText.setText(mainHolder.item.secondary.value);
        mainHolder.noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // A zero-length secondary value hides the note view, so no empty line is left in the row.
        mainHolder.noteText.setVisibility((item.secondary.length() == 0) ? View.GONE : View.VISIBLE);
        mainHolder.divider.setVisibility(last ? View.GONE : View.VISIBLE);

        // New listeners are created on every bind so they refer to the holder's current item and
        // position.
        mainHolder.rootView.setOnClickListener(new DeleteBackupClickListener(this, mainHolder));
        mainHolder.rootView.setOnLongClickListener(new ItemLongClickListener(this, mainHolder, 2));
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same layout id, so there is a single view type, which
        // onCreateViewHolder inflates.
        return R.layout.fragment_pin_code_list_item;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Defines an interface for notifying the user of interaction events.
     */
    public interface PinCodeItemListener {
    }

    /**
     * View holder for used in conjunction with RecycleView.
     */
    public static class PinCodeViewHolder extends RecyclerView.ViewHolder {
        public final int defaultColor;
        public final int selectedColor;
        public final View rootView;
        public final View divider;
        public final TextView nameText;
        public final TextView pinText;
        public final TextView noteText;
        /**
         * Updated on every bind, so they always describe the row's current contents.
         */
        public int position;
        public BackupState item;

        public PinCodeViewHolder(View rootView, int defaultColor, int selectedColor) {
            super(rootView);

            this.rootView = rootView;
            this.defaultColor = defaultColor;
            this.selectedColor = selectedColor;
            // Looked up once per holder, so binding only sets values and does not search the view
            // tree again.
            this.divider = rootView.findViewById(R.id.job_divider);
            this.nameText = (TextView)rootView.findViewById(R.id.item_name);
            this.pinText = (TextView)rootView.findViewById(R.id.pin_code);
            this.noteText = (TextView)rootView.findViewById(R.id.note);
        }
    }
}
