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

    public DirectoryEntryView(byte[] data, int diskMap)
    {
        this.data = data;
        offset = diskMap * 0x20;
    }

    private int absolute(int diskMap)
    {
        return offset + diskMap;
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

    public static boolean isValidNameByte(byte b)
    {
    	if (b >= 0x00 && b <= 0x1f)
    		return false;

        final String invalidChars = "\"*+,./:;<=>?[\\]|" ;
    	if (invalidChars.indexOf( b ) != -1)
    		return false;

    	return true;
    }

    public void setCreateDateTime(int value)
    {
    	ByteUtils2.writeShortLE( data, absolute( 16 ), (value >> 0 & 0xFFFF) );
    	ByteUtils2.writeShortLE( data, absolute( 14 ), (value >> 16 & 0xFFFF) );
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
    	ByteUtils2.writeIntLE( data, absolute( 0x1c ), (int)(value) );
    }

    public void setAttributes(byte value)
    {
    	data[ absolute( 11 ) ] = value;
    }

    public void setLfnNamePart1( int value, char n )
    {
    	ByteUtils2.writeShortLE( data, absolute( (((value) * 2) + 1) ), n );
    }

    public void setLfnNamePart2( int value, char n )
    {
    	ByteUtils2.writeShortLE( data, absolute( (((value) * 2) + 14) ), n );
    }

    public void setLfnNamePart3( int value, char n )
    {
    	ByteUtils2.writeShortLE( data, absolute( (((value) * 2) + 28) ), n );
    }

    public void setFirstByte(byte value)
    {
    	data[ absolute( 0 ) ] = value;
    }

    public void setAttributeFlags(byte value)
    {
    	data[ absolute( 0xb ) ] = value;
    }

    public void setChecksum(byte value)
    {
    	data[ absolute( 13 ) ] = value;
    }

    public void setByteAt(int value, byte n)
    {
    	data[ absolute( value ) ] = n;
    }

    public void setCluster( int value )
    {
    	ByteUtils2.writeShortLE( data, absolute(  26 ), (value >> 0 & 0xFFFF) ) ;
    	ByteUtils2.writeShortLE( data, absolute(  20 ), (value >> 16 & 0xFFFF) ) ;
    }

    public void setWriteDateTime(int diskMap)
    {
    	ByteUtils2.writeShortLE( data, absolute( 24 ), (diskMap >> 0 & 0xFFFF) ) ;
    	ByteUtils2.writeShortLE( data, absolute( 22 ), (diskMap >> 16 & 0xFFFF) ) ;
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
    	return ByteUtils2.readUnsignedShortLE( data, absolute( 18 ) ) ;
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
    	return (ByteUtils2.readUnsignedShortLE( data, absolute( 16 ) ) |
               (ByteUtils2.readUnsignedShortLE( data, absolute( 14 ) ) << 16 & ~0xFFFF));
    }

    public byte getCreateTenths()
    {
    	return data[ absolute( 13 ) ];
    }

    public long getFileSize()
    {
    	return ByteUtils2.readIntLE( data, absolute(  28 ) ) & 0xFFFFFFFFL ;
    }

    public byte getAttributes()
    {
    	return data[ absolute( 11 ) ];
    }

    public byte getCaseFlags()
    {
    	return data[ absolute( 12 ) ];
    }

    public char getLfnNamePart1( int value )
    {
    	return (char) ByteUtils2.readUnsignedShortLE( data, absolute( (((value) * 2) + 1) ) ) ;
    }

    public char getLfnNamePart2( int value )
    {
    	return (char) ByteUtils2.readUnsignedShortLE( data, absolute( (((value) * 2) + 14) ) ) ;
    }

    public char getLfnNamePart3( int value )
    {
    	return (char) ByteUtils2.readUnsignedShortLE( data, absolute( (((value) * 2) + 28) ) ) ;
    }

    public char getClusterLow()
    {
    	return (char)ByteUtils2.readUnsignedShortLE( data, absolute(  26 ) ) ;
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

    public byte getByteAt(int value)
    {
    	return data[ absolute( value ) ];
    }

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
    	return (ByteUtils2.readUnsignedShortLE( data, absolute(  26 ) ) |
               (ByteUtils2.readUnsignedShortLE( data, absolute(  20 ) ) << 16 & ~0xFFFF));
    }

    public int getWriteDateTime()
    {
    	return (ByteUtils2.readUnsignedShortLE( data, absolute( 24 ) ) |
               (ByteUtils2.readUnsignedShortLE( data, absolute( 22 ) ) << 16 & ~0xFFFF));
    }

    public void setAccessDate( int value )
    {
    	ByteUtils2.writeShortLE( data, absolute( 18 ), value );
    }

    public void setNtFlags( byte value )
    {
    	data[ absolute( 12 ) ] = value;
    }
}
