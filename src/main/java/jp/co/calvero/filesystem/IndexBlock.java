/*
 * Loads an NTFS index record for the directory code and lists its entries. The constructor reads
 * enough whole clusters to cover one record and picks the subIndex-th record within them. It keeps
 * the buffer only when the INDX signature and the fixups both check out; otherwise data stays null
 * and getEntries returns null.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;

/**
 * One NTFS index (INDX) record: read from its cluster, or the subIndex-th record of a cluster that
 * holds several, with its update-sequence fixups applied.
 */
public class IndexBlock {
	private byte[] data;
	private int offset;

	public IndexBlock(BlockDevice device, long lcn, int subIndex) {
		int size = device.getIndexRecordSize();
		int clusterSize = device.getBlockSize();
		byte[] buffer = new byte[Math.max(size, clusterSize)];
		// The cluster count rounds up: a 4096-byte record with 512-byte clusters reads 8 clusters,
		// while 1024-byte records in a 4096-byte cluster read one cluster and put subIndex 2 at
		// offset 2048.
		Result r = device.readBlocks(lcn, (size + clusterSize - 1) / clusterSize, new ByteSlice(buffer, 0));
		offset = subIndex * size;
		if (r.isOk() && ByteUtils.readIntLE(buffer, offset) == 0x58444E49 && applyFixups(buffer, offset)) {
			data = buffer;
		}
	}

	/**
	 * Puts back the last two bytes of each 512-byte stride from the update-sequence array; false
	 * when a stride does not end in the update sequence number (a torn write).
	 */
	static boolean applyFixups(byte[] record, int offset) {
		// The array's offset (+4) and count (+6) include the check word, so a count of 9 restores
		// 8 strides.
		int array = offset + ByteUtils.readUnsignedShortLE(record, offset + 4);
		int count = ByteUtils.readUnsignedShortLE(record, offset + 6);
		int check = ByteUtils.readUnsignedShortLE(record, array);
		for (int i = 1; i < count; i++) {
			int end = offset + i * 0x200 - 2;
			if (ByteUtils.readUnsignedShortLE(record, end) != check) {
				return false;
			}
			ByteUtils.writeShortLE(record, end, ByteUtils.readUnsignedShortLE(record, array + i * 2));
		}
		return true;
	}

	/** The entries before the last (key-less) one, or null when the record could not be read. */
	public DirectoryIndexEntry[] getEntries() {
		if (data == null) {
			return null;
		}
		// The first entry's offset is stored at +0x18 and counts from that field itself.
		int position = offset + 0x18 + ByteUtils.readIntLE(data, offset + 0x18);
		DirectoryIndexEntry entry = new DirectoryIndexEntry(data, position);
		ArrayList<DirectoryIndexEntry> entries = new ArrayList<DirectoryIndexEntry>();
		// A zero length also ends the walk, so the cursor always moves forward; each entry is
		// copied because the cursor is reused.
		while (!entry.isLastEntry() && entry.getLength() > 0) {
			entries.add(entry.copy());
			entry.advance(entry.getLength());
		}
		return entries.toArray(new DirectoryIndexEntry[entries.size()]);
	}
}
