/*
 * Reads and writes a drive's sectors starting at a fixed sector offset, optionally through a
 * single 64 KiB block cache. Reads and writes share one permit, so buffer and cachedBlock change
 * under only one caller at a time. A 500 ms timer calls flush and then the drive's flushCache once
 * two ticks pass without a touch or write. Subclasses set state to the detected file system code,
 * which the predicate methods test.
 */
package jp.co.calvero.filesystem;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public abstract class CachedReader implements FileSystemProvider, CloseableRegistry.Releasable, InstanceGuard.Token {
	protected MediaDrive source;
	/**
	 * Added to every sector number before it reaches the source.
	 */
	protected long offset;
	/**
	 * First sector held in buffer, relative to offset; -1 means the cache is empty.
	 */
	private long cachedBlock;
	private int sectorsPerBlock;
	private byte[] buffer;
	private Semaphore lock;
	private boolean accessed;
	private boolean expired;
	private Timer timer;
	private boolean closed;
	private boolean active;
	/**
	 * Codes 1 to 3 are FAT12, FAT16 and FAT32, 4 exFAT, 5 NTFS, 6 UDF and 7 ISO 9660; hasFileSystem
	 * is true for every nonzero code.
	 */
	protected int state;
	/**
	 * When set, reads and writes return status 2 without touching the source.
	 */
	private boolean failed;

	public CachedReader(MediaDrive source) {
		this(source, 0, source.getTotalSectors());
	}

	public CachedReader(MediaDrive source, long offset, long length) {
		this.source = source;
		this.offset = offset;
		closed = false;
		state = 0;

		// A zero sector size returns here, so the cache, lock and timer stay unset and
		// registration is skipped.
		if (source.getSectorSize() == 0) {
			return;
		}

		cachedBlock = -1;
		// With 512-byte sectors this gives 128 sectors per block; with 4096 it gives 16.
		sectorsPerBlock = 65536 / getSectorSize();
		buffer = new byte[65536];
		lock = new Semaphore(1);

		timer = new Timer();
		// flushes once a full period has passed without access
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// First tick after access only arms expired; the flush runs on a later tick only
				// if no access came in between.
				if (accessed) {
					accessed = false;
					expired = true;
				} else if (expired) {
					expired = false;
					flush();
					accessed = false;
					CachedReader.this.source.flushCache();
				}
			}
		}, 500L, 500L);

		new CloseableRegistry(this);
		new InstanceGuard(this);
	}

	public Result readSectors(long startSector, int count, byte[] buf) {
		return readCached(startSector, count, buf, 0, false);
	}

	/**
	 * The result is null if the wait for the lock is interrupted.
	 */
	public Result readCached(long startSector, int count, byte[] buf, int offset, boolean cached) {
		if (failed) return new Result(2);
		long sector = startSector;
		Result result = null;
		try {
			lock.acquire();

			if (cached) {
				result = new Result(0);
				int sectorSize = getSectorSize();
				while (count > 0) {
					// check for cached value exists
					if (cachedBlock != -1 && sector >= cachedBlock && sector < cachedBlock + sectorsPerBlock) {
						// cache hit: copy the cached sectors
						int cacheOffset = (int) (sector - cachedBlock) * sectorSize;
						// Stops at the end of the block or when count runs out. With cachedBlock
						// 100, sector 120 and count 20 on 512-byte sectors, copying starts at byte
						// 10240 of buffer and takes 20 sectors.
						for (; sector < cachedBlock + sectorsPerBlock; sector++, count--) {
							if (count == 0) break;
							ByteUtils.copyBytes(buf, offset, buffer, cacheOffset, sectorSize);
							cacheOffset += sectorSize;
							offset += sectorSize;
						}
					}

					// sectors left: load the block starting here
					if (count > 0) {
						// read cache value
						result = new Result(source.readSectors(this.offset + sector, sectorsPerBlock, buffer, 0));
						// On failure cachedBlock keeps its old value and the failed result is
						// returned.
						if (!result.isOk()) break;
						cachedBlock = sector;
					}
				}
			} else {
				result = new Result(source.readSectors(this.offset + sector, count, buf, offset));
			}

			lock.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void close() {
		closed = true;
	}

	public void onEvent(FsDetector detector) {
	}

	public void touch() {
		accessed = true;
	}

	public Result writeSegment(long sector, int count, ByteSlice data) {
		return writeInternal(sector, count, data.data, data.offset, false);
	}

	public Result write(long startSector, int count, byte[] buf) {
		return writeInternal(startSector, count, buf, 0, false);
	}

	/**
	 * The cached path first copies the overlapping sectors into buffer so later cached reads see
	 * the new data; both paths then write every sector to the source.
	 */
	public Result writeInternal(long startSector, int count, byte[] buf, int offset, boolean cached) {
		if (failed) return new Result(2);
		long sector = startSector;
		Result result = null;
		try {
			lock.acquire();

			if (cached) {
				if (cachedBlock != -1) {
					int sectorSize = getSectorSize();

					// if starting sector is in cached block
					if (sector >= cachedBlock && sector < cachedBlock + sectorsPerBlock) {
						// check write position overflow from cache
						int sectorCount;
						// Counted in sectors, not bytes: cachedBlock 100, sectorsPerBlock 128, sector
						// 200 and count 50 give 28.
						int lim = (int) (cachedBlock + sectorsPerBlock - sector);
						if (lim > count) sectorCount = count;
						else sectorCount = lim;

						ByteUtils.copyBytes(buffer,
								(int) (sector - cachedBlock) * sectorSize,
								buf, offset,
								sectorCount * sectorSize);
					}
					// if end sec is in cached block
					else {
						// One past the last written sector.
						long endSector = sector + count;
						if (endSector >= cachedBlock && endSector < cachedBlock + sectorsPerBlock) {
							// check write position overflow from cache
							int sectorCount;
							// With cachedBlock 100, sector 90 and count 20, endSector is 110 and
							// the last 10 sectors go to the start of buffer.
							int lim = (int) (endSector - cachedBlock);
							if (lim > count) sectorCount = count;
							else sectorCount = lim;

							ByteUtils.copyBytes(buffer,
									0,
									buf, offset + (int) ((cachedBlock - sector) * sectorSize),
									sectorCount * sectorSize);
						}
					}
				}
				result = new Result(source.writeSectors(this.offset + sector, count, buf, offset));
			} else {
				result = new Result(source.writeSectors(this.offset + sector, count, buf, offset));
			}

			// Counts as access, delaying the timer's flush.
			accessed = true;
			lock.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return result;
	}

	public abstract Result flush();

	@Override
	public void releaseResources() {
		timer.cancel();
	}

	public void deactivate() {
		active = false;
	}

	public void cancelTimer() {
		timer.cancel();
	}

	public int getSectorSize() {
		return source.getSectorSize();
	}

	public boolean isActive() {
		return active;
	}

	public boolean isExFat() {
		return state == 4;
	}

	public boolean isFat() {
		return state >= 1 && state <= 3;
	}

	public boolean isFat12() {
		return state == 1;
	}

	public boolean isFat16() {
		return state == 2;
	}

	public boolean isFat32() {
		return state == 3;
	}

	public boolean isIso() {
		return state == 7;
	}

	public boolean hasFileSystem() {
		return state != 0;
	}

	public boolean isNtfs() {
		return state == 5;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isSameDevice(EntryFilter owner) {
		return source.isOwnedBy(owner);
	}

	public boolean isUdf() {
		return state == 6;
	}

	public boolean isRemovable() {
		return source.isRemovable();
	}

	public void reset() {
		// Only a closed reader drops its offset and cache.
		if (closed) {
			offset = 0;
			cachedBlock = -1;
		}
	}

	public Result readSegment(long sector, int count, ByteSlice buf) {
		return readCached(sector, count, buf.data, buf.offset, false);
	}
}
