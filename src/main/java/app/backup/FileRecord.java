/*
 * Mutable record of one stored file: its name, path, MIME type, parent, ordering, flags, state,
 * and its content and thumbnail bytes.
 */
package app.backup;

public class FileRecord {
    public String path;
    public String name;
    public String mimeType;
    public String parent;
    public int flags;
    public int sortOrder;
    public int state;
    public byte[] data;
    public boolean isDirectory;
    public byte[] thumbnail;

    /**
     * The id argument is not kept, and null byte arrays become empty ones, so data and thumbnail
     * are never null after construction.
     */
    public FileRecord(int id, String name, String path, String mimeType, String parent, int sortOrder, boolean isDirectory, int flags, int state, byte[] data, byte[] thumbnail) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.parent = parent;
        this.sortOrder = sortOrder;
        this.isDirectory = isDirectory;
        this.flags = flags;
        this.state = state;
        this.data = data == null ? new byte[0] : data;
        this.thumbnail = thumbnail == null ? new byte[0] : thumbnail;
    }

    /**
     * Replaces both byte arrays with empty ones instead of null, so readers can still take their
     * length.
     */
    public final void clearBytes() {
        data = new byte[0];
        thumbnail = new byte[0];
    }
}
