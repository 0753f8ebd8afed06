/*
 * Holds one SCSI command: the command descriptor bytes, the data buffer and transfer direction,
 * and fields for the outcome. The setCdb methods write the opcode and fields byte by byte and set
 * cdbLength, while the command helpers fill in a CDB and, for replies of fixed size, allocate the
 * reply buffer. FsDetector builds a READ TOC block this way, hands it to a device's accept() and
 * then reads status and transferredLength.
 */
package jp.co.calvero.filesystem;

import java.io.Serializable;

public class CommandBlock implements Serializable {
	public boolean dataOut;
	public int lun = 0;
	/**
	 * Always 16 bytes; only the first cdbLength are part of the command, and the shorter setters
	 * leave the higher bytes as they were.
	 */
	public byte[] cdb = new byte[16];
	public int cdbLength = 16;
	public byte[] dataBuffer = null;
	public int dataLength = 0;
	/**
	 * Stays -1 until something stores a result.
	 */
	public int status = -1;
	/**
	 * Fixed at 18 bytes.
	 */
	public byte[] senseBuffer = new byte[18];
	public int transferredLength = 0;

	public byte[] getCdb() {
		return cdb;
	}

	public byte[] getDataBuffer() {
		return dataBuffer;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getSenseBuffer() {
		return senseBuffer;
	}

	public int getTransferredLength() {
		return transferredLength;
	}

	/**
	 * Length is also written as CDB byte 4, which holds only its low 8 bits; an existing
	 * dataBuffer is kept as is.
	 */
	public void inquiry(int Length) {
		setCdb6(0x12, 0, 0, 0, Length, 0);	// INQUIRY
		if (dataBuffer == null) dataBuffer = new byte[Length];
		dataOut = false;
		dataLength = Length;
	}

	/**
	 * Sets neither dataBuffer nor dataLength; setDataBuffer() must supply room for the sectors.
	 */
	public void read10(long lba, int sectors) {
		setCdb10Lba(0x28, 0, lba, 0, sectors, 0);	// READ(10)
		dataOut = false;
	}

	public void readCapacity() {
		setCdb10(0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0);	// READ CAPACITY(10)
		// An existing buffer is kept, so it must already hold at least 8 bytes.
		if (dataBuffer == null) dataBuffer = new byte[8];
		dataOut = false;
		dataLength = 8;
	}

	public void setCdb6(int command, int field1, int field2,
	                    int field3, int field4, int field5) {
		setCdbLength(6);
		cdb[0] = (byte) command;
		cdb[1] = (byte) field1;
		cdb[2] = (byte) field2;
		cdb[3] = (byte) field3;
		cdb[4] = (byte) field4;
		cdb[5] = (byte) field5;
	}

	public void setCdb10(int command, int field1, int field2,
	                     int field3, int field4, int field5, int field6,
	                     int field7, int field8, int field9) {
		setCdbLength(10);
		cdb[0] = (byte) command;
		cdb[1] = (byte) field1;
		cdb[2] = (byte) field2;
		cdb[3] = (byte) field3;
		cdb[4] = (byte) field4;
		cdb[5] = (byte) field5;
		cdb[6] = (byte) field6;
		cdb[7] = (byte) field7;
		cdb[8] = (byte) field8;
		cdb[9] = (byte) field9;
	}

	public void setCdb12(int command, int field1, int field2,
	                     int field3, int field4, int field5, int field6,
	                     int field7, int field8, int field9, int field10,
	                     int field11) {
		setCdbLength(12);
		cdb[0] = (byte) command;
		cdb[1] = (byte) field1;
		cdb[2] = (byte) field2;
		cdb[3] = (byte) field3;
		cdb[4] = (byte) field4;
		cdb[5] = (byte) field5;
		cdb[6] = (byte) field6;
		cdb[7] = (byte) field7;
		cdb[8] = (byte) field8;
		cdb[9] = (byte) field9;
		cdb[10] = (byte) field10;
		cdb[11] = (byte) field11;
	}

	public void setCdb16(int command, int field1, int field2,
	                     int field3, int field4, int field5, int field6,
	                     int field7, int field8, int field9, int field10,
	                     int field11, int field12, int field13, int field14,
	                     int field15) {
		setCdbLength(16);
		cdb[0] = (byte) command;
		cdb[1] = (byte) field1;
		cdb[2] = (byte) field2;
		cdb[3] = (byte) field3;
		cdb[4] = (byte) field4;
		cdb[5] = (byte) field5;
		cdb[6] = (byte) field6;
		cdb[7] = (byte) field7;
		cdb[8] = (byte) field8;
		cdb[9] = (byte) field9;
		cdb[10] = (byte) field10;
		cdb[11] = (byte) field11;
		cdb[12] = (byte) field12;
		cdb[13] = (byte) field13;
		cdb[14] = (byte) field14;
		cdb[15] = (byte) field15;
	}

	public void setCdbLength(int Length) {
		cdbLength = Length;
	}

	public void setCdb10Lba(int command, int field1, long lba,
	                         int field4, int sectors, int field6) {
		setCdbLength(10);
		cdb[0] = (byte) command;
		cdb[1] = (byte) field1;
		// Big-endian: lba 0x12345 gives bytes 00 01 23 45 and sectors 300 gives 01 2C; lba bits
		// above 32 and sector bits above 16 are dropped.
		cdb[2] = (byte) ((lba >> 24) & 0xFF);
		cdb[3] = (byte) ((lba >> 16) & 0xFF);
		cdb[4] = (byte) ((lba >> 8) & 0xFF);
		cdb[5] = (byte) ((lba >> 0) & 0xFF);
		cdb[6] = (byte) field4;
		cdb[7] = (byte) ((sectors >> 8) & 0xFF);
		cdb[8] = (byte) ((sectors >> 0) & 0xFF);
		cdb[9] = (byte) field6;
	}

	public void setDataBuffer(byte[] buffer, int nBytes) {
		dataBuffer = buffer;
		dataLength = nBytes;
	}

	public void setDataOut(boolean enabled) {
		dataOut = enabled;
	}

	public void setLun(int lun) {
		this.lun = lun;
	}

	public void testUnitReady() {
		setCdb6(0x00, 0, 0, 0, 0, 0);	// 6 BYTES
		dataOut = false;
		dataLength = 0;
	}

	/**
	 * Like read10, relies on setDataBuffer() for the bytes to send.
	 */
	public void write10(long lba, int sectors) {
		setCdb10Lba(0x2A, 0, lba, 0, sectors, 0);	// WRITE(10)
		dataOut = true;
	}

}
