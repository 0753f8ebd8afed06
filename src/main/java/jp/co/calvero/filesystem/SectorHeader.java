package jp.co.calvero.filesystem;

/**
 * Packs a command status together with three sense bytes.
 */
public class SectorHeader {
	private byte
		kind = -1, first = -1, second = -1, third = -1;
	
	public void parse(CommandBlock request) {
		byte[] s = request.getSenseBuffer();
		
		// A nonzero status takes fixed-format sense bytes 2, 12 and 13; a zero status clears them.
		kind = (byte) request.getStatus();
		if (kind != 0) {
			first = s[2];
			second = s[12];
			third = s[13];
		} else {
			first = 0;
			second = 0;
			third = 0;
		}
	}
	
	public byte getThird() { return third; }
	public byte getSecond() { return second; }
	public byte getKind() { return kind; }
	public byte getFirst() { return first; }
	
	public int toInt() {
		int v = 0;
		
		v |= (kind & 0xFF) << 24;
		v |= (first & 0xFF) << 16;
		v |= (second & 0xFF) << 8;
		v |= (third & 0xFF) << 0;
		
		return v;
	}
	
	/**
	 * Same byte order as toInt: kind in the top byte, third in the lowest.
	 */
	public void setValue(int value) {
		kind = (byte) (value >> 24);
		first = (byte) (value >> 16);
		second = (byte) (value >> 8);
		third = (byte) (value >> 0);
	}
}
