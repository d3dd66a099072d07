package app.backup;

import model.ItemChildren;
import service.BackupSerializer;
import tasks.ResultCallback;

/**
 * Counts the files in a folder over every result page and reports the total or the exception
 * through the callback's task.
 */
public final class FileCountTask implements Runnable {
    public final DataContext dataContext;
    public final String folderName;
    public final ResultCallback callback;

    public FileCountTask(DataContext ctx, String name, ResultCallback cb) {
        dataContext = ctx;
        folderName = name;
        callback = cb;
    }

    @Override
    public final void run() {
        int count = 0;
        try {
            BackupSerializer.Files.ListRequest request = FolderListing.query(dataContext.database, folderName);
            if (request == null) {
                throw new NullPointerException("Null query when querying no. of files in folder.");
            }
            // Add up the files of each result page
            do {
                // Each execute fetches the next page; the loop stops when the page token is null
                // or empty.
                count += ((ItemChildren) request.execute()).getFiles().size();
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            Integer total = count;
            callback.task.setResult(total);
        } catch (Exception e) {
            callback.task.setException(e);
        }
    }
}
