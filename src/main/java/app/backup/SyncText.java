/*
 * A ScanState with a title and a summary, both empty strings by default rather than null.
 */
package app.backup;

public class SyncText extends ScanState {
    public String title = "";
    public String summary = "";
}
