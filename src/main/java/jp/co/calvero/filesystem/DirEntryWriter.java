package jp.co.calvero.filesystem;

/**
 * SKELETON: writes an exFAT entry set back.
 */
public class DirEntryWriter {

	public boolean allocate(String name) {
		throw new UnsupportedOperationException();
	}

	public boolean writeNameEntries(String name) {
		throw new UnsupportedOperationException();
	}

	public void writeFileEntry(FileNode node) {
		throw new UnsupportedOperationException();
	}

	public void flush(byte[] buffer) {
		throw new UnsupportedOperationException();
	}
}
