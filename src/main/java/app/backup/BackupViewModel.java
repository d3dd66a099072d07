/*
 * Declares an empty ViewModel with no state or behavior of its own.
 */
package app.backup;

public class BackupViewModel extends androidx.lifecycle.ViewModel {}
