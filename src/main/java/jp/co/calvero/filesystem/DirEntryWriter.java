/*
 * Call in this order: allocate sizes the set, writeNameEntries and writeFileEntry fill it, and
 * flush copies it into the directory buffer. flush uses the node that writeFileEntry recorded, and
 * writeNameEntries refuses a name whose set length differs from the allocated one.
 */
package jp.co.calvero.filesystem;

import java.util.Arrays;

/**
 * Builds an exFAT entry set (file, stream extension and file name entries) from a FileNode and
 * writes it over the node's set in a directory window buffer, with its set checksum. The stream
 * entry's DataLength is kept from the set it overwrites.
 */
public class DirEntryWriter {
	private byte[] set;
	private FileNode node;

	/** Sizes the set for the name; false for a name an entry set cannot hold. */
	public boolean allocate(String name) {
		// Up to 255 characters fit, as 17 name entries of 15 characters each.
		if (name == null || name.isEmpty() || name.length() > 255) {
			return false;
		}
		set = new byte[setLength(name)];
		return true;
	}

	/** The bytes of a set for the name: file and stream entries, and a name entry per 15 characters. */
	private static int setLength(String name) {
		// A 20-character name takes (20 + 14) / 15 = 2 name entries, so the set is (2 + 2) × 32 =
		// 128 bytes.
		return (2 + (name.length() + 14) / 15) * 32;
	}

	public boolean writeNameEntries(String name) {
		if (name == null || setLength(name) != set.length) {
			return false;
		}
		// Clears every name entry so that unused character slots in the last one stay 0.
		Arrays.fill(set, 64, set.length, (byte) 0);
		for (int i = 0; i < name.length(); ++i) {
			// Character i goes to name entry i / 15, 2 bytes each after that entry's 2-byte
			// header; character 16 lands in the second name entry at +4.
			int entry = 64 + i / 15 * 32;
			set[entry] = (byte) 0xC1;
			ByteUtils.writeShortLE(set, entry + 2 + i % 15 * 2, name.charAt(i));
		}
		// NameLength and NameHash live in the stream extension entry at +3 and +4.
		set[32 + 3] = (byte) name.length();
		ByteUtils.writeShortLE(set, 32 + 4, DirectoryEntry.computeNameHash(name));
		return true;
	}

	public void writeFileEntry(FileNode node) {
		this.node = node;
		byte[] ms = new byte[1];
		byte[] zone = new byte[1];
		set[0] = (byte) 0x85;
		// SecondaryCount counts every entry after the file entry.
		set[1] = (byte) (set.length / 32 - 1);
		// Attribute bits: read-only 0x01, hidden 0x02, system 0x04, directory 0x10, archive 0x20.
		ByteUtils.writeShortLE(set, 4, (node.readOnly ? 0x01 : 0) | (node.hidden ? 0x02 : 0)
				| (node.system ? 0x04 : 0) | (node.directory ? 0x10 : 0) | (node.archive ? 0x20 : 0));
		if (node.createdTime != null) {
			ByteUtils.writeIntLE(set, 8, node.createdTime.toRawFields(ms, zone));
			set[20] = ms[0];
			set[22] = zone[0];
		}
		if (node.modifiedTime != null) {
			ByteUtils.writeIntLE(set, 12, node.modifiedTime.toRawFields(ms, zone));
			set[21] = ms[0];
			set[23] = zone[0];
		}
		if (node.accessedTime != null) {
			ByteUtils.writeIntLE(set, 16, node.accessedTime.toRawFields(ms, zone));
			// The access time has no 10 ms byte, so only its UTC offset is stored.
			set[24] = zone[0];
		}
		set[32] = (byte) 0xC0;
		set[32 + 1] = (byte) node.flags;
		for (int i = 0; i < 8; ++i) {
			// node.size goes to ValidDataLength at +8, written little-endian byte by byte.
			set[32 + 8 + i] = (byte) (node.size >> i * 8);
		}
		ByteUtils.writeIntLE(set, 32 + 20, node.firstCluster);
	}

	/** Writes the set at the node's slot in the buffer and its checksum. */
	public void flush(byte[] buffer) {
		int offset = node.slotIndex * 32;
		// Before the set overwrites the buffer, the old DataLength at stream +24 is copied into
		// the set, so that field survives the write.
		System.arraycopy(buffer, offset + 32 + 24, set, 32 + 24, 8);
		System.arraycopy(set, 0, buffer, offset, set.length);
		DirectoryEntry entry = new DirectoryEntry(buffer, node.slotIndex);
		// Computed from the buffer once the set is in place, so the checksum covers exactly the
		// bytes on disk.
		ByteUtils.writeShortLE(buffer, offset + 2, entry.computeChecksum());
	}
}
