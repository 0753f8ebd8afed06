package app.media.fs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.concurrent.Semaphore;

import app.ops.FileStreamOperations;
import jp.co.calvero.filesystem.ByteUtils;
import jp.co.calvero.filesystem.NtfsVolume;
import jp.co.calvero.filesystem.Result;
import jp.co.calvero.filesystem.SeekableStream;

/**
 * Reads a MediaFile through one of three backends chosen in the constructor: a local InputStream,
 * a reflectively created remote handle, or a SeekableStream read through a cache buffer. Every
 * method tests localStream first, then remoteHandle, then falls through to the buffered path.
 */
public class ShareInputStream extends InputStream {
	MediaFile share;
	ShareEntry entry;
	
	SeekableStream volumeStream;
	InputStream localStream;
	Object remoteHandle;
	private Semaphore lock;
	
	long position;	// used for local non-file stream
	
	byte[] buffer;	// cache buffer
	int bufferPos, bufferLimit;
	
	public ShareInputStream(MediaFile sh) {
		try {
			share = sh;
			if (share == null) throw new FileNotFoundException();
			
			if (share.isLocal()) {
				localStream = new FileInputStream(share.file);
				if (localStream == null) throw new FileNotFoundException();
			}
			else if (share.partition.hasSource()) {
				entry = share.partition;
				position = 0;
				localStream = share.volumeEntry.open();
				if (localStream == null) throw new FileNotFoundException();
			}
			else if (share.partition.isRoot()) {
				// get stream from devices
				entry = share.partition;
				remoteHandle = null;
				remoteHandle = newRemoteStream(share.smbFile);
				if (remoteHandle == null) throw new FileNotFoundException();
			}
			else {
				// allocate buffer
				int clusterSize = share.getClusterSize();
				// The cache is the larger of the cluster size and 131072 bytes, e.g. 4096 gives
				// 131072 and 262144 gives 262144.
				int defaultSize = clusterSize < 1024*128 ? 1024*128 : clusterSize;
				buffer = new byte[defaultSize];
				if (buffer == null) throw new FileNotFoundException();
				// bufferPos of 0 means the next read must refill; bufferLimit counts the valid
				// bytes.
				bufferPos = 0;
				bufferLimit = 0;
				
				// get stream from media device
				share.exists();
				share.resolveNode();
				entry = share.partition;
				if (entry.hasFileSystem()) {
					volumeStream = share.currentHandle;
					if (volumeStream == null) throw new FileNotFoundException();
				}
				
				// the lock is held until close()
				lock = new Semaphore(1);
				try {
					// The permit is released in close(), so this path needs exactly one close.
					lock.acquire();
				} catch (InterruptedException e) {
					throw new FileNotFoundException();
				}
			}
		} catch (Throwable t) {
			// Lets checked exceptions such as FileNotFoundException leave a constructor that
			// declares none.
			throw sneakyThrow(t);
		}
	}
	
	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so the original throwable is thrown unchanged; the return type only
		// lets callers write "throw".
		throw (T)t;
	}
	
	/**
	 * Cached in a static after the first successful lookup; any failure returns null and the
	 * lookup runs again next time.
	 */
	private static Constructor smbStreamConstructor;
	private Object newRemoteStream(Object argument) {
		try {
			if (smbStreamConstructor == null) {
				smbStreamConstructor = loadRemoteClass().getConstructor(
					new Class[] { MediaFile.getCachedSmbFileClass() });
			}
			return smbStreamConstructor.newInstance(new Object[] { argument });
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}

	private static Class smbStreamClass;
	private Class<?> loadRemoteClass() {
		try {
			if (smbStreamClass == null)
				smbStreamClass = MediaFile.getDexClassLoader().loadClass("jcifs.smb.SmbFileInputStream");
		} catch (Exception e) { e.printStackTrace(); }
		return smbStreamClass;
	}
	
	/**
	 * One shared operations object serves every handle, which is passed on each call.
	 */
	private static FileStreamOperations cgStream;
	protected FileStreamOperations remoteStream() {
		try {
			if (cgStream == null) {
				Class<?> clazz = MediaFile.getDexClassLoader().loadClass("jcifsx.SmbFileInputStreamCG");
				cgStream = (FileStreamOperations)clazz.newInstance();
			}
		} catch (Exception e) { e.printStackTrace(); }
		return cgStream;
	}
	
	/**
	 * Sets bufferLimit to the bytes read. Status 12 leaves bufferLimit at 0, which callers treat
	 * as end of stream; any other failure, or an entry with no file system, throws.
	 */
	private void fillBuffer() throws IOException
	{
		Result res = null;
		
		// read into cache buffer
		if (entry.hasFileSystem()) {
			if (volumeStream == null) throw new IOException();
			res = volumeStream.read(buffer, 0, buffer.length);
		}

		// check result
		bufferLimit = 0;
		if (res != null) {
			if (res.isOk()) {
				bufferLimit = res.getValueLong();
				return;
			}
			else if (res.getStatus() == 12) return;
		}
		throw new IOException();
	}
	
	// java.io.InputStream methods
	@Override
	public int available() throws IOException {
		// handle local stream
		if (localStream != null) {
			if (localStream instanceof FileInputStream)
				return localStream.available();
			else
				return (int)(share.length() - position);
		}
	
		// no buffer on foreign stream
		if (remoteHandle != null) {
			try {
				FileStreamOperations rs = remoteStream();
				return rs.available(remoteHandle);
			} catch (Exception e) { e.printStackTrace(); }
			throw new IOException();
		}
		
		// determine bytes remaining
		long fpos = 0, fsize = 0;
		if (entry.hasFileSystem()) {
			if (volumeStream == null) throw new IOException();
			fpos = volumeStream.position();
			fsize = volumeStream.length();
		}
		
		// Cached bytes not yet returned still count, since the stream's position is already past
		// them.
		int bpos = bufferPos < bufferLimit ? bufferLimit - bufferPos : 0;
		
		long size = (fsize - fpos) + bpos;
		// Clamped to Integer.MAX_VALUE.
		return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)size;
	}
	
	@Override
	public void close() throws IOException {
		if (localStream != null) {
			localStream.close();
		}
		else if (remoteHandle != null) {
			try {
				FileStreamOperations rs = remoteStream();
				rs.closeHandle(remoteHandle);
				return;
			} catch (Exception e) { e.printStackTrace(); }
			throw new IOException();
		}
		else { 
			lock.release();
			if (entry.hasFileSystem()) {
				if (volumeStream == null) throw new IOException();
				if (volumeStream instanceof NtfsVolume.NtfsFileStream)
					((NtfsVolume.NtfsFileStream)volumeStream).close();
			}
		}
	}
	
	@Override
	public int read() throws IOException {
		// read from local stream
		if (localStream != null) {
			if (localStream instanceof FileInputStream) {
				return localStream.read();				
			}
			else {
				position++;
				return localStream.read();				
			}
		}
		
		// read from foreign stream
		if (remoteHandle != null) {
			try {
				FileStreamOperations rs = remoteStream();
				return rs.read(remoteHandle);
			} catch (Exception e) { e.printStackTrace(); }
			throw new IOException();
		}
		
		// read from cache buffer
		if (bufferPos >= buffer.length) bufferPos = 0;
		// Refills happen only at position 0, so a buffer filled short of its length is never
		// refilled and reaching bufferLimit returns -1.
		if (bufferPos == 0) { 
			fillBuffer();
			if (bufferLimit == 0) return -1;
		}
		if (bufferPos >= bufferLimit) return -1;
		return buffer[bufferPos++] & 0xff;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		// when local, we can use the default FileInputStream implementation
		if (localStream != null) {
			if (localStream instanceof FileInputStream)
				return localStream.read(b);				
		}
		
		// read using foreign handle
		else if (remoteHandle != null) {
			try {
				FileStreamOperations rs = remoteStream();
				return rs.readInto(remoteHandle, b);
			} catch (Exception e) { e.printStackTrace(); }
			throw new IOException();
		}
		
		// otherwise call read range
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// read from local stream
		if (localStream != null) {
			if (localStream instanceof FileInputStream)
				return localStream.read(b, off, len);
		
			// Loops until len is met or the stream ends; position records bytes consumed so
			// available() can use length().
			int retRead = 0;
			while(len > 0) {
				// read from local file
				int ok = localStream.read(b, off + retRead, len);
				if (ok < 0) { if (retRead == 0) return -1; break; }
				
				// increase offsets
				retRead += ok;
				len -= ok;
			}
			position += retRead;
			return retRead;
		}
		
		// read from foreign stream
		if (remoteHandle != null) {
			try {
				FileStreamOperations rs = remoteStream();
				return rs.readRange(remoteHandle, b, off, len);
			} catch (Exception e) { e.printStackTrace(); }
			throw new IOException();
		}

		// when small enough to be cached efficiently
		int retRead = 0;
		if (bufferPos >= buffer.length) bufferPos = 0;
		// Requests of at least a whole buffer at a buffer boundary bypass the cache, e.g. 200000
		// bytes with a 131072-byte buffer go straight into b.
		if (bufferPos == 0 && len >= buffer.length) {
			// The cache then holds nothing that skip and available must count.
			bufferLimit = 0;
			Result res = null;
			if (entry.hasFileSystem()) {
				if (volumeStream == null) throw new IOException();
				res = volumeStream.read(b, off, len);
			}
			if (res != null) {
				if (!res.isOk()) {
					if (res.getStatus() == 12) return -1;
					throw new IOException();
				}
				retRead = res.getValueLong();
			}
		}
		else { 
			// A short or empty fill marks end of file, so once it is consumed and len remains, the
			// bytes copied so far are returned.
			while(len > 0) {
				// check position
				if (bufferPos >= buffer.length) bufferPos = 0;
				if (bufferPos == 0) {
					fillBuffer();
					if (bufferLimit == 0) break;
				}
				if (bufferPos >= bufferLimit) return -1;
				
				// calculate bytes needed
				int read = bufferLimit - bufferPos;
				if (read > len) read = len;
				
				// copy bytes
				ByteUtils.copyBytes(b, off, buffer, bufferPos, read);
				bufferPos += read;
								
				// increase offsets
				off += read;
				len -= read;
				retRead += read;
				
				// check loop ending conditions
				if (bufferLimit != buffer.length && len != 0) return retRead;
			}
		}
		
		// return bytes copied
		return retRead != 0 ? retRead : -1;
	}
	
	@Override
	public long skip(long n) {
		try {
			// handle local stream
			InputStream ls;
			if ((ls = localStream) != null) {
				if (ls instanceof FileInputStream)
					return ls.skip(n);
				else {
					if (n <= 0 || n > available()) return 0;
					localStream.close();
					localStream = share.volumeEntry.openAt(position + n);
					position += n;
					return n;
				}
			}
			
			// pass to foreign stream
			if (remoteHandle != null) {
				try {
					FileStreamOperations rs = remoteStream();
					return rs.skip(remoteHandle, n);
				} catch (Exception e) { e.printStackTrace(); }
				throw new IOException();
			}
			
			// for small sized caches we can do this ourselves
			
			if (n < 0) throw new IOException();
			if (bufferPos > bufferLimit) return -1;

			long fpos = 0, fsize = 0;
			// The volume stream is ahead by the unread cached bytes: the stream at 262144 with
			// bufferLimit 131072 and bufferPos 1000 gives 132072. After the seek the cache is
			// emptied so the next read refills from the new position.
			if (entry.hasFileSystem()) {
				if (volumeStream == null) throw new IOException();
				fpos = volumeStream.position();
				fsize = volumeStream.length();

				// get old position
				long oldPosition = fpos - (bufferLimit - bufferPos);
				
				// check skip region
				long remaining = fsize - oldPosition;
				// The skip is clamped to end of file.
				if (remaining < n) n = remaining;
			
				// seek new position
				volumeStream.seek(oldPosition + n);
		
				// empty the cache
				bufferPos = 0;
				bufferLimit = 0;
				
				// return the number of bytes skipped
				return n;
			}
			
			return 0;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
}
