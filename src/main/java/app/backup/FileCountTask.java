/*
 * Counts the non-trashed files whose parent is the folder named by folderName, and completes the
 * task source with the total, or with the exception on any failure. The count is added up over the
 * pages of list results.
 */
package app.backup;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

public final class FileCountTask implements Runnable {
    public final DataContext dataContext;
    public final String folderName;
    public final TaskCompletionSource callback;

    public FileCountTask(DataContext ctx, String name, TaskCompletionSource cb) {
        dataContext = ctx;
        folderName = name;
        callback = cb;
    }

    @Override
    public final void run() {
        int count = 0;
        try {
            Drive.Files.List request = dataContext.database.files().list().setQ("'" + folderName + "' in parents and trashed=false");
            if (request == null) {
                throw new NullPointerException("Null query when querying no. of files in folder.");
            }
            // Add up the files of each result page
            do {
                FileList page = request.execute();
                // The next page token is stored on the request before the page is counted. The
                // loop ends when that token is null or empty, so a result with one page runs the
                // loop once.
                request.setPageToken(page.getNextPageToken());
                count += page.getFiles().size();
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            // The count is boxed to Integer because the completion source takes an object result.
            Integer total = count;
            callback.setResult(total);
        } catch (Exception e) {
            callback.setException(e);
        }
    }
}
