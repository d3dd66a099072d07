/*
 * LiveData holding a list of backup folders read from cloud storage. LoadTask is built with either
 * a Google Drive client or a Microsoft Graph client. doInBackground lists folders from whichever
 * one is set and wraps the list in a Result, and onPostExecute publishes it to the owning view
 * model.
 */
package app.backup;

import androidx.lifecycle.MutableLiveData;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.zenvaria.codeguard.CgApplication;

public class ContentViewModel extends MutableLiveData<Result<DeviceList>> {
    public final CgApplication application;

    public ContentViewModel(CgApplication application){
        this.application = application;
    }

    static public class LoadTask extends BackgroundTask{
        public final Drive dataSource;
        public final IGraphServiceClient fallbackSource;
        public final ContentViewModel owner;

        @Override
        public Object doInBackground() {
            DeviceList data;
            // The Drive client wins if set; with neither client set, an empty DeviceList is
            // returned as a success.
            try {
                if (dataSource != null) {
                    GoogleDriveBackupHelper gdBackupHelper = new GoogleDriveBackupHelper(dataSource);
                    data = gdBackupHelper.listDriveFolders(false);
                }
                else if (fallbackSource != null) {
                    data = new OneDriveBackupManager(fallbackSource).getBackupFolderList();
                }
                else {
                    data = new DeviceList();
                }
            }
            catch (Exception e) {
                // Any exception from listing becomes a failed Result instead of propagating out of
                // doInBackground.
                return new Result(e);
            }
            return new Result(data);
        }

        @Override
        public void onPostExecute(Object result) {
            Result<DeviceList> entries = (Result<DeviceList>)result;
            // setValue must be called on the main thread, so onPostExecute has to run there.
            owner.setValue(entries);
        }

        /**
         * Neither constructor stores the application argument. Each sets exactly one of the two
         * clients, so only one branch of doInBackground can apply.
         */
        public LoadTask(CgApplication application, Drive dataSource, ContentViewModel owner) {
            this.dataSource = dataSource;
            this.fallbackSource = null;
            this.owner = owner;
        }

        public LoadTask(CgApplication application, IGraphServiceClient fallbackSource, ContentViewModel owner) {
            this.dataSource = null;
            this.fallbackSource = fallbackSource;
            this.owner = owner;
        }
    }
}
