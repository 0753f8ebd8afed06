/*
 * Fills SCSI command blocks for 16-byte reads and writes, a cache sync and a capacity query,
 * setting each block's bytes and its transfer direction.
 */
package jp.co.calvero.filesystem;

public class ScsiCommands extends CommandBlock
{
	///////Read Comamnds///////
	public void readSectors(long address, int blocks)
	{
		// READ(16): 0x88/ 00/ [64-bit LBA]/ [32-bit block count]/ 00/ 00
		setCdb16(0x88, 0x00,
				 (byte)((address>>56)&0xFF), (byte)((address>>48)&0xFF),
				 (byte)((address>>40)&0xFF), (byte)((address>>32)&0xFF),
				 (byte)((address>>24)&0xFF), (byte)((address>>16)&0xFF),
				 (byte)((address>>8)&0xFF), (byte)((address>>0)&0xFF),
				 (blocks>>24)&0xFF, (blocks>>16)&0xFF, (blocks>>8)&0xFF, (blocks>>0)&0xFF, 0x0,
				 0);
		// The LBA and count go in most significant byte first; dataLength is left unchanged here,
		// unlike in sync() and readCapacity16().
		this.dataOut = false;
	}

	///////Sync Cache/////
	public void sync()
	{
		// SYNCHRONIZE CACHE(10) with every field zero and no data phase.
		setCdb10(0x35, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		this.dataOut = false;
		this.dataLength = 0;
	}

	///////Information///////
	public void readCapacity16()
	{
		// 0x9e, 0x10, address: 00 00 00 00 00 00 00 00, length: 00 00 00 20, 00, 00
		setCdb16(0x9E, 0x10,
				 0x00, 0x00, 0x00, 0x00,
				 0x00, 0x00, 0x00, 0x00,
				 0x00, 0x00, 0x00, 0x20, 0x00,
				 0x00);
		// An existing dataBuffer is reused as is; the 32-byte length matches the 0x20 allocation
		// length in the block.
		if (dataBuffer == null)
		{
			dataBuffer = new byte[32];
		}
		this.dataOut = false;
		this.dataLength = 32;
	}

	public void writeSectors(long address, int blocks)
	{
		// WRITE(16): 0x8a/ 00/ [64-bit LBA]/ [32-bit block count]/ 00/ 00
		setCdb16(0x8A, 0x00,
				 (byte)((address>>56)&0xFF), (byte)((address>>48)&0xFF),
				 (byte)((address>>40)&0xFF), (byte)((address>>32)&0xFF),
				 (byte)((address>>24)&0xFF), (byte)((address>>16)&0xFF),
				 (byte)((address>>8)&0xFF), (byte)((0xFF&address>>0)&0xFF),
				 (blocks>>24)&0xFF, (blocks>>16)&0xFF, (blocks>>8)&0xFF, (blocks>>0)&0xFF,
				 0x0, 0x0);
		// dataOut true marks a host-to-device transfer.
		this.dataOut = true;
	}
}
