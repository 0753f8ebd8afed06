/*
 * Holds the last LBA and block size that parse decodes from a READ CAPACITY response buffer.
 */
package jp.co.calvero.filesystem;

/**
 * A drive's geometry from READ CAPACITY(10) or (16): the block count and the block size.
 */
public class BlockHeader {
	private long lastLba = -1;
	private int blockSize = 0;

	public void parse(CommandBlock command) {
		byte[] data = command.getDataBuffer();
		// Opcode 0x9E marks the 16-byte command, whose last LBA is 8 bytes and whose block size
		// follows at 8; the 10-byte form has 4-byte fields at 0 and 4.
		if ((command.getCdb()[0] & 0xFF) == 0x9E) {
			lastLba = (long) ByteUtils.readIntBE(data, 0) << 32 | (ByteUtils.readIntBE(data, 4) & 0xFFFFFFFFL);
			blockSize = ByteUtils.readIntBE(data, 8);
		} else {
			// The 4-byte LBA is read as unsigned, so 0xFFFFFFFF stays positive.
			lastLba = ByteUtils.readIntBE(data, 0) & 0xFFFFFFFFL;
			blockSize = ByteUtils.readIntBE(data, 4);
		}
	}

	public long getBlockCount() {
		// The drive reports the last addressable LBA, so the count is one more; before parse, -1
		// gives a count of 0.
		return lastLba + 1;
	}

	public int getBlockSize() {
		return blockSize;
	}
}
