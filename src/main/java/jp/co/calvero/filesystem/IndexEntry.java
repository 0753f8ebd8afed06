/*
 * Cursor over attribute-list entries in a byte array it does not copy: it reads the type at byte
 * 0, the 16-bit length at 4 and the file reference at 16. FileRecord.readAttributeList advances it
 * by each length and keeps copies.
 */
package jp.co.calvero.filesystem;

/**
 * One entry of an NTFS $ATTRIBUTE_LIST: the attribute's type, the entry length and the reference
 * of the file record that holds the attribute.
 */
public class IndexEntry
implements Cloneable
{
	private byte[] data;
	private int offset;
	
	public IndexEntry(byte[] data, int offset)
	{
		this.data = data;
		this.offset = offset;
	}

	/**
	 * The copy shares the data array; only its offset stays fixed while the original advances.
	 */
	public IndexEntry copy() {
		return (IndexEntry)this.clone();
	}

	public long getFileReference() {
		return ByteUtils.readLongLE(this.data, this.offset + 16);
	}
	
	public int getAttributeType() {
		return ByteUtils.readIntLE(this.data, this.offset + 0);
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	public int getLength() {
		return ByteUtils.readUnsignedShortLE(this.data, this.offset + 4);
	}
	
	public void advance(int n) {
		this.offset += n;
	}

}
