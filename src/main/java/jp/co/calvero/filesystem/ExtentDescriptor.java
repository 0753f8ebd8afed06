/*
 * Plain value holder with public, mutable fields; the constructor stores its four arguments
 * unchanged and checks none of them, so ranges are left to callers.
 */
package jp.co.calvero.filesystem;

/**
 * One UDF allocation extent: the partition it lies in (-1 for the ICB's own), its first block,
 * the byte offset into that block, and its length in bytes.
 */
public class ExtentDescriptor {
	public int partRef;
	public long block;
	public int offset;
	public int length;

	public ExtentDescriptor(int partRef, long block, int offset, int length) {
		this.partRef = partRef;
		this.block = block;
		this.offset = offset;
		this.length = length;
	}
}
