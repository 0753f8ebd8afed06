/*
 * Plain data holder for one entry's name, flags, size, record number, extents and open count,
 * exposed through the FileMetadata getters; previous and next link entries into a list.
 */
package jp.co.calvero.filesystem;

public class FileEntry implements Cloneable, FileMetadata {
    public FileEntry() {}

    public String name;
    public boolean directory;

    public boolean readOnly;

    public long size;

    public long recordNumber;

    public FileEntry previous;
    public FileEntry next;

    public int openCount;

    public Extent[] blocks;
    public boolean compressed;

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Shallow copy from Object.clone, so the clone shares the blocks array and the linked
     * neighbours with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public void clear() {
        next = null;
        name = null;
    }

    @Override
    public String getName() {
        return name;
    }
}
