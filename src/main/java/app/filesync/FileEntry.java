package app.filesync;

/** One row of the folder browser: a local file or folder, or a cloud key or prefix. */
public final class FileEntry {
    public final String name;
    public final String path;
    public final boolean isDirectory;
    public final long size;
    public final long lastModified;

    public FileEntry(String name, String path, boolean isDirectory, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.isDirectory = isDirectory;
        this.size = size;
        this.lastModified = lastModified;
    }
}
