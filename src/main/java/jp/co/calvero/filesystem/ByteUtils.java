/*
 * Static helpers for byte-level work: zeroing and filling arrays or ByteSlice regions, copying
 * between arrays and slices, comparing byte runs, and reading or writing little- and big-endian
 * integers at an offset. Slice variants take the slice's data array and offset and hand them to
 * the array variants, so every copy ends in copyBytes and every fill in Arrays.fill. No method
 * checks bounds itself; an offset plus length past an array's end throws from the array access or
 * the library call.
 */
package jp.co.calvero.filesystem;

import java.util.Arrays;

public class ByteUtils {
    public static void clearRange(ByteSlice slice, int length) {
        fillZero(slice.data, slice.offset, length);
    }

    public static void clearAll(byte[] buff) {
        Arrays.fill(buff, (byte) 0x00);
    }

    public static void fillZero(byte[] buff, int offset, int length) {
        Arrays.fill(buff, offset, offset + length, (byte) 0x00);
    }

    /**
     * Compares two runs inside one array byte by byte as signed values, so 0x80 (-128) ranks below
     * 0x7F; returns 1 when the run at offset1 is greater, -1 when it is smaller, and 0 when all
     * bytes match or length is zero.
     */
    public static int compareBytes(byte[] p1, int offset1, int offset2, int length) {
        for (int k = 0; k < length; k++) {
            int b2 = p1[offset2++];
            int b1 = p1[offset1++];

            if (b2 > b1) {
                return -1;
            }
            if (b2 < b1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The string is encoded with the platform default charset, and length must not exceed the
     * encoded byte count or the read of that array throws.
     */
    public static int compareString(byte[] buff, int offset, String str, int length) {
        return compareArrays(buff, offset, str.getBytes(), length);
    }

    public static int compareArrays(byte[] p1, int offset1, byte[] p2, int length) {
        return compareRegion(p1, offset1, p2, 0, length);
    }

    public static int compareRegion(byte[] p1, int offset1, byte[] p2, int offset2, int length) {
        if (p2 == p1) {
            return compareBytes(p1, offset1, offset2, length);
        }
        for (int k = 0; k < length; k++) {
            int b2 = p2[offset2++];
            int b1 = p1[offset1++];

            if (b2 > b1) {
                return -1;
            }
            if (b2 < b1) {
                return 1;
            }
        }
        return 0;
    }

    public static void copyBetween(ByteSlice out, ByteSlice in, int length) {
        copyBytes(out.data, out.offset, in.data, in.offset, length);
    }

    public static void copyOut(ByteSlice out, byte[] in, int length) {
        copyBytes(out.data, out.offset, in, 0, length);
    }

    public static void copyInto(ByteSlice out, byte[] in, int offset2, int length) {
        copyBytes(out.data, out.offset, in, offset2, length);
    }

    public static void copyArray(byte[] out, int offset1, byte[] in, int length) {
        copyBytes(out, offset1, in, 0, length);
    }

    /**
     * The destination comes first here, which is the reverse of System.arraycopy's argument order;
     * overlapping regions within one array are handled by arraycopy.
     */
    public static void copyBytes(byte[] out, int offset1, byte[] in, int offset2, int length) {
        System.arraycopy(in, offset2, out, offset1, length);
    }

    public static void copyFrom(byte[] out, ByteSlice slice, int length) {
        copyBytes(out, 0, slice.data, slice.offset, length);
    }

    public static void copyFromStart(byte[] out, byte[] in, int length) {
        copyBytes(out, 0, in, 0, length);
    }

    public static void fillBytes(byte[] buff, byte value) {
        Arrays.fill(buff, value);
    }

    public static void fillRange(byte[] buff, int offset, byte value, int length) {
        Arrays.fill(buff, offset, offset + length, value);
    }

    // Little- and big-endian reads and writes of the integer fields in on-disk structures.
    public static int readUnsignedByte(byte[] b, int offset) {
        // Masking turns the signed byte into 0..255, so 0xFF reads as 255 rather than -1.
        return b[offset] & 0xFF;
    }

    public static int readUnsignedShortLE(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    public static int readUnsignedShortBE(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 8 | (b[offset + 1] & 0xFF);
    }

    public static int readIntLE(byte[] b, int offset) {
        // Joins two little-endian halves, low half first: bytes 01 02 03 04 give 0x04030201, and a
        // set top bit makes the result negative.
        return readUnsignedShortLE(b, offset) | readUnsignedShortLE(b, offset + 2) << 16;
    }

    public static int readIntBE(byte[] b, int offset) {
        return readUnsignedShortBE(b, offset) << 16 | readUnsignedShortBE(b, offset + 2);
    }

    public static long readUnsignedIntLE(byte[] b, int offset) {
        // Masking in a long keeps the top bit as part of the value, so bytes FF FF FF FF give
        // 4294967295 rather than -1.
        return readIntLE(b, offset) & 0xFFFFFFFFL;
    }

    public static long readLongLE(byte[] b, int offset) {
        // The low word is taken unsigned so that its sign bit cannot spread into the high 32 bits;
        // the high word is widened to long before the shift.
        return readUnsignedIntLE(b, offset) | (long) readIntLE(b, offset + 4) << 32;
    }

    public static void writeByte(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
    }

    public static void writeShortLE(byte[] b, int offset, int value) {
        // Writes the low byte first, and any bits of value above 16 are dropped.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    public static void writeIntLE(byte[] b, int offset, int value) {
        writeShortLE(b, offset, value);
        writeShortLE(b, offset + 2, value >> 16);
    }
}
