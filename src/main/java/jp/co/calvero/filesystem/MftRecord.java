/*
 * Parses one NTFS file record from a byte array, either one that is passed in or one read from the
 * volume by record number. parse acts only on records with the FILE signature: it restores the
 * sector-end words from the fixup array, then splits the record into FileRecord attribute views
 * that findAttribute searches. For any other record attributes stays null, and read reports that
 * as a failure.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;

/**
 * A file record within a $MFT.
 */
public class MftRecord implements Cloneable
{
    private BlockDevice volume;
    private byte[] data;
    private int offset;

    private FileRecord[] attributes;

    /**
     * Initializes a new instance of the MftRecord class.
     *
     * @param volume The volume the record applies to.
     */
    public MftRecord(BlockDevice volume, long recordNumber)
    {
        // data is null here, so parse does nothing; read then fills and parses the record. Its
        // Result is dropped, so attributes stays null when the read fails.
        this(volume, null, 0);
        read(recordNumber);
    }

    /**
     * Initializes a new instance of the MftRecord class.
     *
     * @param data The file record as a byte array.
     * @param offset The offset to the record within the array.
     */
    public MftRecord(BlockDevice volume, byte[] data, int offset)
    {
        this.volume = volume;
        this.data = data;
        this.offset = offset;

        attributes = null;

        parse();
    }

    /**
     * Applies the fixup array.
     *
     */
    private void applyFixups()
    {
        // The fixup count includes the check word, so a count of 3 restores two 512-byte strides.
        int fixupCount = getFixupCount() - 1;

        if (fixupCount > 0)
        {
            int check = getFixupOffset();
            for (int i = 0; i < fixupCount; ++i)
            {
                // NTFS uses 512-byte segments
                int offset = this.offset + ((i + 1) * 0x200) - 2;

                // A stride whose last word differs from the check word is left as it is rather
                // than rejected.
                if (ByteUtils.readUnsignedShortLE(data, offset) == check)
                {
                    ByteUtils.writeShortLE(data, offset,
                                            getFixupValue(i));
                }
            }
        }
    }

    /**
     * Reads all of the attributes from the raw bitstream.
     *
     */
    private void readAttributes()
    {
        if (attributes == null)
        {
            // Attributes start at the offset held at +0x14 and follow one another until a type of
            // -1; each is copied because the cursor moves on.
            FileRecord cursor =
                new FileRecord(data, offset + getUsedSize());

            ArrayList<FileRecord> attrs = new ArrayList<FileRecord>();
            while (cursor.getType() != -1)
            {
                attrs.add(cursor.copy());
                cursor.skip(cursor.getLength());
            }

            attributes = new FileRecord[attrs.size()];
            attrs.toArray(attributes);
        }
    }

    /**
     * Gets the space used in this record.
     */
    private int getUsedSize()
    {
        return ByteUtils.readUnsignedShortLE(data, offset + 0x14);
    }

    /**
     * Gets the signature of this record.
     *
     * Only records with the 'FILE' signature are processed.
     */
    private int getSignature()
    {
        return ByteUtils.readIntLE(data, offset + 0x0);
    }

    /**
     * Returns the first attribute of the given type, or null when none matches or the record was
     * not parsed.
     */
    public FileRecord findAttribute(int attributeType)
    {
        if (attributes != null)
        {
            for (int i = 0; i < attributes.length; ++i)
            {
                if (attributes[i].getType() == attributeType)
                {
                    return attributes[i];
                }
            }
        }
        return null;
    }

    /**
     * Fixup i is the word after the check word, at the array's start plus (i+1)*2.
     */
    private int getFixupValue(int fixupIndex)
    {
        return ByteUtils.readUnsignedShortLE(data, offset + getAttributeOffset() + ((fixupIndex + 1) * 2));
    }

    private int getFixupOffset()
    {
        return ByteUtils.readUnsignedShortLE(data, offset + getAttributeOffset());
    }

    private int getAttributeOffset()
    {
        return ByteUtils.readUnsignedShortLE(data, offset + 4);
    }

    private int getFixupCount()
    {
        return ByteUtils.readUnsignedShortLE(data, offset + 6);
    }

    /**
     * Applies the fixups and reads the attributes of a record with the 'FILE' signature.
     */
    private void parse()
    {
        if (data != null && getSignature() == 0x454c4946)
        {
            applyFixups();
            readAttributes();
        }
    }

    /**
     * Clones the file record.
     *
     */
    @Override
    public Object clone()
    {
        try
        {
            // The copy shares data and attributes with this record, because Object.clone is
            // shallow.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }
    
    /**
     * Reads the record for the specified Index Number of the record.
     *
     * @param indexNumber Index Number of File Record
     */
    public Result read(long indexNumber)
    {
        // Each read replaces the buffer and drops any parsed attributes, so one object can be
        // reused for another record number.
        data = new byte[volume.getRecordSize()];
        offset = 0;
        attributes = null;
        if (data == null)
        {
            return new Result( 17 );
        }

        Result result = volume.readRecord(indexNumber, data);
        if (result.isOk()==false)
        {
            return result;
        }

        parse();
        // attributes is still null when the signature is not FILE, and that is reported as status
        // 1.
        if (attributes == null)
        {
            return new Result( 1 );
        }
        return result;
    }
}
