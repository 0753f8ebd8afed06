package jp.co.calvero.filesystem;

/**
 * SKELETON: one exFAT directory entry set.
 */
public class FileNode implements FileMetadata {
	public String name;
	public FileNode parent;
	public FileNode nextSibling;
	public boolean archive;
	public boolean directory;
	public boolean readOnly;
	public boolean hidden;
	public boolean system;
	public boolean compressed;
	public int firstCluster;
	public int flags;
	public long size;
	public DosDateTime createdTime;
	public DosDateTime modifiedTime;
	public DosDateTime accessedTime;
	public int slotCount;
	public int slotStart;
	public int slotIndex;
	public int[] clusterRuns;
	public int entryIndex;

	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public boolean isDirectory() {
		return archive;
	}

	@Override
	public boolean isReadOnly() {
		return directory;
	}

	@Override
	public String getName() {
		return name;
	}
}
