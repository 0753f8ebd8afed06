package jp.co.calvero.filesystem;

/**
 * SKELETON: an extent of the UDF metadata partition.
 */
public class Partition {
	public long location;
	public int length;
	public int flag;
}
