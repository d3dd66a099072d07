package app.backup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenvaria.codeguard.CgApplication;

import java.util.ArrayList;

/**
 * Holds the PIN code list, loaded off the main thread; same contract as ListViewModel.
 */
public class FileListViewModel extends ViewModel {
    /**
     * Null until the first reload. After that it is created once and kept for the life of the
     * model.
     */
    public MutableLiveData<Result<ArrayList<BackupState>>> entries;

    @Override
    public void onCleared() {
        // Clear the cached list so that it is not kept once this model is cleared.
        if (entries != null && entries.getValue() != null && entries.getValue().value != null) {
            entries.getValue().value.clear();
        }
    }

    /**
     * A new list only starts loading when launch is true. An existing list is only reloaded when
     * refresh is true.
     */
    public LiveData<Result<ArrayList<BackupState>>> reload(boolean refresh, boolean launch) {
        if (entries == null) {
            entries = new MutableLiveData<>();
            // With launch false the live data stays empty until a later reload with refresh set.
            if (launch) {
                new LoadTask(entries).execute();
            }
        } else if (refresh) {
            // The task fills the same live data, so observers of the returned object see each
            // reload.
            new LoadTask(entries).execute();
        }
        return entries;
    }

    public static class LoadTask extends BackgroundTask<Void, Result<ArrayList<BackupState>>> {
        public final MutableLiveData<Result<ArrayList<BackupState>>> target;

        public LoadTask(MutableLiveData<Result<ArrayList<BackupState>>> target) {
            this.target = target;
        }

        @Override
        public Result<ArrayList<BackupState>> doInBackground() {
            // Runs off the main thread. Success or error comes back inside the Result.
            return CgApplication.instance.getDatabase().getAllPinEntries(CgApplication.instance.cipherSpec);
        }

        @Override
        public void onPostExecute(Result<ArrayList<BackupState>> result) {
            // setValue needs the main thread, which is where onPostExecute runs.
            target.setValue(result);
        }
    }
}
