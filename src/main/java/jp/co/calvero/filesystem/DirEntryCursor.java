/*
 * Keeps only a slot index into the window. The buffer, its two clusters and the loading belong to
 * the ExFatVolume it wraps. seekCluster has to come first to place the window and reset the slot
 * to 0.
 */
package jp.co.calvero.filesystem;

/**
 * Walks the entries of an exFAT directory through the directory's two-cluster window. The window
 * slides on by one cluster only when the cursor passes the end of its second half, so the entries
 * of a set that began in the first half stay in the buffer for a rewind.
 */
public class DirEntryCursor {
	private ExFatVolume dir;
	private int slot;

	public DirEntryCursor(ExFatVolume dir) {
		this.dir = dir;
	}

	public Result seekCluster(int cluster) {
		slot = 0;
		return dir.seekCluster(cluster);
	}

	/** The next entry, or null past the last cluster or on a failed read (status set then). */
	public DirectoryEntry nextEntry(Result status) {
		// With 4096-byte clusters there are 128 slots per cluster; at slot 256 the window moves on
		// one cluster and the slot drops to 128.
		int perCluster = dir.getClusterSize() / 32;
		if (slot >= perCluster * 2) {
			// An end-of-chain or free value as the adjacent cluster ends the walk with null, and
			// the status is not touched.
			if (!dir.getContext().isValidCluster(dir.getAdjacentCluster())) {
				return null;
			}
			Result result = dir.seekCluster(dir.getAdjacentCluster());
			if (!result.isOk()) {
				status.setStatus(result.getStatus());
				return null;
			}
			slot -= perCluster;
		}
		return new DirectoryEntry(dir.getClusterBuffer(), slot++);
	}

	/** The cluster in the window's first half. */
	public int getStartCluster() {
		return dir.getCurrentCluster();
	}

	/** The cluster in the window's second half. */
	public int getAdjacentCluster() {
		return dir.getAdjacentCluster();
	}
}
