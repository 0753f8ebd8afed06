/*
 * Holds the SCSI status, sense key, ASC and ASCQ of one command, filled by parse or setValue and
 * packed into one int by toInt.
 */
package jp.co.calvero.filesystem;

public class SectorHeader {
	/**
	 * Each field starts at -1, so a header that was never filled packs to 0xFFFFFFFF.
	 */
	private byte
		status = -1, senseKey = -1, asc = -1, ascq = -1;
	
	public void parse(CommandBlock request) {
		byte[] s = request.getSenseBuffer();
		
		status = (byte) request.getStatus();
		// On a nonzero status the sense values come from offsets 2, 12 and 13 of the sense buffer;
		// on success all three read 0.
		if (status != 0) {
			senseKey = s[2];
			asc = s[12];
			ascq = s[13];
		} else {
			senseKey = 0;
			asc = 0;
			ascq = 0;
		}
	}
	
	public byte getAscq() { return ascq; }
	public byte getAsc() { return asc; }
	public byte getStatus() { return status; }
	public byte getSenseKey() { return senseKey; }
	
	public int toInt() {
		int v = 0;
		
		// Status 2, sense key 3, ASC 0x11 and ASCQ 0 pack to 0x02031100.
		v |= (status & 0xFF) << 24;
		v |= (senseKey & 0xFF) << 16;
		v |= (asc & 0xFF) << 8;
		v |= (ascq & 0xFF) << 0;
		
		return v;
	}
	
	/**
	 * Same byte order as toInt: status in the top byte, ascq in the lowest.
	 */
	public void setValue(int value) {
		status = (byte) (value >> 24);
		senseKey = (byte) (value >> 16);
		asc = (byte) (value >> 8);
		ascq = (byte) (value >> 0);
	}
}
