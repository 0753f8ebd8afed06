/*
 * Plain holder whose getters return the size and directory fields unchanged.
 */
package jp.co.calvero.filesystem;

/**
 * What the NTFS-3G binding's stat returns for a path.
 */
public class FileStat {
	public long size;
	public boolean directory;

	public long getSize() {
		return size;
	}

	public boolean isDirectory() {
		return directory;
	}
}
