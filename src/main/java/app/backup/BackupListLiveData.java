/*
 * Holds the result of loading all combo entries from the app database with the app's cipher spec.
 * LoadBackupsTask reads them on the executor, and its onPostExecute publishes them with setValue.
 */
package app.backup;

import androidx.lifecycle.MutableLiveData;

import com.zenvaria.codeguard.CgApplication;

import java.util.ArrayList;

public class BackupListLiveData extends MutableLiveData<Result<ArrayList<SyncText>>> {

	public static class LoadBackupsTask extends BackgroundTask {

		public LoadBackupsTask(final BackupListLiveData mapLocations) {
			owner = mapLocations;
		}

		@Override
		public Object doInBackground() {
			return CgApplication.instance.getDatabase().getAllComboEntries(CgApplication.instance.cipherSpec);
		}

		@Override
		public void onPostExecute(Object result) {
			final Result<ArrayList<SyncText>> entries = (Result<ArrayList<SyncText>>) result;
			owner.setValue(entries);
		}

		public final BackupListLiveData owner;
	}

	@Override
	public void onActive() {
	}

	@Override
	public void onInactive() {
	}
}
