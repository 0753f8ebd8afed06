/*
 * Plain mutable holder; the constructor stores both arguments as given and checks neither of them.
 */
package jp.co.calvero.filesystem;

/**
 * One run of an NTFS attribute's data: its first cluster (0 for a sparse run) and its length in
 * clusters.
 */
public class Extent {
	public long start;
	public int length;

	public Extent(long start, int length) {
		this.start = start;
		this.length = length;
	}
}
