/*
 * Gives read-only, seekable access to a MediaFile through a ShareInputStream, with position
 * tracking the offset. Seeking back reopens the stream at offset 0 and skips forward; any mode but
 * "r" throws FileNotFoundException.
 */
package app.media.fs;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareFile
{
	MediaFile file;
	ShareInputStream stream;
	long position;
			
	public ShareFile(String pathname, String mode) throws FileNotFoundException {
		this(new MediaFile(pathname),mode); }
		
	public ShareFile(MediaFile file, String mode) throws FileNotFoundException {
		this.file = null;
		stream = null;
		position = -1;
				
		if( !mode.equalsIgnoreCase("r") )
			throw new FileNotFoundException();
		
		this.file = file;
		stream = new ShareInputStream(file);
		position = 0;
	}
	
	public void close() throws IOException 
	{
		stream.close();
	}

	public long length() 
	{
		return file.length();
	}
	
	public int read(byte[] b) throws IOException {
		return readRange(b, 0, b.length);
	}
	
	public int readRange(byte[] b, int off, int len) throws IOException {
	    // A request larger than what remains returns -1, not a short read: with 100 bytes left,
	    // len 200 gives -1.
	    if( len>stream.available() )
			return -1;
		
		int ok = stream.read(b, off, len);
		position += ok;
		return ok;
	}

	public void seek(long pos) throws IOException {
		if( pos<0 )
			throw new IOException();
			
		if( pos<file.length() )
		{
			if( position>pos )
			{
				stream.close();
				stream = new ShareInputStream(file);
				position = 0;
			}
				
			if( pos>position )
				stream.skip(pos-position);
		}
		position = pos;
	}
}
