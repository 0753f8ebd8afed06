/*
 * Holds one exFAT file or directory as ExFatVolume reads it and reports it through FileMetadata.
 * previousSibling and nextSibling link the nodes of one directory into a list, and windowCluster,
 * windowAdjacentCluster and slotIndex let the entry set be found again on disk.
 */
package jp.co.calvero.filesystem;

/**
 * One exFAT directory entry set as ExFatVolume reads it. directory is the Directory attribute
 * (also set when the node is opened as a directory), volumeLabel marks the volume label
 * pseudo-node, flags are the stream's GeneralSecondaryFlags (bit 1 NoFatChain),
 * windowCluster/windowAdjacentCluster the directory window's clusters when the set was read and
 * slotIndex its first entry in that window. clusterChain caches the file's chain while it is open.
 */
public class FileNode implements FileMetadata {
	public String name;
	public FileNode previousSibling;
	public FileNode nextSibling;
	public boolean directory;
	public boolean volumeLabel;
	public boolean readOnly;
	public boolean hidden;
	public boolean system;
	public boolean archive;
	public int firstCluster;
	public int flags;
	public long size;
	public DosDateTime createdTime;
	public DosDateTime modifiedTime;
	public DosDateTime accessedTime;
	public int windowCluster;
	public int windowAdjacentCluster;
	public int slotIndex;
	public int[] clusterChain;
	public int openCount;

	/**
	 * Drops the sibling links and the cached chain so the node no longer holds references to other
	 * objects; name, size, times and flags are kept.
	 */
	public void clear() {
		previousSibling = null;
		nextSibling = null;
		clusterChain = null;
	}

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
		return volumeLabel;
	}

	@Override
	public String getName() {
		return name;
	}
}
