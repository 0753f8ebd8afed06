/*
 * Fills a 12-byte SCSI READ CD block (opcode 0xBE), putting the address and block count most
 * significant byte first, for a device-to-host transfer.
 */
package jp.co.calvero.filesystem;

public class ScsiCdCommands extends CommandBlock
{
	public void readCd(int command, int address, int blocks, int subChannel)
	{
		// 0xbe/ command/ [32-bit LBA]/ 0/ [16-bit block count]/ subChannel/ 0/ 0
		setCdb12(0xBE, command,
				 (address>>24)&0xFF, (address>>16)&0xFF,
				 (address>>8)&0xFF, (address>>0)&0xFF,
				 0,
				 (blocks>>8)&0xFF, (blocks>>0)&0xFF,
				 subChannel, 0,
				 0);
		this.dataOut = false;
	}
}
