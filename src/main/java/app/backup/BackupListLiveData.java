package app.backup;

import com.zenvaria.codeguard.CgApplication;

import java.util.ArrayList;

public class BackupListLiveData extends androidx.lifecycle.p_2<KeyResult<ArrayList<SyncText>>> {

	/**
	 * Loads the sync texts of the current database off the main thread and publishes them to the
	 * owning live data.
	 */
	public static class LoadBackupsTask extends BackgroundTask {

		public LoadBackupsTask(final BackupListLiveData mapLocations) {
			owner = mapLocations;
		}

		@Override
		public Object doInBackground() {
			return CgApplication.manager.getStore().loadSyncTexts(CgApplication.manager.databaseId);
		}

		@Override
		public void onPostExecute(Object result) {
			final KeyResult achvResult = (KeyResult) result;
			// The loaded result is posted to observers from onPostExecute.
			owner.j(achvResult);
		}

		public final BackupListLiveData owner;
	}

	@Override
	public void g() {
	}

	@Override
	public void h() {
	}
}
