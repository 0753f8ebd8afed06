package jp.co.calvero.filesystem;

/**
 * SKELETON: a view of one 32-byte exFAT directory entry.
 */
public class DirectoryEntry {
	public DirectoryEntry(byte[] buffer, int slot) {
		throw new UnsupportedOperationException();
	}

	public DirectoryEntry copy() {
		throw new UnsupportedOperationException();
	}

	public void nextSlot() {
		throw new UnsupportedOperationException();
	}

	public void rewind(int n) {
		throw new UnsupportedOperationException();
	}

	public int getSlotIndex() {
		throw new UnsupportedOperationException();
	}

	public byte[] toBuffer() {
		throw new UnsupportedOperationException();
	}

	public int getEntryType() {
		throw new UnsupportedOperationException();
	}

	public int getStreamFlags() {
		throw new UnsupportedOperationException();
	}

	public int getSecondaryFlags() {
		throw new UnsupportedOperationException();
	}

	public int getSecondaryCount() {
		throw new UnsupportedOperationException();
	}

	public int getChecksum() {
		throw new UnsupportedOperationException();
	}

	public int computeChecksum() {
		throw new UnsupportedOperationException();
	}

	public int getFileAttributes() {
		throw new UnsupportedOperationException();
	}

	public int getCreateTimestamp() {
		throw new UnsupportedOperationException();
	}

	public int getModifyTimestamp() {
		throw new UnsupportedOperationException();
	}

	public int getAccessTimestamp() {
		throw new UnsupportedOperationException();
	}

	public byte getCreateTime10ms() {
		throw new UnsupportedOperationException();
	}

	public byte getModifyTime10ms() {
		throw new UnsupportedOperationException();
	}

	public byte getCreateUtcOffset() {
		throw new UnsupportedOperationException();
	}

	public byte getModifyUtcOffset() {
		throw new UnsupportedOperationException();
	}

	public byte getAccessUtcOffset() {
		throw new UnsupportedOperationException();
	}

	public int getNameLength() {
		throw new UnsupportedOperationException();
	}

	public int getNameHash() {
		throw new UnsupportedOperationException();
	}

	public long getValidDataLength() {
		throw new UnsupportedOperationException();
	}

	public int getFirstCluster() {
		throw new UnsupportedOperationException();
	}

	public long getDataLength() {
		throw new UnsupportedOperationException();
	}

	public char getNameChar(int i) {
		throw new UnsupportedOperationException();
	}

	public static int computeNameHash(String name) {
		throw new UnsupportedOperationException();
	}
}
