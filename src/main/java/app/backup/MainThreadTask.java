/*
 * Runs one of three small jobs as a Runnable, chosen by kind, with owner and value cast to the
 * types that kind expects. TaskCall posts kind 0 to the main handler to deliver a background
 * result. Kind 1 completes a TaskCompletionSource with a new file id or with an exception.
 */
package app.backup;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.File;
import com.microsoft.graph.models.extensions.DriveItem;
import com.zenvaria.codeguard.AccountHolder.ResultListener;

import java.io.IOException;

/**
 * A small piece of work paired with an owner object and a value; the kind code selects what runs.
 */
public final class MainThreadTask implements Runnable {

    public final int kind;     // 0 = BackgroundTask.onPostExecute
    // 1 = create a Google Drive file and complete the task source
    // 2 = pass the item id to a ResultListener
    public final Object owner;
    public final Object value;

    @SuppressWarnings("javadoc")
    public MainThreadTask(final Object owner, final Object value, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                BackgroundTask task = (BackgroundTask) owner;
                Object result = value;
                task.onPostExecute(result);
                break;
            case 1:
                DataContext creator = (DataContext) owner;
                TaskCompletionSource taskSource = (TaskCompletionSource) value;
                try {
                    File metadata = GoogleDriveBackupHelper.buildAppFolderMetadata(creator.context);
                    File created = creator.database.files().create(metadata).execute();
                    // A null response becomes an IOException, so the task source is completed with
                    // an exception instead of being left pending; every failure path ends in
                    // setException.
                    if (created == null) {
                        throw new IOException("Null result when requesting file creation.");
                    }
                    String fileId = created.getId();
                    taskSource.setResult(fileId);
                } catch (Exception e) {
                    taskSource.setException(e);
                }
                break;
            // Any kind other than 0 or 1 lands here, so value must be a DriveItem; its id is
            // wrapped in a success Result.
            default:
                ResultListener listener = (ResultListener) owner;
                Result<String> idResult = new Result<>(((DriveItem) value).id);
                listener.onSuccess(idResult);
        }
    }
}
