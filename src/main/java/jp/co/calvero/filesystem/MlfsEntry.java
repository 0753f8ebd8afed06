/*
 * Reads fields from a descriptor that starts at offset in a shared byte array. getType checks a
 * header checksum and returns the 16-bit type code. Every other getter first compares that code
 * against one expected type. On a mismatch, including the -1 checksum failure, a getter returns 0
 * or an empty string instead of reading the field. skip and getEndOffset move the read position
 * over the fixed 440-byte span that follows offset.
 */
package jp.co.calvero.filesystem;

//
//  ファイルシステムのエントリ
//
public class MlfsEntry implements Cloneable {
    /**
     * The constructor stores the array as given, and clone makes a shallow copy, so every clone
     * reads the same bytes.
     */
    protected byte[] data;
    /**
     * Start of this descriptor inside data; every field position is measured from here, and skip
     * changes it.
     */
    protected int offset;

    public MlfsEntry(byte[] data) {
        this(data, 0);
    }

    public MlfsEntry(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the catch only
            // satisfies the checked exception.
            throw new InternalError(e.toString());
        }
    }

    public int getFileSetLength() {
        int value = 0;
        if (getType() == 6) {
            value = ByteUtils.readIntLE(data, offset + 248);
        }
        return value;
    }

    public int getLogicalBlockSize() {
        int value = 0;
        if (getType() == 6) {
            value = ByteUtils.readIntLE(data, offset + 212);
        }
        return value;
    }

    public int getPartitionMapCount() {
        int value = 0;
        if (getType() == 6) {
            value = ByteUtils.readIntLE(data, offset + 268);
        }
        return value;
    }

    /**
     * Shares type 6 with the length at 248; the location sits at 252, directly after that length.
     */
    public long getFileSetLocation() {
        long value = 0;
        if (getType() == 6) {
            value = ByteUtils.readIntLE(data, offset + 252);
        }
        return value;
    }

    /**
     * The 16-bit partition number at 256 follows the 4-byte location read by getFileSetLocation.
     */
    public int getFileSetPartition() {
        int value = 0;
        if (getType() == 6) {
            value = ByteUtils.readUnsignedShortLE(data, offset + 256);
        }
        return value;
    }

    /**
     * Type 2 holds a length at 16 and a location at 20, just after the 16-byte header that getType
     * checks.
     */
    public int getSequenceLength() {
        int value = 0;
        if (getType() == 2) {
            value = ByteUtils.readIntLE(data, offset + 16);
        }
        return value;
    }

    public int getSequenceLocation() {
        int value = 0;
        if (getType() == 2) {
            value = ByteUtils.readIntLE(data, offset + 20);
        }
        return value;
    }

    public int getPartitionLength() {
        int value = 0;
        if (getType() == 5) {
            value = ByteUtils.readIntLE(data, offset + 192);
        }
        return value;
    }

    /**
     * Type 5 keeps flags at 20 and the partition number at 22, both as unsigned little-endian
     * shorts.
     */
    public int getFlags() {
        int value = 0;
        if (getType() == 5) {
            value = ByteUtils.readUnsignedShortLE(data, offset + 20);
        }
        return value;
    }

    public long getPartitionStart() {
        long value = 0;
        if (getType() == 5) {
            value = ByteUtils.readIntLE(data, offset + 188);
        }
        return value;
    }

    public int getPartitionNumber() {
        int value = 0;
        if (getType() == 5) {
            value = ByteUtils.readUnsignedShortLE(data, offset + 22);
        }
        return value;
    }

    /**
     * Type 256 stores root length, location and partition at 400, 404 and 408.
     */
    public int getRootLength() {
        int value = 0;
        if (getType() == 256) {
            value = ByteUtils.readIntLE(data, offset + 400);
        }
        return value;
    }

    public long getRootLocation() {
        long value = 0;
        if (getType() == 256) {
            value = ByteUtils.readIntLE(data, offset + 404);
        }
        return value;
    }

    public int getRootPartition() {
        int value = 0;
        if (getType() == 256) {
            value = ByteUtils.readUnsignedShortLE(data, offset + 408);
        }
        return value;
    }

    public String getTitle() {
        char[] rv = new char[0];
        if (getType() == 256) {
            // the length byte also counts the encoding byte that precedes the text
            int type = ByteUtils.readUnsignedByte(data, offset + 239);
            if (type > 0) {
                int encoding = ByteUtils.readUnsignedByte(data, offset + 112);
                type --;
                // Example: length byte 9 with encoding 8 gives 8 characters, one byte each, taken
                // from offset+113 to offset+120. Any encoding other than 8 or 16 returns an empty
                // string.
                if (encoding == 8) {
                    rv = new char[type];
                    for (int i = 0; i < type; i ++) {
                        rv[i] = (char) ByteUtils.readUnsignedByte(data, offset + 113 + i);
                    }
                } else if (encoding == 16) {
                    // Each UTF-16 character takes two big-endian bytes. A count of 8 gives 4
                    // characters, and an odd count drops its last byte through integer division.
                    type /= 2;
                    rv = new char[type];
                    for (int i = 0; i < type; i ++) {
                        rv[i] = (char) ByteUtils.readUnsignedShortBE(data, offset + 113 + i * 2);
                    }
                }
            }
        }
        return new String(rv);
    }

    /**
     * Same layout as getTitle, but for type 1: encoding byte at 24, text from 25, length byte at
     * 55.
     */
    public String getLabel() {
        char[] rv = new char[0];
        if (getType() == 1) {
            // the length byte also counts the encoding byte that precedes the text
            int type = ByteUtils.readUnsignedByte(data, offset + 55);
            if (type > 0) {
                int encoding = ByteUtils.readUnsignedByte(data, offset + 24);
                type --;
                if (encoding == 8) {
                    rv = new char[type];
                    for (int i = 0; i < type; i ++) {
                        rv[i] = (char) ByteUtils.readUnsignedByte(data, offset + 25 + i);
                    }
                } else if (encoding == 16) {
                    type /= 2;
                    rv = new char[type];
                    for (int i = 0; i < type; i ++) {
                        rv[i] = (char) ByteUtils.readUnsignedShortBE(data, offset + 25 + i * 2);
                    }
                }
            }
        }
        return new String(rv);
    }

    // Returns -1 when the sum of header bytes 0-3 and 5-15 does not match the checksum in byte 4
    public int getType() {
        int t = 0;
        // Byte 4 is skipped because it holds the checksum itself. Example: if the other 15 bytes
        // sum to 300, byte 4 must be 300 % 256 = 44.
        for (int i = 0; i <= 3; i ++) {
            t += ByteUtils.readUnsignedByte(data, offset + i);
        }
        for (int i = 5; i <= 15; i ++) {
            t += ByteUtils.readUnsignedByte(data, offset + i);
        }
        if (t % 256 != ByteUtils.readUnsignedByte(data, offset + 4)) {
            return -1;
        }
        // The type is read only after the checksum passes, so a damaged header makes every typed
        // getter fall back to its default.
        return ByteUtils.readUnsignedShortLE(data, offset + 0);
    }

    /**
     * Moves the position by n bytes with no bounds check; a negative n moves backward.
     */
    public void skip(int n) {
        offset += n;
    }

    /**
     * Always 440 bytes past offset, whatever the type, so a caller can skip exactly one
     * descriptor.
     */
    public int getEndOffset() {
        return offset + 440;
    }
}
