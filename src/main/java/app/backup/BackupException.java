/*
 * Carries a backup or restore failure together with the title and message resources to show for
 * it, chosen by an integer code. The constructor scans ERROR_TABLE from the start for the first
 * entry with the given code. It falls back to the entry with code 43 when none matches, so info is
 * set for any code. A GraphServiceException cause also writes to shared session state.
 */
package app.backup;

import com.microsoft.graph.http.GraphServiceException;
import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.R;

import java.util.Objects;

public class BackupException extends Exception
{
  /**
   * Entries are matched by code in array order, and the first match wins. Codes are not
   * contiguous: for example, 1, 8 to 12 and 19 have no entry of their own, so they resolve to the
   * code 43 entry.
   */
  public static final ErrorInfo[] ERROR_TABLE =
  {
    new ErrorInfo(2, R.string.restore_impossible_title, R.string.invalid_backup_file_password_warn),
    new ErrorInfo(3, R.string.backup_file_error_title, R.string.incorrect_backup_file_checksum_warn),
    new ErrorInfo(4, R.string.backup_file_error_title, R.string.error_reading_backup_file_warn),
    new ErrorInfo(5, R.string.backup_file_error_title, R.string.error_reading_backup_file_warn),
    new ErrorInfo(6, R.string.backup_file_error_title, R.string.error_writing_backup_file_warn),
    new ErrorInfo(7, R.string.backup_file_error_title, R.string.error_writing_backup_file_warn),
    new ErrorInfo(13, R.string.general_error_title, R.string.general_error_aid),
    new ErrorInfo(14, R.string.general_error_title, R.string.general_error_date),
    new ErrorInfo(15, R.string.general_error_title, R.string.general_error_encryption_length),
    new ErrorInfo(16, R.string.general_error_title, R.string.general_error_eof_length),
    new ErrorInfo(17, R.string.general_error_title, R.string.general_error_read_length),
    new ErrorInfo(18, R.string.general_error_title, R.string.general_error_read_length),
    new ErrorInfo(20, R.string.general_error_title, R.string.general_error_formatting_backup_filename),
    new ErrorInfo(21, R.string.general_error_title, R.string.general_error_checking_backup_file_existence),
    new ErrorInfo(22, R.string.general_error_title, R.string.general_error_naming_backup_file),
    new ErrorInfo(23, R.string.general_error_title, R.string.general_error_renaming_backup_file),
    new ErrorInfo(24, R.string.general_error_title, R.string.general_error_unknown_error),
    new ErrorInfo(25, R.string.general_error_title, R.string.invalid_keystore_leader),
    new ErrorInfo(26, R.string.general_error_title, R.string.invalid_keystore_type_id),
    new ErrorInfo(27, R.string.general_error_title, R.string.invalid_keystore_encrypt_version),
    new ErrorInfo(28, R.string.general_error_title, R.string.invalid_keystore_length),
    new ErrorInfo(29, R.string.general_error_title, R.string.error_reading_keystore),
    new ErrorInfo(30, R.string.general_error_title, R.string.error_creating_keystore),
    new ErrorInfo(31, R.string.general_error_title, R.string.error_reading_restore_version_table),
    new ErrorInfo(32, R.string.general_error_title,  R.string.error_invalid_backup_file_version),
    new ErrorInfo(33, R.string.google_drive_error_title,  R.string.error_listing_google_drive_folder),
    new ErrorInfo(34, R.string.google_drive_error_title,  R.string.app_error_google_drive_folder_count),
    new ErrorInfo(35, R.string.google_drive_error_title, R.string.error_creating_google_drive_folder),
    new ErrorInfo(36, R.string.google_drive_error_title, R.string.error_creating_new_google_drive_file),
    new ErrorInfo(37, R.string.google_drive_error_title, R.string.error_listing_google_drive_backup_folder),
    
    new ErrorInfo(38, R.string.one_drive_error_title,  R.string.error_listing_one_drive_folder),
    new ErrorInfo(39, R.string.one_drive_error_title,  R.string.app_error_one_drive_folder_count),
    new ErrorInfo(40, R.string.one_drive_error_title, R.string.error_creating_one_drive_folder),
    new ErrorInfo(40, R.string.one_drive_error_title, R.string.error_creating_one_drive_folder),
    
    new ErrorInfo(42, R.string.one_drive_error_title, R.string.error_listing_one_drive_backup_folder),
    new ErrorInfo(41, R.string.one_drive_error_title, R.string.error_creating_new_one_drive_file),
    
    new ErrorInfo(43, "DLG_BACKUP_UNKNOWN_EXCEPTION", R.string.general_error_title, R.string.general_error_unknown_error),
  };
  
  /** display details for the error code */
  public final ErrorInfo info;

  /**
   * Looks up the display details for the error code, falling back to the unknown-error entry.
   *
   * @param e  cause of the failure, may be null
   **/
  public BackupException(final Exception e, final String errorMsg, final int errorCode)
  {
    // Only the message is passed to Exception; e is not chained, so getCause() does not return it.
    super(errorMsg);
    
    ErrorInfo temp = null;
    for ( ErrorInfo entry : ERROR_TABLE ) {
      if ( errorCode == entry.errorCode ) {
        temp = entry;
        break;
      }
    }
    // Unmatched codes, such as 19 or any negative value, take the code 43 entry; info could stay
    // null only if no entry with that code were left in the table.
    if ( null == temp ) {
      for ( ErrorInfo entry : ERROR_TABLE ) {
        if ( 43 == entry.errorCode ) {
          temp = entry;
          break;
        }
      }
    }
    
    this.info = temp;
    // A Graph service error cause sets the app-wide auth error flag.
    if ( e instanceof GraphServiceException )
    {
      // A null cause fails the instanceof test and changes nothing. Here, requireNonNull throws
      // NullPointerException if the application instance is not set, before the session field is
      // written.
      Objects.requireNonNull(CgApplication.instance);
      CgApplication.sessionState.verified = true;
    }
  }
}
