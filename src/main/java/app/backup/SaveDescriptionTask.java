/*
 * Sets the description of one Drive item as a Runnable, completing the task source with null on
 * success or with the exception on any failure.
 */
package app.backup;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

public final class SaveDescriptionTask implements Runnable {
    public final DataContext dataContext;
    public final String folderPath;
    public final String description;
    public final TaskCompletionSource callback;

    public SaveDescriptionTask(DataContext ctx, String path, String desc, TaskCompletionSource cb) {
        dataContext = ctx;
        folderPath = path;
        description = desc;
        callback = cb;
    }

    @Override
    public final void run() {
        try {
            // Read the current item, then write it back with the new description
            Drive.Files.Get getRequest =
                    dataContext.database.files().get(folderPath);
            // Only the description field is fetched, so the update sends back that field with its
            // new value rather than the whole item.
            getRequest.setFields("description");
            File item = getRequest.execute();
            item.setDescription(description);
            dataContext.database.files().update(folderPath, item).execute();
            callback.setResult(null);
        } catch (Exception e) {
            callback.setException(e);
        }
    }
}
