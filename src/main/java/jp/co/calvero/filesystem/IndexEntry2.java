package jp.co.calvero.filesystem;

/**
 * SKELETON: an NTFS $I30 index entry.
 */
public class IndexEntry2 {
	public IndexEntry2(byte[] data, int offset) {
		throw new UnsupportedOperationException();
	}

	public IndexEntry2 copy() {
		throw new UnsupportedOperationException();
	}

	public void advance(int n) {
		throw new UnsupportedOperationException();
	}

	public int getLength() {
		throw new UnsupportedOperationException();
	}

	public boolean isLastEntry() {
		throw new UnsupportedOperationException();
	}

	public Address getFileReference() {
		throw new UnsupportedOperationException();
	}

	public long getCreationTime() {
		throw new UnsupportedOperationException();
	}

	public long getModificationTime() {
		throw new UnsupportedOperationException();
	}

	public long getAccessTime() {
		throw new UnsupportedOperationException();
	}

	public long getRealSize() {
		throw new UnsupportedOperationException();
	}

	public long getFileFlags() {
		throw new UnsupportedOperationException();
	}

	public int getNamespace() {
		throw new UnsupportedOperationException();
	}

	public String getName() {
		throw new UnsupportedOperationException();
	}
}
