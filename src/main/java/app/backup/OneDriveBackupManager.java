package app.backup;

import android.content.Context;

import com.microsoft.graph.core.IBaseClient;
import com.microsoft.graph.http.BaseRequestBuilder;
import com.microsoft.graph.http.BaseStreamRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.http.IHttpProvider;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.DriveItemContentStreamRequest;
import com.microsoft.graph.requests.extensions.DriveItemRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;
import util.AppUtils;

public class OneDriveBackupManager {

    public final Context context = CgApplication.getAppContext();
    public final IGraphServiceClient oneDriveClient;

    public OneDriveBackupManager(IGraphServiceClient oneDriveClient) {
        this.oneDriveClient = oneDriveClient;
    }

    public static DriveItem newAppFolder(Context context) {
        DriveItem appFolder = new DriveItem();
        // The name must match the filter in getBackupFolderList or a newly created folder would
        // not be found again.
        appFolder.name = "CodeGuard";
        appFolder.description = context.getString(R.string.app_default_backup_folder_description);
        appFolder.folder = new Folder();
        return appFolder;
    }

    /**
     * Copy backup file to cloud.
     */
    @SneakyThrows
    public void copyBackupFile(TextTriple triple) {
        // Check the status of the OneDrive backup folder and get its id
        try {
            String driveFolderId = getOneDriveFolder(true); // Create if needed
            copyFileToFolder(driveFolderId, triple);
        } catch (BackupException e) {
            // Already wrapped errors keep their own code; anything else is wrapped with code 38.
            throw e;
        } catch (Exception e) {
            throw new BackupException(e, "copyBackupFileToOneDriveDrive exception:" + e.getMessage(), 38);
        }
    }

    /**
     * Return a list of files from a particular cloud folder.
     * If no folder id is given then the app's backup folder is used (created if needed), and if there is still
     * no folder id then an empty list is returned.
     *
     * @param folderId is the parent folder's id, or null if we should scan the app's drive folder
     * @return an array list of files with their descriptions
     * @throws BackupException if error
     */
    @SneakyThrows
    public ArrayList<DriveFileInfo> getFilesInFolder(String folderId) {
        try {
            // A null id means the app folder is looked up and created if absent; if it still has
            // no id, an empty list is returned.
            if (folderId == null) {
                // Check the status of the drive folder and get its id
                folderId = getOneDriveFolder(true);
            }
            if (folderId == null) {
                // Return empty list since there is no folder
                return new ArrayList<>();
            } else {
                // Return the list of files in folder
                return getFilesFromFolder(folderId);
            }
        } catch (BackupException e) {
            throw e;
        } catch (Exception e) {
            throw new BackupException(e, "getFilesInOneDriveFolder exception:" + e.getMessage(), 38);
        }
    }

    /**
     * Return a list of files from a particular cloud folder.
     *
     * @return an array list of files with their descriptions
     * @throws BackupException if error
     */
    public final ArrayList<DriveFileInfo> getFilesFromFolder(String folderd) throws BackupException {
        ArrayList<DriveFileInfo> list = new ArrayList<>();
        try {
            LinkedList options = new LinkedList<>();
            // Results are newest first, ten per page, though every page is fetched below.
            options.add(new QueryOption("orderby", "lastModifiedDateTime desc"));
            options.add(new QueryOption("top", "10"));
            IDriveItemCollectionRequest childrenRequest =
                    oneDriveClient.me().drive().items(folderd).children().buildRequest(options);
            childrenRequest.select("id,name,createdDateTime,lastModifiedDateTime,folder,deleted,description");
            IDriveItemCollectionPage pages = childrenRequest.get();
            List items = pages.getCurrentPage();
            ArrayList result = new ArrayList<>(items);
            // Fetch the remaining pages
            while (pages.getNextPage() != null) {
                pages = pages.getNextPage()
                        .buildRequest().get();
                result.addAll(pages.getCurrentPage());
            }
            for (DriveItem item : (ArrayList<DriveItem>) result) {
                // Items marked deleted are skipped; a missing created or modified time would throw
                // and be wrapped with code 42.
                if (item.deleted != null) continue; // Skip items that are deleted
                list.add(new DriveFileInfo(item.name, null, null, item.id,
                        AppUtils.formatDate(item.createdDateTime.getTime()),
                        AppUtils.formatDate(item.lastModifiedDateTime.getTime())));
            }
            return list;
        } catch (Exception e) {
            throw new BackupException(e, "getFilesFromOneDriveFolder: " + e.getMessage(), 42);
        }
    }

    /**
     * Return the list of the app's backup folders in OneDrive.
     *
     * @return a list of drive folders
     * @throws BackupException if error
     */
    @SneakyThrows
    public DeviceList getBackupFolderList() {
        DeviceList deviceList = new DeviceList();
        try {
            LinkedList options = new LinkedList<>();
            options.add(new QueryOption("orderby", "lastModifiedDateTime desc"));
            // Only folders named exactly as in newAppFolder are listed.
            options.add(new QueryOption("filter", "name eq('CodeGuard')"));
            options.add(new QueryOption("top", "10"));

            IDriveItemCollectionRequest childrenRequest =
                    oneDriveClient.me().drive().root().children().buildRequest(options);
            childrenRequest.select("id,name,createdDateTime,lastModifiedDateTime,folder,deleted,description");
            IDriveItemCollectionPage pages = childrenRequest.get();
            List items = pages.getCurrentPage();
            ArrayList result = new ArrayList<>(items);
            // Fetch the remaining pages
            while (pages.getNextPage() != null) {
                pages = pages.getNextPage()
                        .buildRequest().get();
                result.addAll(pages.getCurrentPage());
            }
            // Fill the devices list with folder infos:
            String currentBackupFolderId = SettingsFragment.getOneDriveFolderItemId();
            for (DriveItem item : (List<DriveItem>) result) {
                if (item.deleted != null) continue; // Skip items that are deleted
                DriveFolderInfo folderInfo = new DriveFolderInfo(item.name, item.name, null, item.id, "", item.folder != null,
                        true, item.createdDateTime.getTime(), item.lastModifiedDateTime.getTime(),
                        item.description != null ? item.description : "");
                // Marks the folder matching the saved id so the UI can show the current choice.
                if (currentBackupFolderId != null && currentBackupFolderId.equals(item.id)) {
                    folderInfo.selected = true;
                }
                deviceList.items.add(folderInfo);
            }
            return deviceList;
        } catch (Exception e) {
            throw new BackupException(e, "getBackupFolderList error: " + e.getMessage(), 38);
        }
    }

    /**
     * Check the status of OneDrive backup folder of this app. If there is only one folder, that is the default folder,
     * so use that. Otherwise use always the same folder.
     *
     * @param createIfNeeded is <code>true</code> to create a new folder if there is none
     * @return found (or created) drive's folder id
     * @throws BackupException is case of an error
     */
    @SneakyThrows
    public final String getOneDriveFolder(boolean createIfNeeded) {
        try {
            // Get the drive folder.
            DeviceList list = getBackupFolderList();
            // Check result
            int listSize = list.items.size();
            // With no folder, one is created only when asked; otherwise null is returned and
            // nothing is saved.
            if (listSize == 0) {
                // Create a new folder for backups
                return createIfNeeded ? createAppFolder() : null;
            }
            String currentBackupFolderId = SettingsFragment.getOneDriveFolderItemId();

            if (listSize == 1) {
                // Use the listed folder (even if it is not the default backup folder)
                String oneFolderId = list.items.get(0).itemId;
                // A single folder always wins and its id is saved, replacing any other saved id.
                if (currentBackupFolderId == null || !currentBackupFolderId.equals(oneFolderId)) {
                    // Force to remember this folder from now on
                    SettingsFragment.setOneDriveFolderItemId(oneFolderId);
                }
                return oneFolderId;
            }

            // We have multiple folders, check if we have a remembered folder id
            if (currentBackupFolderId != null) {
                for (DriveFolderInfo dfi : list.items) {
                    if (dfi.itemId.equals(currentBackupFolderId)) {
                        return currentBackupFolderId; // Already remembered 'selected' folder
                    }
                }
                // Remembered folder no longer exists, forget it
                SettingsFragment.setOneDriveFolderItemId(null);
            }
            // So, we have multiple folders and no folder id selected -> report that the user has to select one
            String errorInfo = context.getString(R.string.number_of_one_drive_folders_found) + " " +
                    list.items.size() + "\n\n" + context.getString(R.string.need_to_select_one_drive_folder_info);
            // Code 39 tells callers the user has to choose among several backup folders.
            throw new BackupException(null, errorInfo, 39);

        } catch (BackupException e) {
            throw e;
        } catch (Exception e) {
            // The cause is dropped here; only its message is kept.
            throw new BackupException(null, "getOneDriveFolder exception:" + e.getMessage(), 38);
        }
    }

    /**
     * Create a folder to OneDrive drive for the app to store backup files. Same folder is used always from now on.
     */
    public final String createAppFolder() throws BackupException {
        try {
            String folderId = oneDriveClient.me().drive().root().children().buildRequest()
                    .post(newAppFolder(context)).id;
            // The new id is saved so later calls reuse this folder.
            SettingsFragment.setOneDriveFolderItemId(folderId);
            return folderId;
        } catch (Exception e) {
            String msg = "createFolder for app's drive folder error:" + e.getMessage();
            // The saved id is cleared on failure so no stale id is used next time.
            SettingsFragment.setOneDriveFolderItemId(null);
            throw new BackupException(e, msg, 40);
        }
    }

    /**
     * Copy the given file (as buffer) to the drive folder.
     *
     * @param folderId Drive folder id.
     * @param triple file path and name
     * @return file item id
     */
    public final String copyFileToFolder(String folderId, TextTriple triple) throws BackupException {
        try {
            byte[] buffer = AppUtils.readFileBytes(triple.path);
            // An unreadable local file fails with code 41 before any network request.
            if (buffer == null) {
                throw new BackupException(null, "Could not read local file", 41);
            }
            IDriveItemRequestBuilder itemBuilder = oneDriveClient.me().drive().items(folderId);
            String fileName = triple.fileName;
            BaseRequestBuilder builder = (DriveItemRequestBuilder) itemBuilder;
            String path = itemBuilder.itemWithPath(fileName).getRequestUrl();
            IBaseClient client = builder.getClient();
            List optionList = builder.getOptions();
            ArrayList items = new ArrayList<>();
            if (optionList != null) {
                items.addAll(optionList);
            }
            // The upload goes to the child path's content endpoint with no query options.
            String contentPath = path + "/content";
            List noOptions = Collections.unmodifiableList(new ArrayList<>());
            BaseStreamRequest uploadRequest = new DriveItemContentStreamRequest(contentPath, client, noOptions);
            // Request method used for the upload
            uploadRequest.withHttpMethod(HttpMethod.PUT);
            IHttpProvider httpProvider = client.getHttpProvider();
            // Returns the id of the uploaded item from the response.
            return httpProvider
                    .send(uploadRequest, DriveItem.class, buffer).id;

        } catch (Exception e) {
            String error = "copyFileToOneDriveFolder: " + e.getMessage();
            throw new BackupException(e, error, 41);
        }
    }
}
