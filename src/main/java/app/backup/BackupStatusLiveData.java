/*
 * Loads backup status on a background task and publishes it on this LiveData as a Result.
 * LoadBackupInfoTask creates an empty BackupInfo in onPreExecute and fills it in doInBackground
 * from the newest backup file and from database counts. onPostExecute then sets the Result on the
 * owning LiveData. Observers see either a success Result with the info filled as far as the data
 * allowed, or a failure Result carrying an exception message.
 */
package app.backup;

import android.database.sqlite.SQLiteStatement;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;

import java.io.File;

import util.AppUtils;

public class BackupStatusLiveData extends androidx.lifecycle.MutableLiveData<Result<BackupInfo>> {

    public static class LoadBackupInfoTask extends BackgroundTask {

        /**
         * Created in onPreExecute and written by doInBackground, so onPreExecute must run first;
         * otherwise the null dereference is caught and a failure Result is returned.
         */
        public BackupInfo info;
        public final BackupStatusLiveData owner;

        public LoadBackupInfoTask(BackupStatusLiveData backupStatusLiveData) {
            owner = backupStatusLiveData;
        }

        @Override
        public void onPreExecute() {
            info = new BackupInfo();
        }

        @Override
        public Object doInBackground() {
            try {
                /* Scan the backup folder for backup files */
                File latestFile = null;
                File folder = AppUtils.getBackupDirectory();
                if (folder != null) {
                    for (File file : folder.listFiles()) {
                        // Any name containing .bkup counts, not only names ending with it. The
                        // strict less-than keeps the first file seen when timestamps tie: two
                        // files both at 1000 ms keep whichever listFiles returned first.
                        if ((file.getName().contains(".bkup")) &&
                                (latestFile == null || latestFile.lastModified() < file.lastModified())) {
                            latestFile = file;
                        }
                    }
                }
                if (latestFile != null) {
                    info.lastBackupDate = latestFile.lastModified();
                    info.backupDateText = AppUtils.formatDate(info.lastBackupDate);
                    /* Calculate age of backup in days */
                    long backupAge = AppUtils.now() - info.lastBackupDate;
                    info.ageMillis = backupAge;
                    // A zero or negative age, from a clock behind the file time, leaves daysSinceBackup
                    // unset. Example: 90000000 ms gives 1 day, since the division truncates.
                    if (info.ageMillis > 0) {
                        info.daysSinceBackup = info.ageMillis / 86400000L;
                    }
                }
                /* Get some record counts from the database */
                EntryDatabase db = CgApplication.instance.getDatabase();
                if (db != null && db.isDatabaseOpen()) {
                    // Get account entry item count, -1 if it cannot be read
                    long itemCount = -1L;
                    try {
                        SQLiteStatement statement = db.itemCountStatement;
                        if (statement == null) {
                            throw new Exception(CgApplication.getAppContext()
                                    .getString(R.string.database_precompiled_stmt_not_available));
                        }
                        // A missing statement throws into the empty catch below, as does a failing
                        // query, so in both cases itemCount stays -1.
                        itemCount = statement.simpleQueryForLong();
                    } catch (Exception e) {}
                    info.itemCount = itemCount;
                    // Get latest last modified database time
                    Result<ScanState> result = db.getLastModifiedItem(CgApplication.instance.cipherSpec);
                    // A failed or empty lookup leaves lastChangeDate at its default; only a
                    // non-null item supplies its second-counter value.
                    if (result.success) {
                        ScanState item = result.value;
                        if (item != null) {
                            info.lastChangeDate = item.secondCounter.value;
                        }
                    }
                }
                /* Return result */
                return new Result<>(info);
            } catch (Exception e) {
                // Any exception from the scan or the database replaces the whole result, and
                // fields already filled are discarded.
                return new Result<>(false, e.getMessage());
            }
        }

        @Override
        public void onPostExecute(Object o) {
            Result r = (Result) o;
            // LiveData.setValue must run on the main thread; MainThreadTask kind 0 is what calls
            // this method.
            owner.setValue(r);
        }
    }
}
