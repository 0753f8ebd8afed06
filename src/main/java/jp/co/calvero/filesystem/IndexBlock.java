package jp.co.calvero.filesystem;

/**
 * SKELETON: an NTFS INDX record.
 */
public class IndexBlock {
	public IndexBlock(BlockDevice device, long lcn, int subIndex) {
		throw new UnsupportedOperationException();
	}

	public IndexEntry2[] getEntries() {
		throw new UnsupportedOperationException();
	}
}
