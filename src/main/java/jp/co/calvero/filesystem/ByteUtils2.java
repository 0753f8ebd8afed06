package jp.co.calvero.filesystem;

/**
 * Little- and big-endian reads and writes of the integer fields in on-disk structures.
 */
public class ByteUtils2 {
	public static int readUnsignedByte(byte[] b, int offset) {
		return b[offset] & 0xFF;
	}

	public static int readUnsignedShortLE(byte[] b, int offset) {
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
	}

	public static int readUnsignedShortBE(byte[] b, int offset) {
		return (b[offset] & 0xFF) << 8 | (b[offset + 1] & 0xFF);
	}

	public static int readIntLE(byte[] b, int offset) {
		return readUnsignedShortLE(b, offset) | readUnsignedShortLE(b, offset + 2) << 16;
	}

	public static int readIntBE(byte[] b, int offset) {
		return readUnsignedShortBE(b, offset) << 16 | readUnsignedShortBE(b, offset + 2);
	}

	public static long readUnsignedIntLE(byte[] b, int offset) {
		return readIntLE(b, offset) & 0xFFFFFFFFL;
	}

	public static long readLongLE(byte[] b, int offset) {
		return readUnsignedIntLE(b, offset) | (long) readIntLE(b, offset + 4) << 32;
	}

	public static void writeByte(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
	}

	public static void writeShortLE(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}

	public static void writeIntLE(byte[] b, int offset, int value) {
		writeShortLE(b, offset, value);
		writeShortLE(b, offset + 2, value >> 16);
	}
}
