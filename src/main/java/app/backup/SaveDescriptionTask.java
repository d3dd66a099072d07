package app.backup;

import model.ItemDescription;
import service.BackupSerializer;
import tasks.ResultCallback;

/**
 * Replaces the description of the item at folderPath and reports success or the exception through
 * the callback's task.
 */
public final class SaveDescriptionTask implements Runnable {
    public final DataContext dataContext;
    public final String folderPath;
    public final String description;
    public final ResultCallback callback;

    public SaveDescriptionTask(DataContext ctx, String path, String desc, ResultCallback cb) {
        dataContext = ctx;
        folderPath = path;
        description = desc;
        callback = cb;
    }

    @Override
    public final void run() {
        try {
            // Read the current item, then write it back with the new description
            BackupSerializer.Files.GetRequest getRequest =
                    dataContext.database.new Files().new GetRequest(folderPath);
            // Fetches only the description field, then updates the item with the changed copy.
            getRequest.setFields("description");
            ItemDescription item = getRequest.execute();
            item.setDescription(description);
            dataContext.database.new Files().new UpdateRequest(folderPath, item).execute();
            // Success carries no value; any failure in either request is passed to setException.
            callback.task.setResult(null);
        } catch (Exception e) {
            callback.task.setException(e);
        }
    }
}
