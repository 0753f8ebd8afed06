/*
 * Holds one FAT directory entry as plain public fields that the directory code fills in. Size,
 * directory, read-only and name are exposed through FileMetadata. next and prev link the entries
 * of one directory in both directions.
 */
package jp.co.calvero.filesystem;

/**
 * One FAT directory entry: its names, attributes, times, clusters and size, linked in the list of
 * its directory.
 */
public class DirEntry implements FileMetadata {
	public String name;
	public String shortName;
	public int entryIndex;
	public int slotCount;
	public int dirCluster;
	public int nextCluster;
	public int firstCluster;
	public int openCount;
	public boolean hasSpace;
	public boolean readOnly;
	public boolean hidden;
	public boolean system;
	public boolean volumeLabel;
	public boolean directory;
	public boolean archive;
	public boolean dotEntry;
	public boolean cachedContiguous;
	public long timestamp;
	public long fileSize;
	public DosDateTime createDate;
	public DosDateTime modifyDate;
	public DosDateTime accessDate;
	public int createTime10ms;
	public DirEntry next;
	public DirEntry prev;
	public int[] cachedChain;

	public boolean isSpecial() {
		// Dot entries and volume labels count as special.
		return dotEntry || volumeLabel;
	}

	public boolean needsRepair() {
		// Reports true for every directory entry and false for every file.
		return directory;
	}

	@Override
	public long getSize() {
		return fileSize;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public String getName() {
		return name;
	}
}
