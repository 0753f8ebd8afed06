/*
 * Holds only a buffer and a slot index, so copy, nextSlot and rewind move between entries without
 * copying bytes. Several views may share one buffer, and each keeps its own slot.
 */
package jp.co.calvero.filesystem;

/**
 * A view of one 32-byte exFAT directory entry in a buffer, at slot index × 32. The view can step
 * to the next slot or back by n slots over the same buffer.
 */
public class DirectoryEntry {
	private byte[] buffer;
	private int slot;

	public DirectoryEntry(byte[] buffer, int slot) {
		this.buffer = buffer;
		this.slot = slot;
	}

	public DirectoryEntry copy() {
		return new DirectoryEntry(buffer, slot);
	}

	public void nextSlot() {
		++slot;
	}

	public void rewind(int n) {
		slot -= n;
	}

	public int getSlotIndex() {
		return slot;
	}

	public byte[] toBuffer() {
		return buffer;
	}

	private int at(int offset) {
		return slot * 32 + offset;
	}

	public int getEntryType() {
		// Returns the signed byte, so callers mask with 0xFF before comparing with type codes such
		// as 0x85.
		return buffer[at(0)];
	}

	/** Byte 1: SecondaryCount of a file entry (0x85). */
	public int getSecondaryCount() {
		return ByteUtils.readUnsignedByte(buffer, at(1));
	}

	/** Byte 1: CharacterCount of a volume label entry (0x83). */
	public int getCharacterCount() {
		return ByteUtils.readUnsignedByte(buffer, at(1));
	}

	/** Byte 1: GeneralSecondaryFlags of a stream extension entry (0xC0); bit 1 is NoFatChain. */
	public int getStreamFlags() {
		return ByteUtils.readUnsignedByte(buffer, at(1));
	}

	public int getChecksum() {
		return ByteUtils.readUnsignedShortLE(buffer, at(2));
	}

	/** The entry set checksum over this entry and its SecondaryCount followers, bytes 2-3 left out. */
	public int computeChecksum() {
		int checksum = 0;
		// SecondaryCount 3 gives 4 entries, so the sum covers 128 bytes and skips the checksum
		// field itself.
		int length = (getSecondaryCount() + 1) * 32;
		for (int i = 0; i < length; ++i) {
			if (i == 2 || i == 3) {
				continue;
			}
			checksum = rotateAdd(checksum, buffer[at(i)] & 0xFF);
		}
		return checksum;
	}

	public int getFileAttributes() {
		return ByteUtils.readUnsignedShortLE(buffer, at(4));
	}

	public int getCreateTimestamp() {
		return ByteUtils.readIntLE(buffer, at(8));
	}

	public int getModifyTimestamp() {
		return ByteUtils.readIntLE(buffer, at(12));
	}

	public int getAccessTimestamp() {
		return ByteUtils.readIntLE(buffer, at(16));
	}

	public byte getCreateTime10ms() {
		return buffer[at(20)];
	}

	public byte getModifyTime10ms() {
		return buffer[at(21)];
	}

	public byte getCreateUtcOffset() {
		return buffer[at(22)];
	}

	public byte getModifyUtcOffset() {
		return buffer[at(23)];
	}

	public byte getAccessUtcOffset() {
		return buffer[at(24)];
	}

	public int getNameLength() {
		return ByteUtils.readUnsignedByte(buffer, at(3));
	}

	public int getNameHash() {
		return ByteUtils.readUnsignedShortLE(buffer, at(4));
	}

	public long getValidDataLength() {
		return ByteUtils.readLongLE(buffer, at(8));
	}

	public int getFirstCluster() {
		return ByteUtils.readIntLE(buffer, at(20));
	}

	public long getDataLength() {
		return ByteUtils.readLongLE(buffer, at(24));
	}

	/** Character i of a file name entry (0xC1) or a volume label entry (0x83). */
	public char getNameChar(int i) {
		// Characters start at +2 and are 2 bytes each, UTF-16 little-endian.
		return (char) ByteUtils.readUnsignedShortLE(buffer, at(2 + 2 * i));
	}

	/** The name hash over the up-cased name, each character taken as two bytes, low byte first. */
	public static int computeNameHash(String name) {
		int hash = 0;
		for (int i = 0; i < name.length(); ++i) {
			// Uses Java's Character.toUpperCase rather than any up-case table on the volume.
			char c = Character.toUpperCase(name.charAt(i));
			hash = rotateAdd(rotateAdd(hash, c & 0xFF), c >> 8);
		}
		return hash;
	}

	/** One step of the 16-bit sums: rotate right by one, then add the byte. */
	private static int rotateAdd(int sum, int value) {
		// Because + binds tighter than &, the mask applies to the whole sum. For sum 3 and value
		// 0x10: the rotate gives 0x8001, and adding gives 0x8011.
		return ((sum & 1) != 0 ? 0x8000 : 0) + (sum >> 1) + value & 0xFFFF;
	}
}
