/*
 * Lets a reader fill a caller's array at a moving position without copying it.
 */
package jp.co.calvero.filesystem;

/**
 * A position in a byte array: the array and an offset into it, which advance moves on.
 */
public class ByteSlice {
	public byte[] data;
	public int offset;

	public ByteSlice(byte[] data, int offset) {
		this.data = data;
		this.offset = offset;
	}

	public void advance(int n) {
		offset += n;
	}
}
