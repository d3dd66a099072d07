/*
 * Shows SyncItem accounts in a RecyclerView backed by a ListViewModel cache, and reports data,
 * menu and selection events to the hosting activity through LoginAccountListCallbacks. The view
 * model and its observer are set up in onCreate, while the list, adapter and views are created in
 * onCreateView. The adapter shares the accounts list, so each change is followed by a notify call.
 * applyResult refills the list from a Result, and onResume either requests the cache again or
 * reapplies its current value. Selection lives in each item's selected flag, which clearSelection
 * resets.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.backup.BaseFragment;
import app.backup.ListViewModel;
import app.backup.Prefs;
import app.backup.Result;
import app.backup.SyncItem;

public class LoginAccountListFragment extends BaseFragment
        implements LoginAccountListAdapter.OnLoginAccountClickListener {

    public static final int DEFAULT_MODE = 0;
    public LoginAccountListCallbacks listener;
    public ListViewModel viewModel;
    public LoginAccountListAdapter adapter;
    public RecyclerView recyclerView;
    public TextView contentInfoView;
    public ArrayList<SyncItem> accounts;
    public SyncItem selectedItem = null;


    public void refreshOnResume() {
        if (!isActivityAlive(getActivity())) return;
        // An offline flag on the shared session state is consumed here: it is reset and the cache
        // is requested again. Otherwise the cache's current value is applied at once with the
        // selection cleared.
        if (CgApplication.sessionState.offline) {
            CgApplication.sessionState.offline = false;
            viewModel.getOrCreateCache(true, true);
        } else {
            applyResult(viewModel.getOrCreateCache(false, true).getValue(), true);
        }
    }

    public int scrollToAccount(SyncItem account) {
        int index = indexOfAccount(account);
        // Returns -1 without scrolling when no matching account is found; an index beyond the list
        // is clamped to the last position.
        if (index >= 0 && !accounts.isEmpty()) {
            if (index >= 0 && index >= accounts.size())
                index = accounts.size() - 1;
            recyclerView.scrollToPosition(index);
        }
        return index;
    }

    public final void reloadAccounts() {
        CgApplication.instance.applyMode(2L);
        CgApplication.sessionState.offline = false;
        viewModel.getOrCreateCache(true, true);
    }

    public final void applyResult(Result<ArrayList<SyncItem>> result, boolean clearSelection) {
        accounts.clear();
        // The info text is cleared first, so a null result leaves an empty list with no message,
        // while an empty successful result shows the no-entries text.
        contentInfoView.setText("");
        if (result != null) {
            if (result.success && result.value != null) {
                accounts.addAll(result.value);
                if (accounts.isEmpty())
                    contentInfoView.setText(R.string.there_are_no_entries);
            } else {
                Result.showErrorOnce(getActivity(), result);
            }
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
        // Either branch reaches the listener, because clearSelection calls onDataChanged itself
        // once the adapter exists.
        if (clearSelection) {
            clearSelection();
        } else if (listener != null) {
            listener.onDataChanged();
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Accounts match on equal startTime and endTime only, so the first item with the same range
     * wins.
     */
    public final int indexOfAccount(SyncItem account) {
        for (SyncItem loopAccount : accounts)
            if (loopAccount.startTime == account.startTime && loopAccount.endTime == account.endTime)
                return accounts.indexOf(loopAccount);
        return -1;
    }

    public int countSelected() {
        int count = 0;
        for (SyncItem account : accounts)
            if (account.selected) {
                count++;
            }
        return count;
    }


    public void clearSelection() {
        if (accounts != null && adapter != null) {
            for (SyncItem account : accounts)
                if (account.selected) {
                    account.selected = false;
                    // Each cleared row is redrawn on its own instead of the whole list, and the
                    // listener is told once after the loop.
                    int index = indexOfAccount(account);
                    if (index >= 0)
                        adapter.notifyItemChanged(index);
                }
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }
    public interface LoginAccountListCallbacks {
        void onDataChanged();
        boolean isSelectionMode();
        void onMenuReady(Menu menu);
        void onNoEntries();
        void onRangeChanged(long start, long end);
        void onItemCountChanged(int tab_count);
    }
    public LoginAccountListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callbacks, or attaching throws a RuntimeException.
        if (context instanceof LoginAccountListCallbacks) {
            listener = (LoginAccountListCallbacks) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewModel = new ViewModelProvider(this).get(ListViewModel.class);
        // Observing with the fragment as lifecycle owner keeps the observer registered until the
        // fragment is destroyed.
        this.viewModel.getOrCreateCache(true, true).observe(this, new Prefs(this, 1));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is rebuilt only while the fragment is resumed, and clearing it first keeps
        // items from an earlier inflation from being duplicated.
        if (!isResumed()) return;
        menu.clear();
        inflater.inflate(R.menu.menu_search_results, menu);
        if (listener != null) {
            listener.onItemCountChanged(R.string.tab_login_accounts);
            listener.onMenuReady(menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_login_account_list, container, false);
        recyclerView = rootView.findViewById(R.id.list);
        contentInfoView = rootView.findViewById(R.id.list_content_info);
        // The adapter receives this same list, so applyResult and clearSelection change what it
        // shows.
        accounts = new ArrayList<>();
        adapter = new LoginAccountListAdapter(rootView.getContext(), accounts, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The new list is empty, so the info view starts visible and the list hidden.
        updateEmptyState();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps later callbacks from reaching a detached activity;
        // every use of it checks for null.
        listener = null;
    }
    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();

    }


    public final void updateEmptyState() {
        // The null check covers calls made before onCreateView has created the list.
        if (accounts != null) {
            if (accounts.isEmpty()) {
                contentInfoView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                contentInfoView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
