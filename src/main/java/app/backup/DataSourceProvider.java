package app.backup;

/**
 * Implemented by the host activity; hands out its Google Drive sign-in helper.
 */
public interface DataSourceProvider {
    /**
     * Called by screens that need Google Drive access from their host.
     */
    GoogleDriveSigner getDataSource();
}
