/*
 * Holds one ISO directory entry for the volume's listing, linked to its neighbours through next
 * and previous. It reports size, name and flags through FileMetadata straight from its public
 * fields. clone makes a field-by-field copy, and release drops the name and the forward link.
 */
package jp.co.calvero.filesystem;

public class IsoEntry implements FileMetadata
{
	public int extentLength;
	public IsoEntry next;
	public IsoEntry previous;
	public boolean readOnly;
	public String name;
	public long size;
	public long startCluster;
	public boolean changed;
	public boolean directory;
	public boolean dirty;
	public int depth;

	@Override
	public long getSize()
	{
		return size;
	}


	@Override
	public boolean isDirectory()
	{
		return directory;
	}


	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Object.clone() is shallow, so next and previous are shared with the copy.
	 * CloneNotSupportedException becomes an unchecked InternalError.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new InternalError(ex.toString());
		}
	}

	/**
	 * Clears only name and next; previous is left as it is.
	 */
	public void release()
	{
		name = null;
		next = null;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
