/*
 * Views an index entry in place by array and offset. advance moves the view to the next entry by
 * getLength(), and copy gives a second view that can move on its own. isLastEntry marks the
 * terminating entry.
 */
package jp.co.calvero.filesystem;

/**
 * A view of one NTFS $I30 index entry: the file reference, the entry length and flags, and the
 * FILE_NAME key that starts at +16.
 */
public class DirectoryIndexEntry implements Cloneable {
	private static final int KEY = 16;

	private byte[] data;
	private int offset;

	public DirectoryIndexEntry(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}

	public DirectoryIndexEntry copy() {
		try {
			// Object.clone copies both fields, so the copy shares the data array but keeps its own
			// offset.
			return (DirectoryIndexEntry) clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public void advance(int n) {
		offset += n;
	}

	public int getLength() {
		return ByteUtils.readUnsignedShortLE(data, offset + 8);
	}

	public boolean isLastEntry() {
		// Flag bit 2 marks the last entry, which carries no file key.
		return (ByteUtils.readIntLE(data, offset + 12) & 2) != 0;
	}

	public Address getFileReference() {
		// Keeps the whole 64-bit value; Address masks out the sequence number when it is read.
		return new Address(ByteUtils.readLongLE(data, offset));
	}

	public long getCreationTime() {
		return ByteUtils.readLongLE(data, offset + KEY + 0x08);
	}

	public long getModificationTime() {
		// FILE_NAME keeps creation at +0x08, modification at +0x10 and MFT change at +0x18; that
		// one is not read.
		return ByteUtils.readLongLE(data, offset + KEY + 0x10);
	}

	public long getAccessTime() {
		return ByteUtils.readLongLE(data, offset + KEY + 0x20);
	}

	public long getRealSize() {
		// +0x30 is the real size; the allocated size at +0x28 is not read.
		return ByteUtils.readLongLE(data, offset + KEY + 0x30);
	}

	public long getFileFlags() {
		return ByteUtils.readUnsignedIntLE(data, offset + KEY + 0x38);
	}

	public int getNamespace() {
		return ByteUtils.readUnsignedByte(data, offset + KEY + 0x41);
	}

	public String getName() {
		// Byte +0x40 counts UTF-16 characters, not bytes; the namespace byte at +0x41 comes
		// between it and the name at +0x42.
		char[] name = new char[ByteUtils.readUnsignedByte(data, offset + KEY + 0x40)];
		for (int i = 0; i < name.length; i++) {
			name[i] = (char) ByteUtils.readUnsignedShortLE(data, offset + KEY + 0x42 + i * 2);
		}
		return new String(name);
	}
}
