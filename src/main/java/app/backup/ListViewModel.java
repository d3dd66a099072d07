package app.backup;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class ListViewModel extends ViewModel {
    public ArticleListViewModel liveCache;

    @Override
    public void onCleared() {
        // Clear the cached list so that it is not kept once this model is cleared.
        if(liveCache != null) {
            // The cast is unchecked, and the value is assumed to hold an ArrayList.
            Result encRes = (Result) liveCache.getValue();
            if (encRes != null && encRes.value != null) {
                ((ArrayList) encRes.value).clear();
            }
        }
    }

    /**
     * A new cache only starts loading when launchTask is true. An existing cache is only reloaded
     * when refresh is true. Each call that loads starts a new task on the same cache.
     */
    public ArticleListViewModel getOrCreateCache(boolean refresh, boolean launchTask) {
        if(liveCache == null) {
            // No cache yet. Create a new one.
            liveCache = new ArticleListViewModel();
            if(launchTask) {
                ArticleListViewModel.ArticleListLoadTask task =
                        new ArticleListViewModel.ArticleListLoadTask(liveCache);
                task.execute();
            }
        } else if(refresh) {
            // Cache exists, but the caller wants to re-run the list load task to refresh the cache.
            ArticleListViewModel.ArticleListLoadTask task =
                    new ArticleListViewModel.ArticleListLoadTask(liveCache);
            task.execute();
        }
        // If the caller doesn't want to refresh, an existing cache suits the caller directly.
        return liveCache;
    }
}
