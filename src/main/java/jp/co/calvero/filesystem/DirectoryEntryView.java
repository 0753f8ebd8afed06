/*
 * Reads and writes fields of 32-byte FAT directory entries in a caller's byte array, addressing
 * each field relative to the current entry offset, which seekEntry and skipEntries move in 0x20
 * steps. The same bytes serve as a short-name entry (name, attributes, times, cluster, size) or as
 * a long-name entry (ordinal, three UTF-16 name parts, checksum at 13). Date-times use the
 * DosDateTime packing, with the date in the low 16 bits and the time in the high 16. No bounds are
 * checked, so an entry past the array's end throws.
 */
package jp.co.calvero.filesystem;

public class DirectoryEntryView
{
    // -- Member Variables --
    private byte[] data;
    private int offset;

    public DirectoryEntryView(byte[] data)
    {
        this.data = data;
        offset = 0;
    }

    public DirectoryEntryView(byte[] data, int index)
    {
        this.data = data;
        offset = index * 0x20;
    }

    private int absolute(int fieldOffset)
    {
        return offset + fieldOffset;
    }

    public static boolean isValidNameChar(char c)
    {
    	if (c >= 0x00 && c <= 0x1f)
    		return false;

        final String invalidChars = "\"*/:<>?\\|" ;
    	if (invalidChars.indexOf(c) != -1)
    		return false;

    	return true;
    }

    /**
     * Short-name rule: rejects + , . ; = [ ] as well as the long-name set. Negative bytes miss
     * both tests and pass.
     */
    public static boolean isValidNameByte(byte b)
    {
    	if (b >= 0x00 && b <= 0x1f)
    		return false;

        final String invalidChars = "\"*+,./:;<=>?[\\]|" ;
    	if (invalidChars.indexOf( b ) != -1)
    		return false;

    	return true;
    }

    /**
     * The low half (date) goes to offset 16 and the high half (time) to offset 14.
     */
    public void setCreateDateTime(int value)
    {
    	ByteUtils.writeShortLE( data, absolute( 16 ), (value >> 0 & 0xFFFF) );
    	ByteUtils.writeShortLE( data, absolute( 14 ), (value >> 16 & 0xFFFF) );
    }

    public void setCreateTenths(byte value)
    {
    	data[absolute( 13 )] = value;
    }

    public void seekEntry(int entry)
    {
    	offset = entry * 0x20;
    }

    public void setFileSize( long value )
    {
    	ByteUtils.writeIntLE( data, absolute( 0x1c ), (int)(value) );
    }

    public void setAttributes(byte value)
    {
    	data[ absolute( 11 ) ] = value;
    }

    /**
     * Part 1 holds five chars at offsets 1 to 10, with index 0 to 4; part 2 holds six at 14 to 25
     * and part 3 holds two at 28 to 31.
     */
    public void setLfnNamePart1( int index, char c )
    {
    	ByteUtils.writeShortLE( data, absolute( (((index) * 2) + 1) ), c );
    }

    public void setLfnNamePart2( int index, char c )
    {
    	ByteUtils.writeShortLE( data, absolute( (((index) * 2) + 14) ), c );
    }

    public void setLfnNamePart3( int index, char c )
    {
    	ByteUtils.writeShortLE( data, absolute( (((index) * 2) + 28) ), c );
    }

    public void setFirstByte(byte value)
    {
    	data[ absolute( 0 ) ] = value;
    }

    public void setAttributeFlags(byte value)
    {
    	data[ absolute( 0xb ) ] = value;
    }

    /**
     * Long-name entries keep the checksum at offset 13, the same byte that short entries use for
     * create tenths.
     */
    public void setChecksum(byte value)
    {
    	data[ absolute( 13 ) ] = value;
    }

    public void setByteAt(int index, byte value)
    {
    	data[ absolute( index ) ] = value;
    }

    /**
     * The low 16 bits go to offset 26 and the high 16 bits to offset 20.
     */
    public void setCluster( int value )
    {
    	ByteUtils.writeShortLE( data, absolute(  26 ), (value >> 0 & 0xFFFF) ) ;
    	ByteUtils.writeShortLE( data, absolute(  20 ), (value >> 16 & 0xFFFF) ) ;
    }

    public void setWriteDateTime(int value)
    {
    	ByteUtils.writeShortLE( data, absolute( 24 ), (value >> 0 & 0xFFFF) ) ;
    	ByteUtils.writeShortLE( data, absolute( 22 ), (value >> 16 & 0xFFFF) ) ;
    }

    public void skipEntries(int indexNumber)
    {
    	offset += indexNumber * 0x20;
    }

    public void clearName()
    {
    	ByteUtils.fillRange( data, absolute( 0 ), (byte)' ', 11 ) ;
    }

    public int getAccessDate()
    {
    	return ByteUtils.readUnsignedShortLE( data, absolute( 18 ) ) ;
    }

    public ByteSlice asSlice()
    {
        return new ByteSlice(data, offset);
    }

    public byte getNtFlags()
    {
    	return data[ absolute( 12 ) ];
    }

    public int getCreateDateTime()
    {
    	// Shift binds tighter than &, so the time half lands in bits 16 to 31 above the unsigned
    	// date half.
    	return (ByteUtils.readUnsignedShortLE( data, absolute( 16 ) ) |
               (ByteUtils.readUnsignedShortLE( data, absolute( 14 ) ) << 16 & ~0xFFFF));
    }

    public byte getCreateTenths()
    {
    	return data[ absolute( 13 ) ];
    }

    public long getFileSize()
    {
    	// Masked to unsigned, so the bytes FF FF FF FF read as 4294967295, not -1.
    	return ByteUtils.readIntLE( data, absolute(  28 ) ) & 0xFFFFFFFFL ;
    }

    public byte getAttributes()
    {
    	return data[ absolute( 11 ) ];
    }

    public byte getCaseFlags()
    {
    	return data[ absolute( 12 ) ];
    }

    public char getLfnNamePart1( int index )
    {
    	return (char) ByteUtils.readUnsignedShortLE( data, absolute( (((index) * 2) + 1) ) ) ;
    }

    public char getLfnNamePart2( int index )
    {
    	return (char) ByteUtils.readUnsignedShortLE( data, absolute( (((index) * 2) + 14) ) ) ;
    }

    public char getLfnNamePart3( int index )
    {
    	return (char) ByteUtils.readUnsignedShortLE( data, absolute( (((index) * 2) + 28) ) ) ;
    }

    public char getClusterLow()
    {
    	return (char)ByteUtils.readUnsignedShortLE( data, absolute(  26 ) ) ;
    }

    public byte getFirstByte()
    {
    	return data[ absolute( 0 ) ];
    }

    public byte getAttributeFlags()
    {
    	return data[ absolute( 0xb )  ];
    }

    public byte getChecksum()
    {
    	return data[ absolute( 13 ) ];
    }

    public byte getByteAt(int index)
    {
    	return data[ absolute( index ) ];
    }

    /**
     * Each step rotates the low 8 bits of the sum right by one, then adds the next of the 11 name
     * bytes; carries above bit 7 are dropped by the masks on the next step and by the final cast.
     * For example, a sum of 0x41 rotates to 0xA0 before the add.
     */
    public byte computeChecksum()
    {
    	int sum = 0;
    	for ( int index = 0; index < 11; index++ )
    	{
    		// Rotate right by one bit, then add the next name byte
    		sum = ((((sum & 0xfe) >> 1) & 0x7f) | (((sum & 1) << 7) & 0x80)) + getByteAt( index );
    	}
    	return (byte)sum;
    }

    public int getCluster()
    {
    	return (ByteUtils.readUnsignedShortLE( data, absolute(  26 ) ) |
               (ByteUtils.readUnsignedShortLE( data, absolute(  20 ) ) << 16 & ~0xFFFF));
    }

    public int getWriteDateTime()
    {
    	return (ByteUtils.readUnsignedShortLE( data, absolute( 24 ) ) |
               (ByteUtils.readUnsignedShortLE( data, absolute( 22 ) ) << 16 & ~0xFFFF));
    }

    public void setAccessDate( int value )
    {
    	ByteUtils.writeShortLE( data, absolute( 18 ), value );
    }

    public void setNtFlags( byte value )
    {
    	data[ absolute( 12 ) ] = value;
    }
}
