/*
 * Reads and writes an exFAT volume on top of CachedReader. open checks the boot region, reads the
 * geometry, follows the allocation bitmap's cluster chain through the FAT and opens the root
 * directory in an ExFatVolume. Three write-back caches sit between callers and the disk, each
 * behind its own semaphore: FAT sectors (sectorBuffer coalesced into groupBuffer), bitmap clusters
 * (fatBuffer coalesced into fatCacheBuffer) and one data cluster (cacheBuffer). flush drains them
 * in that order, then stores the usage percentage. A background scan fills candidateClusters with
 * free cluster numbers.
 */
package jp.co.calvero.filesystem;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class ExFatReader extends CachedReader {
	
	private byte[] sectorBuffer; // Sector buffer for FAT entry reads
	private byte[] fatBuffer;    // Allocation bitmap cluster currently in use
	private byte[] groupBuffer;  // Multi-sector group buffer
	private long currentSector;  // Sector number currently in sectorBuffer (or 0)
	private int currentFatBlock; // Bitmap cluster currently in fatBuffer (or 0)
	private long groupStart;     // Starting sector of current group cache
	private int groupCount;      // Number of sectors in current group
	private int groupCapacity;   // Max sectors in group buffer
	private boolean sectorDirty; // Whether sectorBuffer has uncommitted changes
	private boolean fatDirty;    // Whether fatBuffer has uncommitted changes
	private Semaphore sectorLock; // Guards sectorBuffer + groupBuffer + metadata
	private Semaphore fatLock;   // Guards fatBuffer + its cache metadata
	private byte[] fatCacheBuffer; // Bitmap cluster coalescing buffer
	private int cachedFatStart;  // First cluster in fatCacheBuffer
	private int cachedFatCount;  // Number of clusters in fatCacheBuffer
	private int cachedFatCapacity; // Max clusters fatCacheBuffer can hold
	private Semaphore cacheLock;     // Guards cacheBuffer
	private byte[] bootSector; // Cached copy of Sector 0 (VBR)
	private int sectorSize;    // Bytes per sector
	private int sectorsPerCluster; // Sectors per cluster
	private int clusterSize;
	private int fatOffset;     // Start sector of first FAT
	private int dataOffset;    // Start sector of clusters heap
	private int clusterCount;  // Total number of data clusters
	private int rootDirCluster;  // First cluster of root directory
	private int[] clusterChain;      // Clusters holding the allocation bitmap
	private ExFatVolume fileSystem;  // File system object over this volume
	private byte[] cacheBuffer; // Write-back cache for one data cluster
	private int cachedCluster;   // Cluster index currently held in cacheBuffer (-1 = none)
	/**
	 * Unused slots stay 0, which isValidCluster never accepts.
	 */
	private int[] candidateClusters; // Free clusters found by the last scan
	private int scanCursor;      // Next cluster offset for the free-cluster scan
	private int freeCount;       // Count of known-free clusters
	private Semaphore cleanerLock;   // Prevents concurrent cluster scans (0=scanning, 1=ready)
	private int lastSavedFree;   // Free count last written to the boot sector
	private int fatCount;        // NumberOfFats, boot sector byte 110, must be 1

	/**
	 * Both constructors set up only the candidate list; buffers, locks and geometry stay null or 0
	 * until open.
	 */
	public ExFatReader(MediaDrive drive) {
		super(drive);
		candidateClusters = new int[1024];
		Arrays.fill(candidateClusters, 0);
		scanCursor = 0;
	}

	public ExFatReader(MediaDrive drive, long offset, long length) {
		super(drive, offset, length);
		candidateClusters = new int[1024];
		Arrays.fill(candidateClusters, 0);
		scanCursor = 0;
	}

	/**
	 * Returns whether the allocation bitmap bit for the given cluster index
	 * (2-based) is set.
	 */
	private Result isAllocated(int i) {
		Result r = loadFatBlock(i);
		if (!r.isOk()) {
			return r;
		}
		// Cluster numbers start at 2, so bit i - 2 is used. With 4096-byte clusters, i = 40002 is
		// bit 40000: byte 5000, which is byte 904 of the second bitmap cluster, mask 1.
		int bits = fatBuffer[((i - 2) / 8) % clusterSize];
		int mask = 1 << ((i - 2) % 8);
		r.setValueIntRaw((mask & bits) != 0 ? 1 : 0);
		return r;
	}

	/**
	 * Sets the file system type to exFAT when the boot sector matches.
	 */
	private void detectExFat() {
		// Starts as 0 so that any failed check leaves the volume marked as not exFAT; 4 is set
		// only when every check passes.
		state = 0;
		// The first three bytes must be the jump instruction EB 76 90.
		if (ByteUtils.compareArrays(bootSector, 0, new byte[]{(byte)0xEB, (byte)0x76, (byte)0x90}, 3) != 0) {
			return;
		}
		if (ByteUtils.compareString(bootSector, 0x03, "EXFAT   ", 8) != 0) {
			return;
		}
		// Bytes 0x0B to 0x3F must be zero.
		if (!isZeroed(bootSector, 0x0B, 53)) {
			return;
		}
		// Bytes 0x71 to 0x77 must be zero.
		if (!isZeroed(bootSector, 0x71, 7)) {
			return;
		}
		if (ByteUtils.readUnsignedShortLE(bootSector, 0x1FE) != 0xAA55) {
			return;
		}
		state = 4;
	}

	private boolean isZeroed(byte[] buffer, int offset, int size) {
		for (int v = 0; v < size; ++v) {
			if (buffer[offset + v] != 0) {
				return false;
			}
		}
		return true;
	}

	private boolean verifyChecksum() {
		// Compute the boot sector checksum over sectors 0-10, skipping
		// bytes 0x6A, 0x6B and 0x70 of sector 0.
		int checksum = 0;
		int sectorSize = getSectorSize();
		byte[] sector = new byte[sectorSize];
		for (int s = 0; s < 11; ++s) {
			Result r = readSectors(s, 1, sector);
			if (!r.isOk()) {
				return false;
			}
			for (int j = 0; j < sectorSize; ++j) {
				// The skipped bytes are the volume flags and the usage percentage, so
				// writeUsagePercent can change byte 0x70 without breaking this checksum.
				if (s == 0 && (j == 0x6A || j == 0x6B || j == 0x70)) {
					continue;
				}
				// A 32-bit rotate right by one, then the byte is added. The logical shift >>>
				// keeps the top bit clear, so only the rotated low bit can set it.
				checksum = ((checksum & 1) != 0 ? 0x80000000 : 0) + (checksum >>> 1) + (sector[j] & 0xFF);
			}
		}
		// Read checksum sector #11 and verify equality
		Result r = readSectors(11, 1, sector);
		if (!r.isOk()) {
			return false;
		}
		// Only the first four bytes of sector 11 are compared.
		int stored = ByteUtils.readIntLE(sector, 0);
		return stored == checksum;
	}

	/**
	 * Loads the allocation bitmap cluster holding the given index into `fatBuffer`.
	 * If already loaded, return success immediately.
	 */
	private Result loadFatBlock(int i) {
		Result r;
		try {
			// Each bitmap cluster covers clusterSize × 8 clusters. With 4096-byte clusters, i =
			// 40000 gives 39998 / 8 = 4999, then 4999 / 4096 = 1, so the entry is clusterChain[1].
			int value = clusterChain[((i - 2) / 8) / clusterSize];
			fatLock.acquire();
			if (currentFatBlock == value) {
				r = new Result(0);
			} else {
				int coalesced = cachedFatCount;
				int coalesceStart = cachedFatStart;
				// The coalescing buffer may hold newer bits than the disk, so a hit copies from it
				// instead of reading the cluster.
				if (coalesceStart != 0 && value >= coalesceStart
						&& value + 1 <= coalesceStart + coalesced) {
					// In cache — copy from cache buffer into bitmap buffer
					ByteUtils.copyBytes(fatBuffer, 0, fatCacheBuffer, (value - coalesceStart) * clusterSize,
							clusterSize);
					fatDirty = false;
					currentFatBlock = value;
					r = new Result(0);
				} else {
					// The current buffer is committed before it is overwritten; otherwise its
					// pending bit changes would be lost.
					commitFatBlock();
					r = readCluster(value, fatBuffer);
					if (r.isOk()) {
						fatDirty = false;
						currentFatBlock = value;
					}
				}
			}
			fatLock.release();
		} catch (InterruptedException | IndexOutOfBoundsException |	NullPointerException e) {
			r = new Result(10);
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Loads the FAT sector containing entries for the given index into `sectorBuffer`.
	 * If already loaded, return success immediately.
	 */
	private Result loadSector(int index) {
		Result r;
		// Each FAT entry is 4 bytes. Index 300 with 512-byte sectors sits at byte 1200, in the
		// third FAT sector (fatOffset + 2).
		long sector = index * 4 / sectorSize + fatOffset;
		try {
			sectorLock.acquire();
			if (currentSector == sector) {
				r = new Result(0);
			} else {
				commitSector();
				// A sector held in the pending group may be newer than the disk, so it is copied
				// from the group.
				if (groupStart != 0L
						&& sector >= groupStart && sector + 1 <= groupStart + groupCount) {
					// In cache - copy from group buffer into sector buffer
					ByteUtils.copyBytes(sectorBuffer, 0,
													 groupBuffer,(int)(sector-groupStart) * sectorSize,
													 sectorSize);
					sectorDirty = false;
					currentSector = sector;
					r = new Result(0);
				} else {
					r = readCached(sector, 1, sectorBuffer, 0, true);
					if (r.isOk()) {
						sectorDirty = false;
						currentSector = sector;
					}
				}
			}
			sectorLock.release();
		} catch (InterruptedException e) {
			r = new Result(10);
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Scans the allocation bitmap and fills `candidateClusters` with free
	 * clusters for fast allocation.
	 * 
	 * Blocks if another scan is already in progress. After completion, `freeCount`
	 * holds the total known-free cluster count (if a full scan was done).
	 */
	private Result scanFreeClusters(boolean fullScan) {
		Result r = null;
		try {
			// No permits means a scan is already running; this call waits for it to finish and
			// returns status 0 without scanning again.
			if (cleanerLock.availablePermits() == 0) {
				cleanerLock.acquire();
				cleanerLock.release();
				return new Result(0);
			}
			// The source's write lock is held for the whole scan and released on every return path
			// below.
			source.acquireWriteLock();
			cleanerLock.acquire();
			int found = 0;
			int i;
			// A full scan counts every clear bit into freeCount, replacing the estimate taken from
			// the boot sector.
			if (fullScan) {
				i = 0;
				for (int index = 0; index < clusterCount; ++index) {
					// isActive() interrupts the scan: it calls deactivate(), drops the estimates
					// and returns status 1.
					if (isActive()) {
						deactivate();
						freeCount = 0;
						scanCursor = 0;
						cleanerLock.release();
						source.releaseWriteLock();
						return new Result(1);
					}
					r = isAllocated(index + 2);
					if (r.isOk() && r.getValueLong() == 0) {
						++i;
					}
				}
				freeCount = i;
				scanCursor = 0;
			}
			// Cursor 0 means no start point yet; findFreeRun gives the first index covered by the
			// last bitmap cluster with a set bit.
			if (scanCursor == 0) {
				r = findFreeRun();
				if (r.isOk()) {
					scanCursor = r.getValueInt();
				}
			}
			Arrays.fill(candidateClusters, 0);
			i = 0;
			// Visits each cluster at most once, wrapping at the end. With 10 clusters and the
			// cursor at 8, it checks clusters 10 and 11, then 2 through 9.
			for (int step = 0; step < clusterCount; ++step) {
				if (isActive()) {
					deactivate();
					cleanerLock.release();
					source.releaseWriteLock();
					return new Result(1);
				}
				int cluster = 2 + scanCursor;
				scanCursor += 1;
				if (scanCursor >= clusterCount) {
					scanCursor = 0;
				}
				r = isAllocated(cluster);
				if (r.isOk() && r.getValueLong() == 0) {
					++found;
					candidateClusters[i] = cluster;
					// Stops at 1024 candidates, the array's size; the cursor stays at the next
					// cluster for the following scan.
					if (++i >= 1024) {
						break;
					}
				}
			}
			// No clear bit in a whole pass means the volume is full.
			if (found == 0) {
				freeCount = 0;
			}
			cleanerLock.release();
			source.releaseWriteLock();
		} catch (InterruptedException e) {
			r = new Result(1);
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Searches the allocation bitmap from its end for the last bitmap cluster
	 * holding any set bit and returns the first index it covers as result value.
	 */
	private Result findFreeRun() {
		int blockBits = clusterSize * 8;
		// Starts at the bitmap cluster that holds the last cluster. With 100000 clusters and
		// 4096-byte clusters, blockBits is 32768 and the start is 98304.
		int index = clusterCount / blockBits * blockBits;
		Result r = null;
		int found = 0;
		while (index >= 0) {
			r = loadFatBlock(index + 2);
			if (!r.isOk()) {
				break;
			}
			boolean hit = false;
			for (int pos = 0; pos < clusterSize; ++pos) {
				if (fatBuffer[pos] != 0) {
					hit = true;
					found = index;
					break;
				}
			}
			if (hit) {
				break;
			}
			index -= blockBits;
		}
		// If no bitmap cluster has a set bit, found stays 0, and the scan starts at the beginning.
		if (r.isOk()) {
			r.setValueInt(found);
		}
		return r;
	}

	private void flushFatCache() {
		// cachedFatStart 0 means empty; cluster 0 is never valid, so it cannot be a real start.
		if (cachedFatStart != 0 && cachedFatCount != 0) {
			writeClusters(cachedFatStart, cachedFatCount, new ByteSlice(fatCacheBuffer, 0));
			cachedFatStart = 0;
			cachedFatCount = 0;
		}
	}

	/**
	 * If the bitmap buffer has uncommitted changes, it's
	 * written back to cache.
	 */
	private void commitFatBlock() {
		if (fatDirty && currentFatBlock != 0) {
			fatDirty = false;
			// Clusters of 32 KiB or more get no coalescing buffer and are written straight away.
			// Otherwise the cluster is added to a run of adjacent bitmap clusters of up to
			// cachedFatCapacity, for example 8 with 4096-byte clusters. It overwrites its slot in
			// that run, is appended when it comes next, or flushes the run and starts a new one.
			if (fatCacheBuffer == null) {
				writeCluster(currentFatBlock, fatBuffer);
			} else if (cachedFatStart == 0) {
				ByteUtils.copyBytes(fatCacheBuffer, 0, fatBuffer, 0, clusterSize);
				cachedFatStart = currentFatBlock;
				cachedFatCount = 1;
			} else if (currentFatBlock >= cachedFatStart
							&& currentFatBlock + 1 <= cachedFatStart + cachedFatCount) {
				ByteUtils.copyBytes(fatCacheBuffer, (currentFatBlock - cachedFatStart) * clusterSize,
												fatBuffer, 0, clusterSize);
			} else if (cachedFatStart + cachedFatCount == currentFatBlock
							&& cachedFatCount + 1 <= cachedFatCapacity) {
				ByteUtils.copyBytes(fatCacheBuffer, cachedFatCount * clusterSize, fatBuffer, 0, clusterSize);
				++cachedFatCount;
			} else {
				flushFatCache();
				ByteUtils.copyBytes(fatCacheBuffer, 0, fatBuffer, 0, clusterSize);
				cachedFatStart = currentFatBlock;
				cachedFatCount = 1;
			}
			touch();
		}
	}

	private void commitGroup() {
		if (groupStart != 0L && groupCount != 0) {
			// Writes the whole run of adjacent FAT sectors in one call.
			writeInternal(groupStart, groupCount, groupBuffer, 0, true);
			groupStart = 0L;
			groupCount = 0;
		}
	}

	/**
	 * If the sector buffer has uncommitted changes, it's copied back into
	 * the group buffer at the correct offset.
	 * 
	 * - If the sector belongs to the current group, copy it in-place.
	 * - If the sector is adjacent (extends the group), append it.
	 * - Otherwise, flush the current group first.
	 */
	private void commitSector() {
		long ksec;
		if (sectorDirty && currentSector != 0) {
			sectorDirty = false;
			ksec = groupStart;
			// groupStart 0 means no group is pending. The group holds up to 32768 / sectorSize
			// adjacent sectors, for example 64 with 512-byte sectors.
			if (ksec == 0L) {
				ByteUtils.copyBytes(groupBuffer, 0, sectorBuffer, 0, sectorSize);
				groupStart = currentSector;
				groupCount = 1;
			} else {
				if (currentSector >= ksec && currentSector + 1 <= ksec + groupCount) {
					ByteUtils.copyBytes(groupBuffer, (int)(currentSector-ksec) * sectorSize,
													sectorBuffer, 0, sectorSize);
				} else if (groupStart + groupCount == currentSector &&
											 groupCount + 1 <= groupCapacity) {
					ByteUtils.copyBytes(groupBuffer, groupCount * sectorSize, sectorBuffer, 0, sectorSize);
					++groupCount;
				} else {
					commitGroup();
					ByteUtils.copyBytes(groupBuffer, 0, sectorBuffer, 0, sectorSize);
					groupStart = currentSector;
					groupCount = 1;
				}
			}
			touch();
		}
	}
	
	/**
	 * Writes the used-capacity percentage to offset 0x70 of the boot sector
	 * and stores that boot sector in sectors 0 and 12.
	 */
	private Result writeUsagePercent() {
		byte[] newBoot = new byte[bootSector.length];
		ByteUtils.copyFromStart(newBoot, bootSector, newBoot.length);
		// 1000 clusters with 250 free gives 75.
		ByteUtils.writeByte(newBoot, 0x70, (byte)((clusterCount - freeCount) * 100L / clusterCount));
		// Sector 12 starts the backup boot region, so both copies get the same bytes.
		Result r = write(0, 1, newBoot);
		if(!r.isOk())
			return r;
		return write(12, 1, newBoot);
	}
	/**
	 * Returns the raw FAT entry value for the given cluster index.
	 */
	public Result readFatEntry(int index) {
		Result r = loadSector(index);
		if(!r.isOk())
			return r;
		// Index 300 with 512-byte sectors reads at 1200 % 512 = 176 in the loaded sector.
		int i = ByteUtils.readIntLE(sectorBuffer, index * 4 % sectorSize);
		r.setValueInt(i);
		return r;
	}

	/**
	 * Returns the next cluster index in the chain after `v`,
	 * -1 if `v` is not valid, or -9 on I/O error.
	 */
	public int nextCluster(int v) {
		if (!isValidCluster(v)) {
			return -1;
		}
		Result r = readFatEntry(v);
		if (!r.isOk()) {
			return -9;
		}
		// Returns the raw entry, so an end-of-chain or bad-cluster value comes back as is; callers
		// test it with isValidCluster.
		return r.getValueInt();
	}

	@Override
	public ExFatVolume getFileSystem() {
		return fileSystem;
	}

	public Result open() {
		bootSector = new byte[getSectorSize()];
		Result r = readSectors(0, 1, bootSector);
		if (!r.isOk()) {
			cancelTimer();
			return r;
		}
		detectExFat();
		if (!isExFat()) {
			cancelTimer();
			r.setStatus(16);
			return r;
		}
		// Both fields are powers of two stored as exponents: 9 gives 512-byte sectors.
		sectorSize = 1 << ByteUtils.readUnsignedByte(bootSector, 108);
		sectorsPerCluster = 1 << ByteUtils.readUnsignedByte(bootSector, 109);
		clusterSize = sectorSize * sectorsPerCluster;
		ByteUtils.readLongLE(bootSector, 0x40);
		ByteUtils.readLongLE(bootSector, 0x48);
		fatOffset = ByteUtils.readIntLE(bootSector, 80);
		ByteUtils.readIntLE(bootSector, 84);
		dataOffset = ByteUtils.readIntLE(bootSector, 88);
		clusterCount = ByteUtils.readIntLE(bootSector, 92);
		rootDirCluster = ByteUtils.readIntLE(bootSector, 96);
		fatCount = ByteUtils.readUnsignedByte(bootSector, 110);
		// Only volumes with a single FAT and a matching boot checksum are accepted.
		if (fatCount != 1 || !verifyChecksum()) {
			cancelTimer();
			r.setStatus(16);
			return r;
		}
		sectorBuffer = new byte[sectorSize];
		fatBuffer = new byte[clusterSize];
		if (sectorBuffer == null || fatBuffer == null) {
			cancelTimer();
			r.setStatus(17);
			return r;
		}
		currentSector = 0L;
		groupBuffer = new byte[32768];
		groupCapacity = groupBuffer.length / sectorSize;
		groupStart = 0L;
		groupCount = 0;
		// Has to exist before the bitmap chain is walked below, because readFatEntry goes through
		// loadSector, which acquires it.
		sectorLock = new Semaphore(1);
		// The data-cluster cache starts empty.
		cachedCluster = -1;
		cacheBuffer = new byte[clusterSize];
		cacheLock = new Semaphore(1);
		if (cacheBuffer == null) {
			cancelTimer();
			r.setStatus(17);
			return r;
		}
		// A full scan is only needed when the stored usage percentage is unusable
		boolean[] fullScanNeeded = {true};
		// With 1000 clusters, 75 percent used gives 250 free and no full scan. A value above 100,
		// such as 0xFF, leaves the full scan switched on.
		int percent = ByteUtils.readUnsignedByte(bootSector, 112);
		if (percent >= 0 && percent <= 100) {
			freeCount = percent == 100 ? 0 : (int)((long)clusterCount * (100 - percent) / 100L);
			fullScanNeeded[0] = false;
		}
		lastSavedFree = -1;
		byte[] clusterBuf = new byte[clusterSize];
		r = readCluster(rootDirCluster, clusterBuf);
		if (!r.isOk()) {
			cancelTimer();
			return r;
		}
		// Find the allocation bitmap entry (type 0x81) in the root directory
		DirectoryEntry entry = new DirectoryEntry(clusterBuf, 0);
		int bitmapCluster = 0;
		long bitmapSize = 0L;
		// Only the first cluster of the root directory is searched for the bitmap entry.
		for (int slot = 0; slot < clusterSize / 32; ++slot) {
			if ((entry.getEntryType() & 0xFF) == 129) {
				bitmapCluster = entry.getFirstCluster();
				bitmapSize = entry.getDataLength();
				break;
			}
			entry.nextSlot();
		}
		// Rounds up: a 12500-byte bitmap over 4096-byte clusters needs 4 chain entries.
		long chainLength = (this.clusterSize + bitmapSize - 1) / this.clusterSize;
		boolean _bitmapFailed = true;
		// The bitmap must start on a valid cluster, hold one bit per cluster (125 bytes for 1000
		// clusters) and need no more chain entries than the volume has clusters.
		if (isValidCluster(bitmapCluster) && bitmapSize >= ((clusterCount + 7) / 8)
				&& chainLength >= 0L && chainLength <= Integer.MAX_VALUE
				&& chainLength <= (clusterCount & 0x00000000FFFFFFFFL)) {
			clusterChain = new int[(int) chainLength];
			Arrays.fill(clusterChain, 0);
			_bitmapFailed = false;
			int chainIndex = 0;
			while (bitmapSize > 0L) {
				// A chain that ends early or runs longer than the bitmap's size fails the mount.
				if (chainIndex >= clusterChain.length || !isValidCluster(bitmapCluster)) {
					_bitmapFailed = true;
					break;
				}
				clusterChain[chainIndex++] = bitmapCluster;
				r = readFatEntry(bitmapCluster);
				if (!r.isOk()) {
					_bitmapFailed = true;
					break;
				}
				bitmapCluster = r.getValueInt();
				// Subtracts a full cluster, or the remainder on the last one, so the loop ends
				// after chainLength steps.
				bitmapSize -= bitmapSize > this.clusterSize ? this.clusterSize : bitmapSize;
			}
		}
		if (_bitmapFailed) {
			cancelTimer();
			r.setStatus(16);
			return r;
		}
		// Created only now, so no bitmap access is possible before clusterChain is complete.
		fatLock = new Semaphore(1);
		if (this.clusterSize >= 32768) {
			fatCacheBuffer = null;
		} else {
			fatCacheBuffer = new byte[32768];
			cachedFatCapacity = fatCacheBuffer.length / this.clusterSize;
			cachedFatStart = 0;
			cachedFatCount = 0;
		}
		cleanerLock = new Semaphore(1);
		// The free-cluster scan runs on its own thread, and only when Settings.enabled is false.
		if (!Settings.enabled) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					scanFreeClusters(fullScanNeeded[0]);
				}
			}).start();
		}
		// The root node carries only its first cluster; openNode reads the directory through this
		// reader.
		fileSystem = new ExFatVolume(this, null);
		if (fileSystem == null) {
			cancelTimer();
			r.setStatus(17);
			return r;
		}
		fileSystem.flush(true);
		FileNode rootNode = new FileNode();
		rootNode.firstCluster = rootDirCluster;
		r = fileSystem.openNode(rootNode);
		if (!r.isOk()) {
			cancelTimer();
		}
		return r;
	}

	public boolean isValidCluster(int cluster) {
		long val = cluster & 0x00000000FFFFFFFFL;
		// The comparison is unsigned, so with 1000 clusters only 2 through 1001 pass, and -1 (read
		// as 4294967295) fails.
		return val >= 2 && val < (0x00000000FFFFFFFFL & clusterCount + 2L);
	}

	public Result readClusters(int cluster, int count, ByteSlice buffer) {
		Result r = new Result(0);
		try {
			cacheLock.acquire();
			// If the cached cluster lies inside the requested range, it is written out first so
			// the read returns its pending bytes. Reading 3 clusters from 10 writes a cached
			// cluster 11.
			if (cluster <= cachedCluster && cluster + count > cachedCluster
					&& cachedCluster != -1) {
				r = write(dataOffset + ((long) (cachedCluster - 2)) * sectorsPerCluster,
								sectorsPerCluster, cacheBuffer);
				if (r.isOk()) {
					cachedCluster = -1;
				}
			}
			if (r.isOk()) {
				// Cluster 5 with 8 sectors per cluster and dataOffset 2048 starts at sector 2048 +
				// 3 × 8 = 2072.
				r = readSegment(dataOffset + ((long)(cluster - 2)) * sectorsPerCluster, sectorsPerCluster * count, buffer);
			}
			cacheLock.release();
		} catch (InterruptedException ex) {
			r = new Result(10);
			ex.printStackTrace();
		}
		return r;
	}

	public Result readClusterStream(int cluster, ByteSlice buffer) {
		Result r;
		try {
			cacheLock.acquire();
			if (cluster != cachedCluster) {
				r = readSegment(dataOffset + ((long) (cluster - 2)) * sectorsPerCluster,
								sectorsPerCluster, buffer);
			} else {
				// The cached cluster is served from memory because the disk copy may be stale.
				ByteUtils.copyOut(buffer, cacheBuffer, clusterSize);
				r = new Result(0);
			}
			cacheLock.release();
		} catch (InterruptedException ex) {
			r = new Result(10);
			ex.printStackTrace();
		}
		return r;
	}

	public Result readCluster(int cluster, byte[] buffer) {
		return readClusterStream(cluster, new ByteSlice(buffer, 0));
	}

	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	public Result writeClusters(int cluster, int count, ByteSlice buffer) {
		Result r = new Result(0);
		try {
			cacheLock.acquire();
			if (cluster <= cachedCluster && cluster + count > cachedCluster
					&& cachedCluster != -1) {
				r = write(dataOffset + ((long) (cachedCluster - 2)) * sectorsPerCluster,
								sectorsPerCluster, cacheBuffer);
				// The cache is dropped even if that write fails, because the range write below
				// overwrites the same cluster.
				cachedCluster = -1;
			}
			if (r.isOk()) {
				r = writeSegment(
						dataOffset + ((long) (cluster - 2)) * sectorsPerCluster, sectorsPerCluster * count,
						buffer);
			}
			touch();
			cacheLock.release();
		} catch (InterruptedException ex) {
			r = new Result(11);
			ex.printStackTrace();
		}
		return r;
	}

	/**
	 * Stages the cluster in cacheBuffer; nothing reaches the disk until another cluster replaces
	 * it or flush runs.
	 */
	public Result writeClusterStream(int cluster, ByteSlice buffer) {
		Result r = new Result(0);
		try {
			cacheLock.acquire();
			// A different cached cluster is written out first; if that fails, the new data is not
			// staged.
			if (cluster != cachedCluster && cachedCluster != -1) {
				r = write(dataOffset + ((long) (cachedCluster - 2)) * sectorsPerCluster,
								sectorsPerCluster, cacheBuffer);
			}
			if (r.isOk()) {
				cachedCluster = cluster;
				ByteUtils.copyFrom(cacheBuffer, buffer, clusterSize);
			}
			touch();
			cacheLock.release();
		} catch (InterruptedException ex) {
			r = new Result(11);
			ex.printStackTrace();
		}
		return r;
	}

	public Result writeCluster(int cluster, byte[] buffer) {
		return writeClusterStream(cluster, new ByteSlice(buffer, 0));
	}

	@Override
	public void cancelTimer() {
		super.cancelTimer();
	}

	@Override
	public Result flush() {
		Result r = new Result(0);
		try {
			sectorLock.acquire();
			// Order: FAT sectors, then bitmap clusters, then the usage byte, then the data
			// cluster. The status returned comes only from the data-cluster write.
			commitSector();
			commitGroup();
			sectorLock.release();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		try {
			fatLock.acquire();
			commitFatBlock();
			flushFatCache();
			fatLock.release();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// The boot sector is rewritten only when the free count changed since the last save.
		if (freeCount != lastSavedFree) {
			writeUsagePercent();
			lastSavedFree = freeCount;
		}
		if (cachedCluster != -1) {
			try {
				cacheLock.acquire();
				r = write(dataOffset + ((long) (cachedCluster - 2)) * sectorsPerCluster,
								sectorsPerCluster, cacheBuffer);
					if (r.isOk()) {
						cachedCluster = -1;
					}
					cacheLock.release();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		return r;
	}
}
