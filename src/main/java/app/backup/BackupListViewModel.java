/*
 * Creates the backup list LiveData lazily and starts a load on the first request or whenever
 * reload is true. Clearing the ViewModel empties the loaded list in place.
 */
package app.backup;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class BackupListViewModel extends ViewModel {
    public BackupListLiveData backups;

    @Override
    public void onCleared() {
        if ( backups != null ) {
            final Result<ArrayList<SyncText>> result = backups.getValue();
            if ( ( result != null ) && ( result.value != null ) ) {
                result.value.clear();
            }
        }
    }

    public BackupListLiveData getBackups(final boolean reload ) {
        if (backups == null) {
            backups = new BackupListLiveData();
            // The LiveData is returned at once, and its value stays null until the task delivers a
            // result.
            new BackupListLiveData.LoadBackupsTask(backups).execute();
        }
        else if ( reload ) {
            new BackupListLiveData.LoadBackupsTask(backups).execute();
        }
        return backups;
    }
}
