/*
 * Shows a list of combo entries in a RecyclerView, with a text view that replaces the list when it
 * is empty. Data comes from a BackupListViewModel: onCreate observes its LiveData, and each
 * onResume calls loadCombos. loadCombos either requests a reload, when the application's session
 * state flags sync as enabled, or applies the cached value through applyCombos. applyCombos
 * refills the one combos list given to the adapter, then clears any selection and reports
 * onDataChanged to the host, which must implement ComboListListener and is dropped on detach.
 */
package com.zenvaria.codeguard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.backup.BackupListViewModel;
import app.backup.BaseFragment;
import app.backup.Prefs;
import app.backup.Result;
import app.backup.ScanState;
import app.backup.SyncText;

public class ComboListFragment extends BaseFragment implements ListAdapter.ItemListener
{
	public static final int DEFAULT_COUNT = 0;

	public ArrayList<SyncText> combos;
	public RecyclerView recyclerView;
	public ListAdapter adapter;
	public TextView emptyText;

	public BackupListViewModel viewModel;
	public ScanState pendingCombo = null;

	/**
	 * The listener is set up to receive notifications for actions
	 * that happen in the fragment.
	 */
	public interface ComboListListener
	{
		void onMenuReady(Menu menu);
		void onItemCountChanged(int nameResId);
		void onNoEntries();
		void onDataChanged();
		boolean isSelectionMode();
		void onComboMerged(long count, long id);
		void onComboSplit(long count, long id);
	}

	public ComboListListener listener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The view model is scoped to this fragment, and getBackups(true) is observed with the
		// fragment, not its view, as lifecycle owner.
		viewModel = new ViewModelProvider(this).get(BackupListViewModel.class);
		viewModel.getBackups(true).observe(this, new Prefs(this, 0));
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Only a resumed fragment rebuilds the menu; clearing it first drops items already present
		// before this fragment's menu is inflated, and the host then receives the tab title and
		// the finished menu.
		if (!isResumed()) return;
		menu.clear();
		inflater.inflate(R.menu.menu_search_results, menu);
		if (listener != null)
		{
			listener.onItemCountChanged(R.string.tab_combos);
			listener.onMenuReady(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true); // allow this fragment to use its onCreateOptionsMenu
		View view = inflater.inflate(R.layout.fragment_combo_list, container, false);

		recyclerView = view.findViewById(R.id.list);
		emptyText = view.findViewById(R.id.list_content_info);

		// applyCombos clears and refills this same instance rather than assigning a new one, then
		// notifies the adapter built from it.
		combos = new ArrayList<>();
		adapter = new ListAdapter(view.getContext(), combos, this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		// The list starts empty, so the empty text shows until data is applied.
		updateEmptyState();

		return view;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		// The host must implement ComboListListener; any other context fails at attach time with a
		// RuntimeException.
		if (context instanceof ComboListListener)
		{
			listener = (ComboListListener)context;
		}
		else
		{
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		loadCombos();
	}

	public void loadCombos()
	{
		Activity activity = getActivity();
		if (!isActivityAlive(activity))
		{
			return;
		}

		// reload the combo list when it is flagged as changed
		if (CgApplication.sessionState.isSyncEnabled())
		{
			// refreshCombos clears the flag before requesting, so the next resume takes the cached
			// branch unless the flag is set again.
			refreshCombos();
		}
		else
		{
			// otherwise use the cached combo list
			applyCombos(viewModel.getBackups(false).getValue(), true);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}


	public final void removeCombo(long comboId)
	{
		// After the application handles the id, the list is reloaded through the view model rather
		// than edited locally.
		CgApplication.instance.applyMode(comboId);
		refreshCombos();
	}

	public void clearSelection()
	{
		// Before onCreateView both are null and nothing happens, not even onDataChanged.
		if (combos!=null && adapter!=null)
		{
			// For each selected item, only the first position with the same item key and type is
			// redrawn. onDataChanged fires once afterwards, even if nothing was selected.
			for (SyncText item : combos)
			{
				if (item.selected)
				{
					item.selected = false;

					// scan for the matching entry in the list
					int index = -1;
					for (SyncText site : combos)
					{
						// Entries are matched by startTime and total, not by reference; indexOf
						// then looks up that entry's position.
						if (site.startTime==item.startTime && site.total==item.total)
						{
							index = combos.indexOf(site);
							break;
						}
					}

					if (index >= 0)
					{
						adapter.notifyItemChanged(index);
					}
				}
			}
			if (listener!=null)
			{
				listener.onDataChanged();
			}
		}
	}

	public void scrollToTop()
	{
		if (recyclerView != null)
		{
			recyclerView.scrollToPosition(0);
		}
	}

	public final void refreshCombos()
	{
		CgApplication app = CgApplication.instance;
		app.sessionState.setSyncEnabled(false);
		viewModel.getBackups(true);
	}

	public final void applyCombos(Result<ArrayList<SyncText>> result, boolean applySelection)
	{
		// Clearing first means a null or failed result leaves an empty list with blank empty text;
		// only a successful empty result shows the no-entries message.
		combos.clear();

		emptyText.setText("");

		if (result != null)
		{
			if (result.success && result.value != null)
			{
				combos.addAll(result.value);
				if (combos.isEmpty())
				{
					emptyText.setText(R.string.there_are_no_entries);
				}
			}
			else
			{
				Result.showErrorOnce(getActivity(), result);
			}
		}

		adapter.notifyDataSetChanged();
		updateEmptyState();
		// Either way a non-null listener hears onDataChanged once: clearSelection fires it itself,
		// so the direct call serves only the other branch.
		if (applySelection)
		{
			clearSelection();
		}
		else if (listener != null)
		{
			listener.onDataChanged();
		}
	}

	public final void updateEmptyState()
	{
		// update empty-list indicator
		if (combos !=null)
		{
			// Does nothing before onCreateView, while combos is still null.
			if (combos.isEmpty())
			{
				emptyText.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}
			else
			{
				emptyText.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	public int countSelected()
	{
		int selected = 0;
		// Requires onCreateView to have run, since combos is created there.
		for (SyncText item : combos)
		{
			if (item.selected)
			{
				++selected;
			}
		}
		return selected;
	}
}
