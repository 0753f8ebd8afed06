/*
 * Reads the fields of one attribute in place from a byte array at an offset, without copying the
 * bytes. Fixed-offset getters read the header, and getExtents decodes the run list into block
 * runs. readAttributeList and readEntries take either the resident value or, for a non-resident
 * attribute, every extent read from a BlockDevice into one buffer. They then walk the entries with
 * a cursor that is copied before each advance, so each stored entry keeps its own offset.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;

/**
 * A view of one attribute of an MFT file record: its header, a resident value or a non-resident
 * attribute's run list, and the attribute list or index entries it holds.
 */
public class FileRecord implements Cloneable
{
	public FileRecord(byte[] data, int offset)
	{
		this.data = data;
		this.offset = offset;
	}

	/**
	 * The run list offset is counted from the attribute start, and position is counted from the
	 * run list start.
	 */
	private int readRunListByte(int position) {
		int offset = this.offset + this.getRunListOffset() + position;
		return ByteUtils.readUnsignedByte(this.data, offset);
	}

	/**
	 * Reads the int at byte 16 of the resident value; readEntries adds it to that same position to
	 * find the first entry.
	 */
	private int readFirstEntryOffset() {
		return ByteUtils.readIntLE(this.data, this.offset + this.getValueOffset() + 16);
	}
	
	private char readCharAt(int position) {
		int address = this.offset + this.getValueOffset() + position * 2;
		return (char)ByteUtils.readUnsignedShortLE(this.data, address);
	}
	
	/**
	 * The clone shares the data array and keeps an independent offset, so skip on one copy never
	 * moves the other.
	 */
	public FileRecord copy() {
		return (FileRecord)this.clone();
	}

	public int getValueLength() {
		return ByteUtils.readIntLE(this.data, this.offset + 16);
	}

	/**
	 * Entries are counted against the attribute size for non-resident data and against the value
	 * length for resident data; each stored entry is a copy taken before the cursor moves on.
	 */
	public IndexEntry[] readAttributeList(BlockDevice device) {
		IndexEntry[] result;

		if (this.isNonResident()) {
			Extent[] extents = this.getExtents();
			int blocks = 0;
			for (int i = 0; i < extents.length; i++) {
				blocks += extents[i].length;
			}
			// The buffer holds every extent back to back; for example, extents of 2 and 3 blocks
			// on a 512-byte device give a 2560-byte buffer, with the second extent starting at
			// byte 1024.
			byte[] buffer = new byte[blocks * device.getBlockSize()];
			int position = 0;
			
			Result readResult = null;
			for (int i = 0; i < extents.length; i++) {
				readResult = device.readBlocks(extents[i].start, extents[i].length,
						new ByteSlice(buffer, position));
				if (!readResult.isOk()) {
					break;
				}
				position += extents[i].length * device.getBlockSize();
			}
			ArrayList<IndexEntry> records = new ArrayList<IndexEntry>();

			// A failed read stops the loop, and the list then stays empty.
			if (readResult.isOk()) {
				long len = this.getSize();
				IndexEntry entry = new IndexEntry(buffer, 0);
				int consumed = 0;
				while (len > 0L) {
					int entryLength = entry.getLength();
					// A zero, negative or oversized length ends the walk; without this, a zero
					// length would repeat the same entry forever.
					if (entryLength <= 0 || entryLength > buffer.length - consumed) {
						break;
					}
					records.add(entry.copy());
					len -= entryLength;
					consumed += entryLength;
					entry.advance(entryLength);
				}
			}
			
			result = records.toArray(new IndexEntry[records.size()]);
		} else {
			// In the resident case the walk is bounded by the value length and by the end of the
			// data array.
			int len = getValueLength();
			int entryPosition = this.offset + this.getValueOffset();
			IndexEntry entry = new IndexEntry(this.data, entryPosition);
			ArrayList<IndexEntry> records = new ArrayList<IndexEntry>();
			while (len > 0) {
				int entryLength = entry.getLength();
				if (entryLength <= 0 || entryLength > this.data.length - entryPosition) {
					break;
				}
				records.add(entry.copy());
				len -= entryLength;
				entryPosition += entryLength;
				entry.advance(entryLength);
			}
			result = records.toArray(new IndexEntry[records.size()]);
		}

		return result;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public int getValueOffset() {
		return ByteUtils.readUnsignedShortLE(this.data, this.offset + 20);
	}

	public long getSize() {
		return ByteUtils.readLongLE(this.data, this.offset + 48);
	}

	public int getType() {
		return ByteUtils.readIntLE(this.data, this.offset + 0);
	}

	// Decodes the run list: each run is a header byte followed by its length and signed offset.
	public Extent[] getExtents()
	{
		// Each run starts with a header byte whose low nibble gives the number of length bytes and
		// whose high nibble gives the number of offset bytes, both little-endian. For header 0x21,
		// one length byte and two offset bytes follow. lcn accumulates the offsets, so each run's
		// start is relative to the previous run's start.
		ArrayList<Extent> extents = new ArrayList<Extent>();
		if (isNonResident())
		{
			long lcn = 0L;
			int position = 0;
			do
			{
				int code = readRunListByte(position++);
				// A zero header byte ends the list; a resident attribute yields an empty array.
				if (code == 0)
					break;
				int size = 0;
				for (int i = 0; i < (code >> 0 & 0xF); i++) {
					size |= (readRunListByte(position++) & 0xFF) << i * 8;
				}

				long offset = 0L;
				for (int i = 0; i < (code >> 4 & 0xF); i++) {
					offset |= (readRunListByte(position++) & 0xFFL) << i * 8;
				}

				Extent extent;
				// A zero offset stores no location: the extent gets start 0 and lcn is not
				// changed.
				if (offset != 0L) {
					// i is the top bit of the last offset byte. If it is set, the value is
					// sign-extended by subtracting range minus offset. For example, one byte 0xFF
					// gives range 256, so lcn drops by 1.
					int i = (code >> 4 & 0xF) * 8 - 1;
					if ((offset & 1L << i) != 0L)
					{
						// negative offset relative to the previous run
						i++;
						long range = 1L << i;
						lcn -= range - (offset & range - 1L);
					}
					else {
						lcn += offset;
					}

					extent = new Extent(lcn, size);
				}
				else {
					extent = new Extent(0L, size);
				}

				extents.add(extent);
			}

			while (true);
		}

		return extents.toArray(new Extent[extents.size()]);
	}

	public int getRunListOffset()
	{
		return ByteUtils.readUnsignedShortLE(this.data, this.offset + 32);
	}

	public DirectoryIndexEntry[] readEntries(BlockDevice device)
	{
		DirectoryIndexEntry[] result;
		if (isNonResident()) {
			Extent[] extents = this.getExtents();
			int blocks = 0;
			for (int i = 0; i < extents.length; i++) {
				blocks += extents[i].length;
			}
			byte[] buffer = new byte[blocks * device.getBlockSize()];
			int position = 0;
			Result readResult = null;
			for (int i = 0; i < extents.length; i++) {
				readResult = device.readBlocks(extents[i].start, extents[i].length,
						new ByteSlice(buffer, position));
				if (!readResult.isOk()) {
					break;
				}
				position += extents[i].length * device.getBlockSize();
			}
			ArrayList<DirectoryIndexEntry> records = new ArrayList<DirectoryIndexEntry>();

			if (readResult.isOk()) {
				// The int at 0x18 is counted from 0x18 itself. Entries are read from there until
				// one carries the last-entry flag or its length fails the bounds check.
				int entryPosition = 0x18 + ByteUtils.readIntLE(buffer, 0x18);
				DirectoryIndexEntry entry = new DirectoryIndexEntry(buffer, entryPosition);
				while (!entry.isLastEntry()) {
					int entryLength = entry.getLength();
					if (entryLength <= 0 || entryLength > buffer.length - entryPosition) {
						break;
					}
					records.add(entry.copy());
					entryPosition += entryLength;
					entry.advance(entryLength);
				}
			}
			result = records.toArray(new DirectoryIndexEntry[records.size()]);
		} else {
			// The first-entry offset stored at value byte 16 is counted from that same byte, hence
			// the extra 16.
			int entryPosition = this.offset + this.getValueOffset() + this.readFirstEntryOffset() + 16;
			DirectoryIndexEntry entry = new DirectoryIndexEntry(this.data, entryPosition);
			ArrayList<DirectoryIndexEntry> records = new ArrayList<DirectoryIndexEntry>();
			while (!entry.isLastEntry()) {
				int entryLength = entry.getLength();
				if (entryLength <= 0 || entryLength > this.data.length - entryPosition) {
					break;
				}
				records.add(entry.copy());
				entryPosition += entryLength;
				entry.advance(entryLength);
			}
			result = records.toArray(new DirectoryIndexEntry[records.size()]);
		}
		return result;
	}

	public int getNonResidentFlag() {
		return ByteUtils.readUnsignedByte(this.data, this.offset + 8);
	}

	public ByteSlice asView() {
		return new ByteSlice(this.data, this.offset);
	}
	
	public int getLength() {
		return ByteUtils.readIntLE(this.data, this.offset + 4);
	}

	/**
	 * A resident value is decoded as little-endian 16-bit chars: 10 bytes give 5 chars, and an odd
	 * last byte is dropped. A non-resident attribute gives an empty string.
	 */
	public String getName() {
		String name;
		if (this.getNonResidentFlag() == 0)
		{
			int count = this.getValueLength() / 2;
			char[] chars = new char[count];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = readCharAt(i);
			}
			name = new String(chars);
		} else {
			name = "";
		}
		return name;
	}

	public boolean isNonResident() {
		return this.getNonResidentFlag() != 0;
	}

	/**
	 * Every getter reads relative to offset, so skipping moves this view to another attribute in
	 * the same array.
	 */
	public void skip(int n) {
		this.offset += n;
	}

	private byte[] data;
	private int offset;
}
