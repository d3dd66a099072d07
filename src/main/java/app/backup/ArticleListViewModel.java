/*
 * LiveData holding the result of loading every account from the application database.
 * ArticleListViewModel.ArticleListLoadTask reads the list in doInBackground, using the
 * application's cipherSpec, and passes it to the view model's setValue in onPostExecute.
 */
package app.backup;

import androidx.lifecycle.MutableLiveData;

import com.zenvaria.codeguard.CgApplication;

import java.util.ArrayList;

public class ArticleListViewModel extends MutableLiveData<Result<ArrayList<SyncItem>>> {

    public static class ArticleListLoadTask extends BackgroundTask {
        public final ArticleListViewModel viewModel;

        public ArticleListLoadTask(ArticleListViewModel viewModel){
            this.viewModel = viewModel;
        }
        @Override
        public Object doInBackground() {
            Result<ArrayList<SyncItem>> entries = null;
            entries = CgApplication.instance.getDatabase().getAllAccounts(CgApplication.instance.cipherSpec);
            return entries;
        }
        @Override
        public void onPostExecute(Object result) {
            // The unchecked cast holds because doInBackground returns only what getAllAccounts
            // produced. LiveData.setValue must run on the main thread, so onPostExecute has to be
            // called there.
            Result<ArrayList<SyncItem>> entries = (Result<ArrayList<SyncItem>>)result;
            viewModel.setValue(entries);
        }
    }
}
