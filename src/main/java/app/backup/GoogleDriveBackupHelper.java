package app.backup;

import android.content.Context;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SettingsFragment;

import com.google.api.client.http.FileContent;
import lombok.SneakyThrows;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Functionality to use in Backup/Restore operations with Google Drive Backup files.
 *
 * This class contains Google Drive searching/listing and Copy functionality.
 *
 */
public class GoogleDriveBackupHelper {
    public final Drive driveService;
    public final Context context;

    /**
     * Google Drive operations helper.
     *<br><br>
     * Google Drive operations requires a Drive service to perform actions with
     * Google Drive folders and files.
     *<br><br>
     *
     * @param backupSerializer an object used to interact with a Google Drive.
     */
    public GoogleDriveBackupHelper(Drive backupSerializer) {
        context = CgApplication.getAppContext();
        this.driveService = backupSerializer;
    }

    /**
     * Upload a backup file waiting in the staging folder to Google Drive.
     *<br><br>
     * @param stagedFileData data about a Backup File created on this device.
     * <br><br>
     * @param isPro selects the "CodeGuardPro" folder instead of the "CodeGuard" folder
     */
    @SneakyThrows
    public void uploadBackupFile(TextTriple stagedFileData, boolean isPro) {

        /*
        get the folder and copy the file there
        */
        try {
            // A folder is always created when none exists, but a BackupException is thrown when
            // several exist and none of them was selected earlier.
            String driveFolderId = resolveDriveFolder(true, isPro);
            copyFileToDriveFolder(driveFolderId, stagedFileData);
        } catch (BackupException bex) {
            // An existing BackupException is rethrown without change so that its code survives;
            // any other failure is wrapped with code 33.
            throw bex;
        } catch (Exception ex) {
            String message = "copyBackupFileToGoogleDrive exception:" + ex.getMessage();
            throw new BackupException(ex, message, 33);
        }
    }

    /**
     * Copy the named file from Staging to the Drive folder.
     * <br>
     * Uses the input file name and the folder ID to create the Drive file metadata.
     *<br>
     *
     * @param folderId the ID of the Drive folder
     * @param stagedFileData data about a Backup File created on this device.
     * <br>
     * @return the Google Drive file ID assigned to the uploaded Backup File
     */
    public final String copyFileToDriveFolder(String folderId, TextTriple stagedFileData) throws BackupException {
        try {
            File fileMetaData = new File();
            fileMetaData.setName(stagedFileData.fileName);
            // The file has exactly one parent, which is the resolved backup folder.
            List<String> parents = Collections.singletonList(folderId);
            fileMetaData.setParents(parents);

            java.io.File backupFile = new java.io.File(stagedFileData.path);
            FileContent mediaContent = new FileContent("application/octet-stream", backupFile);

            Drive.Files.Create createMedia = driveService.files().create(fileMetaData, mediaContent);

            File folder = createMedia.execute();
            // The value returned is the ID of the newly uploaded file, although the variable
            // holding it is named folder.
            return folder.getId();
        } catch (IOException e) {
            String errMess = "copyFileToGoogleDriveFolder: " + e.getMessage();
            throw new BackupException(e, errMess, 36);
        }
    }

    /**
     * Create a Google Drive folder, within the Root folder, for containing CodeGuard
     * backup files.
     * The folder will be named 'CodeGuard'.
     *<br><br>
     * @return The ID of the created Google Drive folder
     */
    public final String createAppDriveFolder() throws BackupException {
        try {
            File fileMetadata = buildAppFolderMetadata(context);

            Drive.Files.Create createRequest = driveService.files().create(fileMetadata);

            //Create Folder
            File folder = createRequest.execute();
            if (folder == null) {
                // A null result from the request is mapped to the same code, 35, that is used for
                // an I/O failure.
                throw new BackupException(null, "createFile null", 35);
            }
            String folderId = folder.getId();
            // The new ID is saved as the current folder; on failure the saved ID is cleared, so
            // that no stale ID remains behind.
            SettingsFragment.setGoogleDriveFolderId(folderId);
            return folderId;

        } catch (IOException e) {
            String errMess = "createFolder for app's drive folder error:" + e.getMessage();
            SettingsFragment.setGoogleDriveFolderId(null);
            throw new BackupException(e, errMess, 35);
        }
    }

    public static File buildAppFolderMetadata(Context context) {
        String desiredTitle = context.getString(R.string.app_default_backup_folder_description);
        File fileMetadata = new File();
        // The folder is created directly under the Drive root, with the folder MIME type, which is
        // what the folder query looks for.
        List<String> desiredParents = Collections.singletonList("root");
        fileMetadata.setParents(desiredParents);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        fileMetadata.setDescription(desiredTitle);
        // The name is always "CodeGuard", even when the query is searching for "CodeGuardPro".
        fileMetadata.setName("CodeGuard");
        return fileMetadata;
    }

    /**
     * Build the query to list the CodeGuard Google Drive folder.
     *<br><br>
     * @param driveService the service client connection to Google Drive
     * @param isPro selects the "CodeGuardPro" folder name instead of "CodeGuard"
     *
     * @return the query for a list of Google Drive folders, or null on failure
     */
    public static Drive.Files.List buildFolderQuery(Drive driveService, boolean isPro) {
        Drive.Files.List retVal;
        try {
            String folderName = isPro? "CodeGuardPro" : "CodeGuard";

            // NOTE - Querying for all folders in the Root folder with the app folder name
            //        and fetching the fields attributes so that we get all the information back from the server
            //
            Drive.Files.List impListKids = driveService.files().list();
            // There is no space before "and", but the closing quote still separates the tokens,
            // giving name='CodeGuard'and mimeType=...
            impListKids.setQ("trashed=false and name='" + folderName
                    + "'and mimeType='application/vnd.google-apps.folder' and 'root' in parents");
            impListKids.setSpaces("drive");
            impListKids.setCorpora("user");
            impListKids.setFields("nextPageToken, files(id, kind, mimeType, name, originalFilename," +
                    " fileExtension, description, createdTime, modifiedTime, owners/displayName," +
                    " ownedByMe, viewedByMe, viewedByMeTime)");
            // The newest folder comes first, which decides the order in which the folder list is
            // shown.
            impListKids.setOrderBy("createdTime desc");

            retVal = impListKids;

        } catch (IOException e) {
            // Callers get null rather than an exception and have to check for it.
            retVal = null;
        }

        return retVal;
    }

    /**
     * Build the query to list the Backup files in the CodeGuard Google Drive folder.
     *<br><br>
     * @param driveService the service client connection to Google Drive
     * @param folderId the C G Backup Folder Id
     *
     * @return the query for a list of Backup Files in the Google Drive folder, or null on failure
     */
    public static Drive.Files.List buildBackupFileQuery(Drive driveService, String folderId) {
        Drive.Files.List retVal;
        try {
            String cg_folder = "'" + folderId + "' in parents";
            String kgb_ext = "fileExtension='bkup'";
            String octet_stream = "mimeType='application/octet-stream'";
            // NOTE - Querying for all files in the C G Backup Folder
            //        and fetching the fields attributes so that we get all the information back from the server
            //
            Drive.Files.List impListKids = driveService.files().list();
            // Matches only non-trashed files with the bkup extension and the octet-stream type
            // inside that one folder, which is the same type used by the upload.
            impListKids.setQ("trashed=false and " + kgb_ext + " and " + octet_stream + " and " + cg_folder);
            impListKids.setSpaces("drive");
            impListKids.setCorpora("user");
            impListKids.setFields("nextPageToken, files(id, kind, mimeType, name, fileExtension," +
                    " description, createdTime, modifiedTime, owners/displayName, ownedByMe, viewedByMe, viewedByMeTime)");
            // Sorting by name descending puts the newest files first only when the names sort by
            // their time stamps.
            impListKids.setOrderBy("name desc");

            retVal = impListKids;
        } catch (IOException e) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Find all the CodeGuard folders for this Google Drive
     * <br><br>
     * @param isPro selects the "CodeGuardPro" folder name instead of "CodeGuard"
     *
     * @return DeviceList containing items of type DriveFolderInfo
     * <br><br>
     * @throws BackupException describing the cause of the exception
     */
    @SneakyThrows
    public DeviceList listDriveFolders(boolean isPro) {
        //List child folders
        BackupException exception;
        try {
            ArrayList<File> oneDriveFolders_new = new ArrayList<>();
            Drive.Files.List query = buildFolderQuery(driveService, isPro);

            // The request is repeated for as long as the query carries a non-empty page token,
            // with each page appended to the list.
            do {
                try {
                    FileList folderList = query.execute();
                    query.setPageToken(folderList.getNextPageToken());
                    // An empty or null page is skipped without raising an error.
                    if ((folderList != null) && (folderList.size() > 0)) {
                        List<File> ItemDescriptions = folderList.getFiles();
                        if ((ItemDescriptions != null) && ItemDescriptions.size() > 0) {
                            oneDriveFolders_new.addAll(ItemDescriptions);
                        }
                    }
                } catch (Exception ex) {
                    String message = "REST request execute error: " + ex.getMessage();
                    throw new BackupException(ex, message, 33);
                }
            } while (query.getPageToken() != null && query.getPageToken().length() > 0);

            DeviceList folderResults = new DeviceList();

            // Marks the folder whose ID matches the saved selection, so the UI is able to show
            // which one is in use.
            String currentFolderId = SettingsFragment.getGoogleDriveFolderId();
            for (File iFolder : oneDriveFolders_new) {
                String label = iFolder.getName();
                String ownerName = iFolder.getOwners().get(0).getDisplayName();
                String folderId = iFolder.getId();
                String mimeType = iFolder.getMimeType();
                boolean isF = iFolder.getMimeType().equals("application/vnd.google-apps.folder");
                boolean owner = iFolder.getOwnedByMe();
                Date created = new Date(iFolder.getCreatedTime().getValue());
                Date modified = new Date(iFolder.getModifiedTime().getValue());
                String description = iFolder.getDescription();
                DriveFolderInfo dfo = new DriveFolderInfo(label, ownerName, folderId, null,
                        mimeType, isF, owner,  created, modified, description);
                if ((currentFolderId != null) && currentFolderId.equals(folderId)) {
                    dfo.selected =  true;
                }
                folderResults.items.add(dfo);
            }
            return folderResults;

        } catch (BackupException bex) {
            exception = bex;
        } catch (Exception ex) {
            String message = "REST interpret file info error: " + ex.getMessage();
            exception = new BackupException(ex, message, 33);
        }

        throw exception;
    }

    /**
     * Fetch information about the backup files in the CodeGuard Google Drive folder.
     *<br><br>
     * This method parses the information from the query result and loads the File Information into
     * a data structure that can be used to present the information in the UI.
     *<br><br>
     * @param folderId the ID of the selected Google Drive Folder
     *
     * @return a list of the files found in the folder
     */
    @SneakyThrows
    public final ArrayList<DriveFileInfo> listFilesInFolder(String folderId) {
        //
        // This method takes the ID of an existing folder and finds the children of that folder.
        //
        try {
            ArrayList<File> oneDriveFolders_new = new ArrayList<>();
            Drive.Files.List query = buildBackupFileQuery(driveService, folderId);

            if (query == null) {
                String message = "getFilesFromGoogleDriveFolder - query is null";
                throw new BackupException(null, message, 37);
            }

            do {
                FileList ItemListPaged = query.execute();
                query.setPageToken(ItemListPaged.getNextPageToken());
                if ((ItemListPaged != null) && (ItemListPaged.size() > 0)) {
                    List<File> ItemDescriptions = ItemListPaged.getFiles();
                    if ((ItemDescriptions != null) && ItemDescriptions.size() > 0) {
                        oneDriveFolders_new.addAll(ItemDescriptions);
                    }
                }
            } while (query.getPageToken() != null && query.getPageToken().length() > 0);

            // convert each item to a DriveFileInfo object
            ArrayList<DriveFileInfo> results = new ArrayList<>();

            for (File iFile : oneDriveFolders_new) {

                String fileName = iFile.getName();
                String extension = iFile.getFileExtension();

                // A single file without an extension aborts the entire listing with code 37
                // instead of being skipped.
                if (extension == null) {
                    String message = "getFilesFromGoogleDriveFolder: extension is null";
                    throw new BackupException(null, message, 37);
                }

                Date created = new Date();
                created.setTime(iFile.getCreatedTime().getValue());
                Date modified = new Date();
                modified.setTime(iFile.getModifiedTime().getValue());

                DriveFileInfo appDriveFileInfo = new DriveFileInfo(fileName, null,
                        iFile.getId(), null, AppUtils.formatDate(created), AppUtils.formatDate(modified));

                results.add(appDriveFileInfo);
            }

            return results;

        } catch (Exception ex) {
            String message = "getFilesFromGoogleDriveFolder: " + ex.getMessage();
            throw new BackupException(ex, message, 37);
        }
    }

    /**
     * Get a list of the CodeGuard files saved in the chosen Google Drive folder.
     * <br>
     * The list will contain zero items when zero files were found.
     *<br><br>
     * @param id the Google Drive folder ID, or null to look it up
     * @param isPro selects the "CodeGuardPro" folder name instead of "CodeGuard"
     *
     * @return a list of the CodeGuard files saved in the chosen Google Drive folder
     * <br>
     * @throws BackupException if a fail occurs at the calling level of this operation
     */
    @SneakyThrows
    public ArrayList<DriveFileInfo> listBackupFiles(String id, boolean isPro) {
        //List child folders
        BackupException exception;
        try {
            if (id == null) { // look it up
                // A folder is created only for the non-pro variant; for pro a missing folder gives
                // back an empty list.
                id = resolveDriveFolder((!isPro), isPro);
            }

            // No folder means no backups, so the result is an empty list instead of an error.
            if (id == null) {
                ArrayList<DriveFileInfo> results = new ArrayList<>();
                return results;
            }

            ArrayList <DriveFileInfo> dfis = listFilesInFolder(id);
            return dfis;

        } catch (Exception ex) {
            if (ex instanceof BackupException) {
                exception = (BackupException) ex;
            } else {
                String message = "getFilesInOneDriveFolder exception:" + ex.getMessage();
                exception = new BackupException(ex, message, 33);
            }
        }

        throw exception;
    }

    /**
     * Find and return the ID of the Google Drive folder reserved by CodeGuard
     *<br><br>
     * @param insistOnSingleFolder create the folder when none is found
     * @param isPro selects the "CodeGuardPro" folder name instead of "CodeGuard"
     *
     * @return the ID of the Google Drive folder reserved by CodeGuard, or null when none is found
     * and none was to be created
     *<br><br>
     * @throws BackupException on multiple folders of which none is selected
     */
    @SneakyThrows
    public final String resolveDriveFolder(boolean insistOnSingleFolder, boolean isPro) {
        //List child folders
        BackupException exception;
        try {
            DeviceList folderResults = listDriveFolders(isPro);

            int numOds = folderResults.items.size();

            if (numOds == 0) {
                if (insistOnSingleFolder) {
                    return createAppDriveFolder();
                } else {
                    return null;
                }

            } else if (numOds == 1) {
                String folderId = folderResults.items.get(0).folderId;
                String dbFolderId = SettingsFragment.getGoogleDriveFolderId();
                // A single folder found on Drive becomes the saved selection, replacing any older
                // ID.
                if (dbFolderId == null || !dbFolderId.equals(folderId)) {
                    SettingsFragment.setGoogleDriveFolderId(folderId);
                }
                return folderId;

            } else { // more than one folder found

                // if CG stored ID (a folder id was previously selected)
                // and that ID is in the list of IDs, return it
                String currentFolderId = SettingsFragment.getGoogleDriveFolderId();
                // With several folders, the saved ID wins only while it is still on the list;
                // otherwise it is cleared, so the user has to choose again.
                if (currentFolderId != null) {
                    for (DriveFolderInfo dfo : folderResults.items) {
                        if (dfo.folderId.equals(currentFolderId)){
                            return currentFolderId;
                        }
                    }
                    SettingsFragment.setGoogleDriveFolderId(null);
                }

                String message = context.getString(R.string.number_of_google_drive_folders_found)
                        + " " + folderResults.items.size();
                message += "\n\n" + context.getString(R.string.need_to_select_google_drive_folder_info);

                // Code 34 tells the caller that the user has to choose among several folders; the
                // message includes the count found.
                throw new BackupException(null, message, 34);
            }

        } catch (BackupException bex) {
            exception = bex;
        } catch (Exception ex) {
            String message = "getGoogleDriveFolder exception:" + ex.getMessage();
            exception = new BackupException(ex, message, 33);
        }

        throw exception;
    }
}
