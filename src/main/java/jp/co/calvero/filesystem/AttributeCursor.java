/*
 * Reads a record at a movable position in a shared byte array: a type byte at offset 0, a length
 * byte at 1, the payload from 4 and a little-endian int at 0x28; skip moves the position to the
 * next record.
 */
package jp.co.calvero.filesystem;

public class AttributeCursor implements Cloneable
{
    protected byte[] data;
    protected int position;

    public AttributeCursor(byte[] data, int position)
    {
        this.data = data;
        this.position = position;
    }

    public int getLength()
    {
        return ByteUtils.readUnsignedByte(data, position + 1);
    }

    public int getType()
    {
        return ByteUtils.readUnsignedByte( data, position + 0 );
    }

    public int getMetadataFileLocation()
    {
        return ByteUtils.readIntLE( data, position + 0x28 );
    }

    /**
     * Shallow copy: the clone shares data with the original but moves its own position.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public int getDataOffset()
    {
    	return position + 0x04;
    }

    public void skip(int bytes)
    {
    	position = position + bytes;
    }
}
