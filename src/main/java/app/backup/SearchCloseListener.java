/*
 * Handles closing the main activity's search field. It collapses the action view if there is one,
 * then returns false so the SearchView still runs its own default close handling.
 */
package app.backup;

import android.widget.SearchView;

import com.zenvaria.codeguard.CgMainActivity;

public final class SearchCloseListener implements SearchView.OnCloseListener {
    public final CgMainActivity activity;

    public SearchCloseListener(CgMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onClose() {
        SearchView searchView = activity.searchView;
        if (searchView != null) {
            searchView.onActionViewCollapsed();
        }
        return false;
    }
}
