/*
 * Mutable record describing one file or directory, exposed read-only through the FileMetadata
 * getters, with previous and sibling fields linking records together.
 */
package jp.co.calvero.filesystem;

public class FileInfo
	implements Cloneable, FileMetadata
{
	public String name;
	public long size;
	public long entryLocation;
	public boolean readOnly;
	public boolean directory;
	public int entryPartition;
	public int openCount;
	public int entryLength;
	public FileInfo previous;
	public FileInfo sibling;

	@Override
	public long getSize()
	{
		return this.size;
	}

	@Override
	public boolean isDirectory()
	{
		return this.directory;
	}

	@Override
	public boolean isReadOnly()
	{
		return this.readOnly;
	}

	/**
	 * Object.clone copies fields shallowly, so a clone shares its name and linked previous and
	 * sibling records with the original.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Clears the name and the sibling link so this record no longer holds the next record
	 * reachable; previous is left as it was.
	 */
	public void release() {
		this.name = null;
		this.sibling = null;
	}

	@Override
	public String getName() {
		return this.name;
	}
}
