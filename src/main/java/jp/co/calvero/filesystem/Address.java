/*
 * Wraps a raw 64-bit NTFS file reference and gives back only its record number.
 */
package jp.co.calvero.filesystem;

/**
 * An NTFS file reference: the MFT record number in the low 48 bits, the sequence number above.
 */
public class Address {
	private long raw;

	public Address(long raw) {
		this.raw = raw;
	}

	public long getValue() {
		// Drops the sequence number; raw 0x0005000000000023 gives record 35.
		return raw & 0xFFFFFFFFFFFFL;
	}
}
