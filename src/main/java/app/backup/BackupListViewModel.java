package app.backup;

import java.util.ArrayList;

public class BackupListViewModel extends androidx.lifecycle.x_2 {
    public BackupListLiveData backups;

    @Override
    public void a() {
        if ( backups != null ) {
            final KeyResult<ArrayList<SyncText>> result = backups.d();
            if ( ( result != null ) && ( result.value != null ) ) {
                result.value.clear();
            }
        }
    }

    /**
     * The first call creates and loads the data; later calls reload only when asked, and always
     * return the same instance.
     */
    public BackupListLiveData getBackups(final boolean reload ) {
        if (backups == null) {
            backups = new BackupListLiveData();
            new BackupListLiveData.LoadBackupsTask(backups).execute();
        }
        else if ( reload ) {
            new BackupListLiveData.LoadBackupsTask(backups).execute();
        }
        return backups;
    }
}
