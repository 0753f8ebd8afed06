/*
 * A CachedReader over a drive that reports no file system (null) and a cluster size of 0, and
 * answers flush with a Result of 1.
 */
package jp.co.calvero.filesystem;

public class EmptyFileSystem extends CachedReader
{
    public EmptyFileSystem(MediaDrive drive)
    {
    	super( drive );
    }

    @Override
    public FileSystem getFileSystem()
    {
    	return null;
    }

    @Override
    public int getClusterSize()
    {
    	return 0;
    }

	@Override
	public Result flush()
	{
		return new Result( 1 );
	}
}
