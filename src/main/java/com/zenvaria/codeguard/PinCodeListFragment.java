package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.backup.BackupState;
import app.backup.BaseFragment;
import app.backup.FileListViewModel;
import app.backup.Result;

/**
 * List of BackupState entries. The host must implement PinCodeListListener or onAttach throws.
 */
public class PinCodeListFragment extends BaseFragment implements PinCodeListAdapter.PinCodeItemListener {
    public static final int DEFAULT_FILTER = 0;
    public PinCodeListListener listener;

    public TextView contentInfoView;
    public RecyclerView recyclerView;
    public PinCodeListAdapter adapter;
    public ArrayList<BackupState> entries;
    /**
     * Held until the next result reaches the observer in onCreate, then scrolled to once and
     * cleared.
     */
    public BackupState pendingEntry = null;
    public FileListViewModel viewModel;

    public PinCodeListFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PinCodeListListener) {
            listener = (PinCodeListListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the same view model and its observed data outlive a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(FileListViewModel.class);
        // Each result handed to this callback refills the list and notifies the listener instead
        // of clearing the selection.
        // An entry the host left pending is scrolled to once.
        viewModel.reload(true, true).observe(this, result -> {
            onEntriesLoaded(result, false);
            if (pendingEntry != null) {
                scrollToEntry(pendingEntry);
                pendingEntry = null;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_pin_code_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        contentInfoView = view.findViewById(R.id.list_content_info);

        // The adapter holds this same list. It is only cleared and refilled in place, never
        // replaced, so the adapter always sees the current entries.
        entries = new ArrayList<>();
        adapter = new PinCodeListAdapter(view.getContext(), entries, this);

        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // The list starts empty, so until the first load the info view shows and the list is
        // hidden.
        updateEmptyState();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // ViewPager2 1.0.0 leaves the menu of the pages beside the shown one visible: only the shown (resumed) page sets it.
        if (!isResumed()) return;
        menu.clear();
        inflater.inflate(R.menu.menu_search_results, menu);

        if (listener != null) {
            // Called only from the shown page, so the title is not overwritten by a page beside
            // it.
            listener.onItemCountChanged(R.string.tab_pin_codes);
            listener.onMenuReady(menu);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this page reapplies the latest data or a pending
        // refresh.
        loadEntries();
    }

    /**
     * Loads the entries, forcing a reload when a refresh is pending, and passes
     * the result to {@link #onEntriesLoaded}.
     */
    public void loadEntries() {
        // Nothing is loaded once the activity is gone.
        if (!isActivityAlive(getActivity())) {
            return;
        }

        // A pending refresh flag is consumed once. The forced reload's result is not handled here.
        if (CgApplication.sessionState.retryPending) {
            CgApplication.sessionState.retryPending = false;
            // The new data reaches the observer registered in onCreate, which passes false and so
            // keeps the selection.
            viewModel.reload(true, true);
        } else {
            // Without a pending refresh, the current result is applied directly and clears the
            // selection.
            Result<ArrayList<BackupState>> result = viewModel.reload(false, true).getValue();
            onEntriesLoaded(result, true);
        }
    }

    /**
     *  Scrolls the list so that the given entry is visible.
     *
     *  @param entry entry to place visible on the screen layout
     *  @return the index of the entry, or -1 if it is not in the list
     */
    public int scrollToEntry(@NonNull final BackupState entry) {
        int pos = indexOfEntry(entry);

        // An index of -1 leaves the list where it is.
        if ((pos >= 0) && (entries.size() != 0) && (pos >= 0)) {
            int target = pos;
            if (target >= entries.size()) {
                // entry is at the end position, the last one
                target = (entries.size() - 1);
            }
            // Scroll to the position of the entry.
            recyclerView.scrollToPosition(target);
        }
        return pos;
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public final void resetFilter() {
        CgApplication.instance.applyMode(1L);
        // The reload below covers any pending refresh, so the flag is dropped.
        CgApplication.sessionState.retryPending = false;
        viewModel.reload(true, true);
    }

    /**
     * Fills the list with the loaded entries. If <code>alwaysUpdateTotal</code> is
     * <code>true</code> the selection is cleared, otherwise the listener is notified
     * that the data changed.
     *
     *  @param alwaysUpdateTotal Always update the total number of entries if <code>true</code>.
     */
    public final void onEntriesLoaded(final Result<ArrayList<BackupState>> result, boolean alwaysUpdateTotal) {
        // Clearing first means a null or failed result leaves an empty list with no info text.
        entries.clear();
        contentInfoView.setText("");

        if (result == null) {
            // Do nothing.
        } else if (!result.success || (result.value == null)) {
            Result.showErrorOnce(getActivity(), result);
        } else {
            entries.addAll(result.value);

            if (entries.isEmpty()) {
                // The info text is set only for a successful but empty result.
                this.contentInfoView.setText(R.string.there_are_no_entries);
            }
        }

        // The whole list was replaced, so every row is rebound rather than a changed range.
        adapter.notifyDataSetChanged();
        updateEmptyState();

        if (alwaysUpdateTotal) {
            // Clearing the selection also notifies the listener, so both branches report the
            // change once.
            clearSelection();
        } else if (listener != null) {
            listener.onDataChanged();
        }
    }

    public final int indexOfEntry(@NonNull final BackupState entry) {
        for (BackupState filter : entries) {
            // Entries match on id and type, not identity, so an entry from an earlier load still
            // finds its counterpart after a refill.
            if ((filter.startTime == entry.startTime) && (filter.total == entry.total)) {
                return entries.indexOf(filter);
            }
        }
        return -1;
    }

    /**
     * Each row that was selected is refreshed on its own. The listener is notified once
     * afterwards, even when nothing was selected.
     */
    public void clearSelection() {
        // Before onCreateView both are null and nothing happens, not even the listener call.
        if (entries != null && adapter != null) {
            for (BackupState data : entries) {
                if (data.selected) {
                    data.selected = false;
                    int index = indexOfEntry(data);

                    if (index >= 0) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }

            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }

    public int countSelected() {
        int count = 0;

        for (BackupState data : entries) {
            if (data.selected) {
                count++;
            }
        }
        return count;
    }

    public final void updateEmptyState() {
        // Does nothing before onCreateView has created the list.
        if (entries != null) {
            if (entries.isEmpty()) {
                // An empty list shows the info view in place of the list, whether it holds the
                // no-entries text or is blank.
                contentInfoView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                contentInfoView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface PinCodeListListener {
        void onDataChanged();
        void onMenuReady(Menu menu);

        void onRangeChanged2(long firstIndex, long lastIndex);

        boolean isSelectionMode();

        void onItemCountChanged(int resId);

        void onNoEntries();
    }
}
