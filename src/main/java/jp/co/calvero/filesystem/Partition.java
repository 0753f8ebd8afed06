/*
 * Converts one metadata-file extent into block terms for UdfVolume; the constructor rounds the
 * byte length up to whole blocks, so 5000 bytes with 2048-byte blocks gives 3.
 */
package jp.co.calvero.filesystem;

/**
 * An extent of the UDF metadata partition, as UdfVolume.toPhysicalBlock maps it: its first
 * block in the physical partition and its length in blocks. offset is the extent's byte offset into
 * its first block, which only data embedded in the metadata file's own entry has; such an extent
 * has no blocks to map to.
 */
public class Partition {
	public long location;
	public int length;
	public int offset;

	public Partition(ExtentDescriptor extent, int blockSize) {
		location = extent.block;
		length = (extent.length + blockSize - 1) / blockSize;
		offset = extent.offset;
	}
}
