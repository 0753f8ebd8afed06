/*
 * Read-only view of an entry's name, size and directory and read-only flags.
 */
package jp.co.calvero.filesystem;

public abstract interface FileMetadata
{
	public abstract long getSize();

	public abstract boolean isDirectory();

	public abstract boolean isReadOnly();

	public abstract String getName();
}
