/*
 * Gives positioned reads of one FAT file by mapping each byte position to an entry in an in-memory
 * list of the file's clusters. open() walks the cluster chain once, checks that it ends right
 * after the file size is covered, and stores the list on the DirEntry so later readers of the same
 * entry reuse it; openCount counts those readers. close() writes access and modification times
 * back through the directory and drops the shared list when the last reader closes. read() copies
 * whole clusters straight into the caller's array, merging physically consecutive clusters into
 * one device read, and sends partial clusters through a one-cluster buffer.
 */
package jp.co.calvero.filesystem;

/**
 * Reads a FAT file through its cluster chain. The chain is built at open and shared with other
 * readers of the same DirEntry through cachedChain.
 */
public class ChainFileReader implements SeekableStream {
	private FatDirectory dir;
	private FatVolume fs;
	private DirEntry entry;
	private byte[] buffer;
	/**
	 * Cluster whose bytes are held in buffer; -1 after open means nothing is held yet.
	 */
	private int lastCluster;
	private int clusterCount;
	/**
	 * Cluster numbers in file order, so byte position p lives in clusterChain[p / clusterSize];
	 * may be the array shared through entry.cachedChain.
	 */
	private int[] clusterChain;
	private long position;
	private boolean open;
	private boolean dirty;
	/**
	 * True when each cluster number is one more than the previous, e.g. 10, 11, 12 but not 10, 12.
	 */
	private boolean contiguous;

	@Override
	public long length() {
		if (this.isOpen()) {
			return entry.fileSize;
		}
		return -1L;
	}

	@Override
	public void seek(long position) {
		// No range check here; read() returns Result(12) once position is at or past the file
		// size.
		this.position = position;
	}

	@Override
	public long position() {
		return this.position;
	}

	public void close() {
		// Only an open reader touches the entry, so a second close(), or one from a failed open(),
		// doesn't decrement openCount again.
		if (this.isOpen()) {
			if (dirty) {
				entry.modifyDate = new DosDateTime(true);
			}
			entry.accessDate = new DosDateTime(true);
			dir.updateEntry(entry);
			// The shared chain lives while any reader of this entry is open; the last close clears
			// it, so the next open walks the FAT again.
			if (--entry.openCount == 0) entry.cachedChain = null;
		}
		open = false;
		dirty = false;
		buffer = null;
		clusterChain = null;
		clusterCount = 0;
		entry = null;
	}


	public boolean isOpen() {
		return open;
	}

	public Result open(FatDirectory dir, DirEntry entry) {
		// Releases any file this reader had open before its fields are reused.
		close();
		this.dir = dir;
		this.fs = dir.getVolume();
		this.entry = entry;
		buffer = new byte[fs.getClusterSize()];
		if (buffer == null) {
			this.close();
			return new Result(17);
		}
		// Rounds up: a 5000-byte file with 4096-byte clusters needs (5000 + 4095) / 4096 = 2
		// clusters; an empty file needs 0 and gets no chain array.
		clusterCount = (int) ((entry.fileSize
				+ fs.getClusterSize() - 1L)
				/ fs.getClusterSize());
		if (entry.cachedChain != null) {
			clusterChain = entry.cachedChain;
			contiguous = entry.cachedContiguous;
		} else {
			if (clusterCount != 0) {
				clusterChain = new int[clusterCount];
				if (clusterChain == null) {
					this.close();
					return new Result(17);
				}
			} else {
				clusterChain = null;
			}

			// expected advances only while the chain stays consecutive, so a single jump sets
			// unfragmented false for good.
			int cluster = entry.firstCluster;
			int expected = cluster;
			boolean unfragmented = true;
			for (int i = 0; i < clusterCount; i++) {
				if (! fs.isValidCluster(cluster)) {
					// open is still false here, so close() only clears fields and leaves the
					// entry's openCount and dates alone.
					this.close();
					return new Result(8);
				}
				clusterChain[i] = cluster;
				if (cluster != expected) {
					unfragmented = false;
				} else {
					expected++;
				}
				cluster = fs.getNextCluster(cluster);
			}
			// The chain must end after the last cluster of the file
			if (fs.isValidCluster(cluster)) {
				// For an empty file the loop doesn't run, so this rejects a 0-byte entry whose
				// firstCluster is itself a valid cluster.
				this.close();
				return new Result(8);
			}
			contiguous = unfragmented;
		}
		lastCluster = -1;
		position = 0L;
		open = true;
		dirty = false;
		entry.openCount++;
		// The first opener publishes its chain; later openers took the shared one above and leave
		// it unchanged.
		if (entry.cachedChain == null) {
			entry.cachedChain = clusterChain;
			entry.cachedContiguous = contiguous;
		}

		Result r = new Result(0);
		r.setStream(this);
		return r;
	}

	@Override
	public Result read(byte[] data, int offset, int length) {
		Result r = new Result(0);
		int readCount;
		int chainIndex;
		int firstCluster;
		int cluster;
		int clusterOffset;
		int index;
		int nextLength;
		int EXTENT;
		ByteSlice buffSlice;
		if (! isOpen())
			return new Result(6);

		if (position >= entry.fileSize)
			return new Result(12);

		// Clamp to the bytes left: size 10000, position 9000 and length 4096 give 1000.
		if ((length + position) > entry.fileSize) {
			length = (int) (entry.fileSize - position);
		}
		readCount = 0;
		EXTENT = (1024 * 1024);
		buffSlice = new ByteSlice(data, offset);
		// Position 5000 with 4096-byte clusters starts at chain index 1, offset 904.
		chainIndex = (int) (position / fs.getClusterSize());
		clusterOffset = (int) (position % fs.getClusterSize());

		while (length > 0) {
			firstCluster = clusterChain[chainIndex];
			if ((clusterOffset == 0) &&
					(length >= fs.getClusterSize())) {
				// Whole clusters: join consecutive ones into one read of up to EXTENT bytes
				nextLength = fs.getClusterSize();
				cluster = firstCluster + 1;
				if ((clusterCount > (chainIndex + 1)) &&
						(fs.getClusterSize() < EXTENT) &&
						(fs.getClusterSize() < length)) {
					index = chainIndex + 1;
					// Example with 4096-byte clusters, chain 100, 101, 102, 200 and 16384 bytes
					// from position 0: 101 and 102 match, 200 doesn't, so cluster stops at 103 and
					// one readClusters(100, 3) call covers 12288 bytes.
					while (((index < clusterCount) &&
							(clusterChain[index] == cluster)) &&
							(((length - nextLength) >= fs.getClusterSize()))) {
						cluster++;
						nextLength += fs.getClusterSize();
						if (nextLength >= EXTENT) break;
						if (nextLength >= length) break;
						index++;
					}
				}
				index = cluster - firstCluster;
				if (index == 1) {
					r = fs.readCluster(firstCluster, buffSlice);
				} else {
					r = fs.readClusters(firstCluster, index, buffSlice);
				}
				if (! r.isOk()) {
					// On error the count is 0 and position stays put, even if earlier chunks were
					// already copied.
					r.setValueIntRaw(0);
					return r;
				}
				// Moves to the last cluster of the run; the increment below steps past it.
				chainIndex += (index - 1);
			} else {
				// Partial cluster: go through the cluster buffer
				if (lastCluster != firstCluster) {
					r = fs.readClusterBytes(firstCluster, buffer);
					if (! r.isOk()) {
						r.setValueIntRaw(0);
						return r;
					}
					lastCluster = firstCluster;
				}
				// Copies up to the cluster's end: offset 4000 and length 500 give 96 bytes here,
				// and the other 404 come from the next cluster at offset 0.
				nextLength = ((clusterOffset + length) < fs
						.getClusterSize())
						? length
						: (fs.getClusterSize() - clusterOffset);
				ByteUtils.copyInto(buffSlice, this.buffer, clusterOffset,
						nextLength);
			}
			buffSlice.advance(nextLength);
			length -= nextLength;
			readCount += nextLength;
			chainIndex++;
			clusterOffset = 0;
		}
		position += readCount;
		r.setValueIntRaw(readCount);
		return r;
	}


}
