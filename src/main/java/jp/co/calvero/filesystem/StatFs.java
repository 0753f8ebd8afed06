/*
 * Holds one count; getTotalClusters returns the field as it stands.
 */
package jp.co.calvero.filesystem;

/**
 * What the NTFS-3G binding's statfs returns for the volume.
 */
public class StatFs {
	public long totalClusters;

	public long getTotalClusters() {
		return totalClusters;
	}
}
