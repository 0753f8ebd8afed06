/*
 * Lets the filesystem code read files from a source the caller supplies. open resolves a path to
 * an OpenedFile, whose directory flag and size describe the file and whose two methods return byte
 * streams from its start or from an offset.
 */
package jp.co.calvero.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream source that the library's caller hands in: it opens files by their path within the
 * source.
 */
public interface StreamOpener {
	/**
	 * Returns null when there is no such file.
	 */
	OpenedFile open(String path);

	/**
	 * One file of the source, with its streams.
	 */
	abstract class OpenedFile {
		public boolean directory;
		public long size;

		/**
		 * A stream from the file's start.
		 */
		public abstract InputStream open() throws IOException;

		/**
		 * A stream from the given byte offset of the file.
		 */
		public abstract InputStream openAt(long offset) throws IOException;
	}
}
