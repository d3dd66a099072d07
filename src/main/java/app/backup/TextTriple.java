package app.backup;

/**
 * A local backup file: its absolute path and its name.
 */
public class TextTriple {
    /**
     * path is the full absolute path. fileName holds only the name.
     */
    public final String path;
    public final String fileName;

    public TextTriple(String path, String fileName) {
        this.path = path;
        this.fileName = fileName;
    }
}
