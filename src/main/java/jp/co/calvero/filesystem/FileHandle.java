/*
 * Pairs the native handle value with a native getSize call that works on it.
 */
package jp.co.calvero.filesystem;

import java.io.IOException;

/**
 * A file opened through the NTFS-3G binding; handle is 0 once closed.
 */
public class FileHandle {
	public long handle;

	public native long getSize() throws IOException;
}
