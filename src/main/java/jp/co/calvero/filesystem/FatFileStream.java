/*
 * Reads a file's contents from an exFAT-style volume as a seekable byte stream. open() resolves
 * the file's clusters once into an index-to-cluster array, shared through the node's clusterChain
 * and openCount with other streams open on the same node. read() maps the current position onto
 * that array and reads from the volume. Runs of adjacent whole clusters go out as one
 * multi-cluster read; partial clusters go through a one-cluster cache. close() stamps the node's
 * times and passes it back to the volume before releasing state.
 */
package jp.co.calvero.filesystem;

public class FatFileStream implements SeekableStream {
	private ExFatVolume handle;
	private ExFatReader volume;
	private FileNode entry;
	private byte[] buffer;
	private int cachedCluster;
	private int clusterCount;
	private int[] clusterChain;
	private long position;
	private boolean opened;
	private boolean pendingFlush;

	@Override
	public long length() {
		return isOpen() ? entry.size : -1;
	}

	@Override
	public void seek(long offset) {
		// No bounds check; a position at or past the size makes read() return code 12.
		position = offset;
	}

	@Override
	public long position() {
		return position;
	}

	public void close() {
		if (isOpen()) {
			if (pendingFlush) {
				entry.modifiedTime = new DosDateTime(true);
			}
			entry.accessedTime = new DosDateTime(true);
			// Reattaches this stream's chain if the node has none, so the node carries a chain
			// when renameNode gets it.
			if (entry.clusterChain == null) {
				entry.clusterChain = clusterChain;
			}
			handle.renameNode(entry);
			// The shared chain is dropped only when the last stream on this node closes.
			if (--entry.openCount == 0) {
				entry.clusterChain = null;
			}
		}
		opened = false;
		pendingFlush = false;
		buffer = null;
		clusterChain = null;
		clusterCount = 0;
		entry = null;
	}

	public boolean isOpen() {
		return opened;
	}

	public Result open(ExFatVolume directory, FileNode node) {
		close();
		handle = directory;
		volume = handle.getContext();
		entry = node;
		buffer = new byte[volume.getClusterSize()];
		if (buffer == null) {
			close();
			return new Result(17);
		}
		// Ceiling division, e.g. size 5000 with 4096-byte clusters gives 2 clusters; size 0 gives
		// 0 and a null chain.
		clusterCount = (int) ((entry.size + volume.getClusterSize() - 1) / volume.getClusterSize());
		if (entry.clusterChain != null) {
			clusterChain = entry.clusterChain;
		} else {
			if (clusterCount != 0) {
				clusterChain = new int[clusterCount];
				if (clusterChain == null) {
					close();
					return new Result(17);
				}
			} else {
				clusterChain = null;
			}
			int run = entry.firstCluster;
			if ((entry.flags & 2) == 0) {
				// Follow the cluster chain through the FAT
				for (int i = 0; i < clusterCount; ++i) {
					if (!volume.isValidCluster(run)) {
						close();
						return new Result(8);
					}
					clusterChain[i] = run;
					run = volume.nextCluster(run);
				}
			} else {
				// Clusters are consecutive, no FAT lookup needed
				for (int i = 0; i < clusterCount; ++i) {
					clusterChain[i] = run++;
				}
			}
		}
		// -1 matches no entry of the chain built here, so the first partial read always loads the
		// buffer.
		cachedCluster = -1;
		position = 0;
		opened = true;
		pendingFlush = false;
		// Counted before sharing the chain, so close() can tell when it is the last user.
		++entry.openCount;
		if (entry.clusterChain == null) {
			entry.clusterChain = clusterChain;
		}
		Result r = new Result(0);
		r.setStream(this);
		return r;
	}

	@Override
	public Result read(byte[] out, int offset, int maxSize) {
		if (!isOpen()) {
			return new Result(6);
		}
		if (position >= entry.size) {
			return new Result(12);
		}
		Result r = new Result(0);
		int clusterSize = volume.getClusterSize();
		ByteSlice dst = new ByteSlice(out, offset);
		int chainIndex = (int) (position / clusterSize);
		int inCluster = (int) (position % clusterSize);
		// Clamps the request to the bytes left before the file's end.
		if (maxSize + position > entry.size) {
			maxSize = (int) (entry.size - position);
		}
		int bytesRead = 0;
		while (maxSize > 0) {
			int cluster = clusterChain[chainIndex];
			int chunk;
			if (inCluster == 0 && maxSize >= clusterSize) {
				// Whole clusters: merge consecutive ones into a single read of at most 1 MiB
				int run = cluster + 1;
				int count = clusterCount;
				int next = chainIndex + 1;
				// Example: 4096-byte clusters, maxSize 12288, chain 10,11,12 gives chunk 12288 and
				// run 13. After run -= cluster that is 3, so clusters 10 to 12 are read in one
				// call.
				if (count > next && clusterSize < 1048576 && clusterSize < maxSize) {
					chunk = clusterSize;
					while (next < count && clusterChain[next] == run) {
						if (maxSize - chunk < clusterSize) {
							break;
						}
						++run;
						chunk += clusterSize;
						if (chunk >= 1048576 || chunk >= maxSize) {
							break;
						}
						++next;
					}
				} else {
					chunk = clusterSize;
				}
				run -= cluster;
				r = run == 1 ? volume.readClusterStream(cluster, dst)
											: volume.readClusters(cluster, run, dst);
				if (!r.isOk()) {
					r.setValueIntRaw(0);
					return r;
				}
				// Moves past the extra clusters read; the ++chainIndex below covers the first one.
				chainIndex += run - 1;
			} else {
				// Partial cluster: go through the single-cluster buffer
				if (cachedCluster != cluster) {
					r = volume.readCluster(cluster, buffer);
					if (!r.isOk()) {
						r.setValueIntRaw(0);
						return r;
					}
					cachedCluster = cluster;
				}
				// Copies up to the cluster's end or the remaining request, whichever comes first.
				chunk = inCluster + maxSize < clusterSize ? maxSize : clusterSize - inCluster;
				ByteUtils.copyInto(dst, buffer, inCluster, chunk);
			}
			dst.advance(chunk);
			maxSize -= chunk;
			bytesRead += chunk;
			++chainIndex;
			inCluster = 0;
		}
		// The position moves only after the whole loop, so a failed cluster read leaves it
		// unchanged and sets the returned count to 0.
		position += bytesRead;
		r.setValueIntRaw(bytesRead);
		return r;
	}

}
