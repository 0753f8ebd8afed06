/*
 * Native bridge for an NTFS volume through JNI: mount takes a Callbacks object and reports success
 * as a boolean, while unmount and the path-based queries report failure as IOException.
 */
package jp.co.calvero.filesystem;

import java.io.IOException;

/**
 * The Java side of the NTFS-3G binding (libNTFS-3G.so), which NtfsVolume uses when that library
 * was loaded.
 */
public class ntfs3g {
	public native boolean mount(Callbacks callbacks);

	public native void unmount() throws IOException;

	public native String[] listDirectory(String path) throws IOException;

	public native FileStat stat(String path) throws IOException;

	public native FileHandle openFile(String path) throws IOException;

	public native StatFs statFilesystem() throws IOException;
}
