/*
 * Mounts a FAT12, FAT16 or FAT32 volume from its boot sector, then serves FAT entry lookups,
 * cluster reads and buffered cluster writes. FAT entries are decoded from a window of three
 * sectors (FAT12) or one sector (otherwise). A dirty window is staged into one contiguous run in
 * cacheBuffer, which flush() writes to every FAT copy. updateCluster() holds one data cluster in
 * clusterBuffer until another cluster replaces it or flush() runs. mount() creates the buffers and
 * semaphores, so FAT and cluster access need it first. It may also start a background free-cluster
 * scan and a background directory check, which are coordinated through fatLock and direntLock.
 */
package jp.co.calvero.filesystem;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

//**************************
//  FatVolume.java
//   FATシステムクラス
//**************************
public class FatVolume extends CachedReader
{
	////////// フィールド定義 //////////
	// FAT種別
	private static final int UNKNOWN = 0x00;
	/**
	 * Type codes stored into state by mount(); the isFat12/isFat16/isFat32 branches below
	 * follow the FAT12/FAT16/FAT32 entry widths of 12, 16 and 32 bits.
	 */
	private static final int FAT12   = 0x01;
	private static final int FAT16   = 0x02;
	private static final int FAT32   = 0x03;

	// リ－ド用のバッファ
	private byte[] window;
	private boolean windowDirty;
	/**
	 * Absolute sector of the first FAT sector in window. Because reservedSectors is validated
	 * nonzero, 0 (set by mount()) means nothing is loaded.
	 */
	private long windowSector;
	private int windowLength;

	/**
	 * cacheBuffer stages edited FAT sectors as one run from cacheStart; cacheStart 0 means the
	 * run is empty.
	 */
	private long cacheStart;
	private int cacheCount;
	/**
	 * Run limit in sectors, 32768 / bytesPerSector, so 64 for 512-byte sectors.
	 */
	private int cacheCapacity;
	private byte[] cacheBuffer;
	/**
	 * Guards window and the cache run; commitWindow() and flushCache() run only while it is held.
	 */
	private Semaphore cacheLock;

	// セクタ単位のパラメータ
	private long dataAreaStart;
	/**
	 * Set by mount() only for FAT12/16. dataAreaStart above is the first sector of cluster 2.
	 */
	private long rootDirStart;
	private long totalSectors;
	private int bytesPerSector;
	private int sectorsPerCluster;
	private int reservedSectors;
	private int sectorsPerFat;
	private int rootEntryCount;
	private int fatCount;

	private int rootCluster;
	private byte[] rootDirBuffer;
	private FatDirectory rootDir;

	// Free cluster管理用
	private int[] freeClusterScratch = new int[1024];
	/**
	 * freeClusterScratch holds up to 1024 free cluster numbers, and element 0 goes to FSInfo as
	 * the next-free value. nextFreeHint is a zero-based index (cluster minus 2) where the next
	 * pass resumes, wrapping at clusterCount.
	 */
	private int nextFreeHint = 0;
	/**
	 * Valid data clusters run from 2 to clusterCount + 1.
	 */
	private int clusterCount;
	private int freeClusters;
	/**
	 * Free count last written to FSInfo; the -1 set by mount() forces the first FAT32 flush() to
	 * write it.
	 */
	private int lastFreeClusters;
	/**
	 * Held for a whole scan; a second scanFreeClusters() caller waits on it, then returns without
	 * scanning.
	 */
	private Semaphore fatLock;

	// クラスタ管理用
	private int bufferedCluster;
	private byte[] clusterBuffer;
	private Semaphore clusterLock;

	/**
	 * FAT32 sector numbers read from boot sector offsets 0x30 and 0x32.
	 */
	private int backupBootSector;
	private int fsInfoSector;

	// ログ出力フラグ
	public static boolean debugLog;

	// Dirent check用
	private static boolean FORCE_DIRENT_CHECK = false;
	protected static boolean DIRENT_CHECK_SKIP; // Dirent Check スキップフラグ

	/**
	 * startDirentCheck() swaps in a zero-permit semaphore, released when the check ends or is not
	 * needed; waitForDirentCheck() blocks on it.
	 */
	private Semaphore direntLock = new Semaphore(1);
	public static int STATUS_IDLE = 0; // direntチェック未実行
	public static int STATUS_NORMAL = 1; // 正常にdirentチェック終了
	public static int STATUS_ABORTED = 2; // Abortされた
	public static int STATUS_CHECKING = 3;// direntチェック実行中

	private int status = STATUS_IDLE;
	protected boolean direntAbort = false;
	/**
	 * A new check repeats rootDir.repair() only if the last run was not skipped, or was skipped
	 * with direntAbort set.
	 */
	private boolean direntCheckSkipped;
	private boolean savedDirentAbort;
	protected int checkedFolders; // dirent check時に利用
	protected int checkDepth;

	protected Semaphore abortLock = new Semaphore(1);
	/**
	 * Set by abort() during its wait; the check thread reads it to skip its work and to report
	 * STATUS_ABORTED.
	 */
	protected boolean aborting = false;
	public static boolean direntCheckEnabled = true; // Dirent Check 有効フラグ

	////////// コンストラクタ //////////
	public FatVolume(MediaDrive source)
	{
		super(source);
		direntCheckSkipped = false;
		savedDirentAbort = false;
	}

	// ボリュームオフセット指定
	public FatVolume(MediaDrive source, long volStart, long volLength)
	{
		super(source, volStart, volLength);
		direntCheckSkipped = false;
		savedDirentAbort = false;
	}

	////////// メソッド定義(private) //////////
	// ログ出力
	private void logDebug(String msg)
	{
		if (debugLog == true) Log.d("FatFs", msg);
	}

	private Result writeFsInfo(int freeCount, int nextFree)
	{
		return writeFsInfoSector(backupBootSector, fsInfoSector, freeCount, nextFree);
	}

	private Result writeFsInfoSector(long backupBootSector, int fsInfoSector, int freeCount, int nextFree)
	{
		// Zeroed sector carrying the three signature values mount() checks, the free count at byte
		// 488 and the next-free cluster at byte 492.
		byte[] buffer = new byte[this.getSectorSize()];
		ByteUtils.clearAll(buffer);
		ByteUtils.writeIntLE(buffer, 0, 0x41615252);
		ByteUtils.writeIntLE(buffer, 484, 0x61417272);
		ByteUtils.writeIntLE(buffer, 488, freeCount);
		ByteUtils.writeIntLE(buffer, 492, nextFree);
		ByteUtils.writeShortLE(buffer, 510, 0xAA55);
		// Written to sector backupBootSector + fsInfoSector, then to backupBootSector (the
		// parameter shadows the field), which is the sector mount() reads; the second write is
		// skipped if the first fails.
		Result retval = this.write(backupBootSector + fsInfoSector, 1, buffer);
		if (!retval.isOk()) return retval;
		retval = this.write(backupBootSector , 1, buffer);
		return retval;
	}

	/**
	 * Loads the FAT sectors holding cluster's entry into window, by reusing the window, copying
	 * from the cache run or reading from disk.
	 */
	private Result prepareFatWindow(int cluster)
	{
		int segmentLength;
		long segmentStart;
		if (this.isFat12())
		{
			// FAT12においては、3セクタの倍数でIOする
			segmentStart = cluster / 2 * 3 / bytesPerSector;
			segmentStart = segmentStart / 3 * 3;
			segmentLength = 3;
		}
		else if (this.isFat16())
		{
			segmentStart = cluster * 2 / bytesPerSector;
			segmentStart = segmentStart / 1 * 1;
			segmentLength = 1;
		}
		else if (this.isFat32())
		{
			segmentStart = cluster * 4 / bytesPerSector;
			segmentStart = segmentStart / 1 * 1;
			segmentLength = 1;
		}
		else
		{
			segmentStart = 0;
			segmentLength = 0;
		}
		// Clamps at the end of the FAT: with sectorsPerFat 8, a FAT12 window starting at sector 6
		// keeps 2 sectors.
		if (segmentStart + segmentLength > sectorsPerFat)
		{
			segmentLength = sectorsPerFat - (int)segmentStart;
		}
		segmentStart += reservedSectors;
		Result retval = null;
		try {
			cacheLock.acquire();
			if (windowSector == segmentStart)
			{
				// 既にwindowに読み込み済み
				retval = new Result(0);
			}
			else
			{
				// A dirty window is staged before window is overwritten, or its edits would be
				// lost.
				this.commitWindow();

				// キャッシュ範囲内ならキャッシュからコピー、そうでなければディスクから読む
				if ((cacheStart != 0)
						&& (segmentStart >= cacheStart)
						&& ((segmentStart + segmentLength) <= (cacheStart + cacheCount)))
				{
					// read from cache
					ByteUtils.copyBytes(window, 0, cacheBuffer, (int)(segmentStart - cacheStart) * bytesPerSector, segmentLength * bytesPerSector);
					windowDirty = false;
					windowSector = segmentStart;
					windowLength = segmentLength;
					retval = new Result(0);
				}
				else
				{
					// read from disk (読めなければ次のFATを試す)
					retval = null;
					// Tries each FAT copy, sectorsPerFat apart. windowSector records the sector in
					// the copy that was read, and if every copy fails the last Result is returned.
					for (int index = 0; index < fatCount; index++)
					{
						retval = this.readCached(segmentStart, segmentLength, window, 0, true);
						if (retval.isOk())
						{
							windowDirty = false;
							windowSector = segmentStart;
							windowLength = segmentLength;
							break;
						}
						segmentStart += sectorsPerFat;
					}
				}
			}
			cacheLock.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return retval;
	}

	private int detectFatType(byte[] sectors)
	{
		// The type string is 8 space-padded bytes at 0x36 for FAT12/16 or at 0x52 for FAT32;
		// UNKNOWN makes mount() fail with status 16.
		if (ByteUtils.compareString(sectors, 0x36, "FAT12   ", 8) == 0)
		{
			return FAT12;
		}
		else if (ByteUtils.compareString(sectors, 0x36, "FAT16   ", 8) == 0)
		{
			return FAT16;
		}
		else if (ByteUtils.compareString(sectors, 0x52, "FAT32   ", 8) == 0)
		{
			return FAT32;
		}
		return UNKNOWN;
	}

	/**
	 * abort() waits out a running check, so the new check starts only after the old thread is
	 * done.
	 */
	private void resetDirentCheck()
	{
		this.abort();
		direntAbort = false;
		this.startDirentCheck();
	}

	private void startDirentCheck()
	{
		direntLock = new Semaphore(0);
		byte[] buf = new byte[this.getSectorSize()];
		// Bit 7 of byte 0x41 in the volume's first sector marks a finished check; if that sector
		// cannot be read, the check runs.
		Result result = this.readSectors(0L, 1, buf);
		boolean directoriesOk = false;
		if (result.isOk())
		{
			// bit7 が立っていればチェック済み
			if ((buf[0x41] & 0x80) != 0x00)
			{
				directoriesOk = true;
			}
		}
		status = STATUS_IDLE;
		if ((directoriesOk == false) || FORCE_DIRENT_CHECK)
		{
			status = STATUS_CHECKING;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					logDebug("start DIRENT check");
					checkedFolders = 0;
					checkDepth = 0;
					long startTime = System.currentTimeMillis();
					if (!aborting)
					{
						Result retval = new Result(0);
						// When the last run was skipped without an abort, repair() is not repeated
						// and retval stays OK.
						if (direntCheckSkipped == false || savedDirentAbort)
						{
							retval = rootDir.repair();
						}
						if (retval.isOk())
						{
							if (DIRENT_CHECK_SKIP)
							{
								direntCheckSkipped = true;
								savedDirentAbort = direntAbort;
							}
							else
							{
								logDebug("set check done flag");
								// Sets the bit in the sector image read before the check began and
								// writes that image back to sector 0.
								buf[0x41] |= 0x80;  // bit7 をチェック済みに設定
								if (write(0L, 1, buf).isOk())
								{
									logDebug("set check done flag SUCCESS!");
								}
								else
								{
									logDebug("set check done flag FAIL!");
								}
							}
						}
						else
						{
							logDebug("status ERROR!!");
						}
					}
					long fetchTime = System.currentTimeMillis() - startTime;
					logDebug("end DIRENT check(checked folders = " + checkedFolders + ", depth = " + checkDepth + " ) elapse = " + fetchTime / 1000 + " secs");
					status = (aborting ? STATUS_ABORTED : STATUS_NORMAL);
					if (status == STATUS_NORMAL)
					{
						logDebug("Normal finished!!");
					}
					else
					{
						logDebug("Aborted!!");
					}
					direntLock.release();
				}
			}).start();
		}
		else
		{
			direntLock.release();
		}
	}

	/**
	 * With doFullScan, first counts the entries reading 0 across all clusters into freeClusters.
	 * It then walks all clusters from nextFreeHint, wrapping around, and collects up to 1024 free
	 * ones; with clusterCount 10 and nextFreeHint 8 it visits 10, 11, 2, 3 … 9. Returns the Result
	 * of the last read, or status 1 when stopped.
	 */
	private Result scanFreeClusters(boolean doFullScan)
	{
		Result retval = null;
		try
		{
			// Another scan is running: wait for it, then report success without rescanning.
			if (fatLock.availablePermits() == 0)
			{
				// 実行中のスキャンの終了を待つ
				fatLock.acquire();
				fatLock.release();

				return new Result(0);
			}

			this.source.acquireWriteLock();
			fatLock.acquire();
			if (doFullScan)
			{
				int freeClusterCount = 0;
				for (int i = 0; i < clusterCount; i++)
				{
					// During the full count, a true isActive() stops the scan with status 1 and
					// zeroes freeClusters, so countFreeClusters() rescans.
					if (this.isActive())
					{
						this.deactivate();
						freeClusters = 0;
						nextFreeHint = 0;

						fatLock.release();
						this.source.releaseWriteLock();

						return new Result(1);
					}

					retval = readFatEntry(i + 2);
					if (retval.isOk() && (retval.getValueInt() == 0))
					{
						freeClusterCount++;
					}
				}
				freeClusters = freeClusterCount;
				nextFreeHint = 0;
			}

			// 空きクラスタ候補リストを初期化
			Arrays.fill(freeClusterScratch, 0);
			int step = 0;
			for (int i = 0; i < clusterCount; i++)
			{
				if (this.isActive())
				{
					this.deactivate();
					fatLock.release();
					this.source.releaseWriteLock();

					retval = new Result(1);
					return retval;
				}
				// 前回の終了地点からサーチを再開
				int targetCluster = nextFreeHint + 2;
				nextFreeHint++;
				if (nextFreeHint >= clusterCount)
				{
					nextFreeHint = 0;
				}

				retval = readFatEntry(targetCluster);
				if (retval.isOk() && (retval.getValueInt() == 0))
				{
					freeClusterScratch[step] = targetCluster;

					step++;
					// Stops when the list is full; nextFreeHint stays just past the last cluster
					// added.
					if (step >= freeClusterScratch.length)
					{
						break;
					}
				}
			}
			fatLock.release();
			this.source.releaseWriteLock();
		}
		catch (InterruptedException ex)
		{
			retval = new Result(1);
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * Writes the run to the same offsets in every FAT copy, then empties it.
	 */
	private void flushCache()
	{
		if ((cacheStart != 0) && (cacheCount != 0))
		{
			// 全FATに書き込む
			long actualSector = cacheStart;
			for (int index = 0; index < fatCount; index++)
			{
				this.writeInternal(actualSector, cacheCount, cacheBuffer, 0, true);
				actualSector += sectorsPerFat;
			}
			cacheStart = 0;
			cacheCount = 0;
		}
	}

	/**
	 * Moves a modified window into cacheBuffer. It either starts the run, overwrites sectors
	 * inside it, appends when the window directly follows and fits cacheCapacity, or flushes the
	 * run and starts a new one.
	 */
	private void commitWindow()
	{
		if (windowDirty && (windowSector != 0))
		{
			long requestSector = windowSector;
			int requestLength = windowLength;
			windowDirty = false;

			// Example: a run at sector 100 with cacheCount 4 grows to 5 for a one-sector window at
			// 104, within cacheCapacity. A window at 110 instead flushes the run and starts a new
			// one.
			if (cacheStart == 0)
			{
				ByteUtils.copyBytes(cacheBuffer, 0, window, 0, requestLength * bytesPerSector);
				cacheStart = requestSector;
				cacheCount = requestLength;
			}
			else if (requestSector >= cacheStart &&
					(requestLength + requestSector) <= (cacheCount + cacheStart))
			{
				// キャッシュ範囲内: そのままコピー
				ByteUtils.copyBytes(cacheBuffer, (int)(requestSector - cacheStart) * bytesPerSector, window, 0, requestLength * bytesPerSector);
			}
			else if (cacheStart + cacheCount == requestSector &&
					(cacheCount + requestLength) <= cacheCapacity)
			{
				// キャッシュの直後に連続: 追加する
				ByteUtils.copyBytes(cacheBuffer, cacheCount * bytesPerSector, window, 0, requestLength * bytesPerSector);
				cacheCount += requestLength;
			}
			else
			{
				flushCache();
				ByteUtils.copyBytes(cacheBuffer, 0, window, 0, requestLength * bytesPerSector);
				cacheStart = requestSector;
				cacheCount = requestLength;
			}
			this.touch();
		}
	}

	////////// メソッド定義(other) //////////
	public void abort()
	{
		logDebug("Abort request");
		if (status == STATUS_CHECKING)
		{
			// Abort_Wait
			aborting = true;
			this.releaseAbortLock();
			this.waitForDirentCheck();
			aborting = false;
		}
	}

	// FATエントリーを読み込み
	public synchronized Result readFatEntry(int cluster)
	{
		Result retval = this.prepareFatWindow(cluster);
		if (!retval.isOk())
		{
			return retval;
		}

		int value = 0;
		int entryNumber;
		if (this.isFat12())
		{
			entryNumber = cluster / 2 * 3;
			// The window starts on a 3-sector boundary, so the offset within it is the byte offset
			// modulo 3 * bytesPerSector.
			entryNumber = entryNumber % (3 * bytesPerSector);
			// Even clusters use the low 12 bits of bytes n and n+1; odd clusters use the high
			// nibble of n+1 and byte n+2. For cluster 5, n = 6, so bytes 7 and 8 are read.
			if ((cluster & 1) == 0)
			{
				int l = window[entryNumber + 0] & 0xff;
				int h = (window[entryNumber + 1] & 0xff) << 8;

				value = (l | h) & 0x0fff;
			}
			else
			{
				int l = (window[entryNumber + 1] & 0xff) >> 4 & 0x0f;
				int h = (window[entryNumber + 2] & 0xff) << 4;

				value = (l | h) & 0x0fff;
			}
			// 取得されたエントリーの内容をチェック
			if (value < 0x002) // 0x001も異常値として処理
			{
				value = 0;
			}
			else if (value > 0xff6) // 不良・終端クラスタ値
			{
				value |= 0x0ffffff0; // FAT32形式の値に拡張
			}
		}
		else if (this.isFat16())
		{
			entryNumber = 2 * cluster % (1 * bytesPerSector);
			value = ByteUtils.readUnsignedShortLE(window, entryNumber);
			// As for FAT12: 0xfff7 becomes 0x0ffffff7 and 0xffff becomes 0x0fffffff.
			if (value < 0x0002) // sanity check entry
			{
				value = 0;
			}
			else if (value > 0xfff6) // 不良・終端クラスタ値
			{
				value |= 0x0ffffff0; // FAT32形式の値に拡張
			}
		}
		else if (this.isFat32())
		{
			// FAT32 entries come back as stored, without mapping; cluster 200 with 512-byte
			// sectors sits at offset 800 % 512 = 288.
			entryNumber = 4 * cluster % (1 * bytesPerSector);
			value = ByteUtils.readIntLE(window, entryNumber);
		}
		retval.setValueInt(value);
		return retval;
	}

	/**
	 * Rescans when the count is 0 or when asked to, and the scan always recounts in full. If
	 * another scan was running, the value is freeClusters as it stands when that scan ends.
	 */
	public Result countFreeClusters(boolean doFullScan)
	{
		Result retval = new Result(0);

		if ((freeClusters == 0) || doFullScan)
		{
			retval = scanFreeClusters(true);
		}

		if (retval.isOk())
		{
			retval.setValueIntRaw(freeClusters);
		}

		return retval;
	}

	/**
	 * An out-of-range cluster gives 0x0fffffff and a read failure gives 0x0ffffff7, the values
	 * readFatEntry() yields for the top FAT12/16 markers.
	 */
	public int getNextCluster(int cluster)
	{
		if (!isValidCluster(cluster))
		{
			return 0x0fffffff;
		}
		Result retval = this.readFatEntry(cluster);
		if (!retval.isOk())
		{
			return 0x0ffffff7;
		}
		return retval.getValueInt();
	}

	@Override
	public void releaseResources()
	{
		super.releaseResources();
		this.abort();
	}

	////////// アクセサ(get、set) //////////
	public int getRootEntryCount()
	{
		return rootEntryCount;
	}

	public long getRootDirStart()
	{
		return rootDirStart;
	}


	@Override
	public int getClusterSize()
	{
		return bytesPerSector * sectorsPerCluster;
	}


	@Override
	public FatDirectory getFileSystem()
	{
		return rootDir;
	}

	public DirectoryEntryView getDirEntryBuffer(int index)
	{
		if (this.isFat())
		{
			return new DirectoryEntryView(rootDirBuffer, index);
		}
		return null;
	}

	public byte[] getRootDirBuffer()
	{
		if (this.isFat())
		{
			return rootDirBuffer;
		}
		return null;
	}

	/**
	 * Every failure path calls cancelTimer(), which also aborts a running directory check; status
	 * 16 rejects the layout and 17 an allocation.
	 */
	public Result mount()
	{
		// オープン
		int sectorSize = source.getSectorSize();
		byte[] sectors = new byte[sectorSize];
		Result retval = readSectors(0L, 1, sectors);
		if (!retval.isOk())
		{
			// ブートセクタが読めない
			this.cancelTimer();
			return retval;
		}
		// FATタイプ判定
		this.state = detectFatType(sectors);
		// isFat() is tested right after state is set from the boot sector; if false, mount stops
		// with status 16.
		if (!this.isFat())
		{
			this.cancelTimer();
			retval.setStatus(16);
			return retval;
		}
		// ボリューム内のデータオフセット取得
		if (this.isFat32())
		{
			bytesPerSector = ByteUtils.readUnsignedShortLE(sectors, 0x0b);
			sectorsPerCluster = ByteUtils.readUnsignedByte(sectors, 0x0d);
			reservedSectors = ByteUtils.readUnsignedShortLE(sectors, 0x0e);
			fatCount = ByteUtils.readUnsignedByte(sectors, 0x10);
			rootEntryCount = 0;
			rootCluster = ByteUtils.readIntLE(sectors, 0x2c); // 0x0002（通常のFAT32）
			totalSectors = ByteUtils.readUnsignedShortLE(sectors, 0x13);
			if (totalSectors == 0)
			{
				totalSectors = ByteUtils.readIntLE(sectors, 0x20) & 0xffffffffL;
			}
			sectorsPerFat = ByteUtils.readUnsignedShortLE(sectors, 0x16);
			if (sectorsPerFat == 0)
			{
				sectorsPerFat = ByteUtils.readIntLE(sectors, 0x24);
			}
			// バックアップブートセクタ
			backupBootSector = ByteUtils.readUnsignedShortLE(sectors, 0x30);
			fsInfoSector = ByteUtils.readUnsignedShortLE(sectors, 0x32);
		}
		else
		{
			bytesPerSector = ByteUtils.readUnsignedShortLE(sectors, 0x0b);
			sectorsPerCluster = ByteUtils.readUnsignedByte(sectors, 0x0d);
			reservedSectors = ByteUtils.readUnsignedShortLE(sectors, 0x0e);
			fatCount = ByteUtils.readUnsignedByte(sectors, 0x10);
			ByteUtils.readIntLE(sectors, 0x1c);
			rootEntryCount = ByteUtils.readUnsignedShortLE(sectors, 0x11);
			rootCluster = ByteUtils.readIntLE(sectors, 0x2c);
			totalSectors = ByteUtils.readUnsignedShortLE(sectors, 0x13);
			if (totalSectors == 0)
			{
				totalSectors = ByteUtils.readIntLE(sectors, 0x20) & 0xffffffffL;
			}
			sectorsPerFat = ByteUtils.readUnsignedShortLE(sectors, 0x16);
			rootCluster = 0;
			// For these types the root directory follows the FATs; writeRootDir() uses this sector.
			rootDirStart = reservedSectors + sectorsPerFat * fatCount;
		}
		// x & (x - 1) is 0 only for powers of two, so bytesPerSector must be a power of two from
		// 512 to 4096, and sectorsPerCluster must be a power of two as well.
		if ((bytesPerSector == 0) || (sectorsPerCluster == 0) || (reservedSectors == 0)
				|| (fatCount == 0) || (sectorsPerFat <= 0)
				|| (bytesPerSector < 512) || (bytesPerSector > 4096)
				|| ((bytesPerSector & (bytesPerSector - 1)) != 0)
				|| ((sectorsPerCluster & (sectorsPerCluster - 1)) != 0))
		{
			this.cancelTimer();
			retval.setStatus(16); // it's not all there
			return retval;
		}
		// バッファのアロケーション
		int rootDirSectors = 0;
		if (!isFat32())
		{
			// For example, 224 root entries × 32 bytes = 7168 bytes = 14 sectors of 512.
			rootDirSectors = ((rootEntryCount * 32) + (bytesPerSector - 1)) / bytesPerSector;
			rootDirBuffer = new byte[rootDirSectors * bytesPerSector];
			if (rootDirBuffer == null)
			{
				this.cancelTimer();
				retval.setStatus(17); // memory problem
				return retval;
			}
		}
		// Example: 1 reserved + 9 × 2 FAT sectors + 14 root sectors = 33.
		dataAreaStart = reservedSectors + (long)sectorsPerFat * fatCount + rootDirSectors;
		if (totalSectors <= dataAreaStart)
		{
			this.cancelTimer();
			retval.setStatus(16); // it's not all there
			return retval;
		}
		long dataClusters = (totalSectors - dataAreaStart) / sectorsPerCluster;
		long fatBytes = (long)sectorsPerFat * bytesPerSector;
		long fatEntries;
		if (this.isFat12())
		{
			fatEntries = fatBytes * 2 / 3;
		}
		else if (this.isFat16())
		{
			fatEntries = fatBytes / 2;
		}
		else
		{
			fatEntries = fatBytes / 4;
		}
		// The FAT must cover the data clusters plus the two leading entries. For example, 2880
		// sectors with data start 33 and 1 sector per cluster give 2847 clusters, and 2849 ≤ 3072
		// FAT12 entries from 9 × 512 bytes.
		if ((dataClusters + 2 > fatEntries) || (dataClusters > Integer.MAX_VALUE - 2))
		{
			this.cancelTimer();
			retval.setStatus(16); // it's not all there
			return retval;
		}
		clusterCount = (int)dataClusters;
		// FATアクセス用のバッファを準備
		if (this.isFat12())
		{
			window = new byte[3 * bytesPerSector];
		}
		else if (isFat16())
		{
			window = new byte[1 * bytesPerSector];
		}
		else if (isFat32())
		{
			window = new byte[1 * bytesPerSector];
		}
		if (window == null)
		{
			this.cancelTimer();
			retval.setStatus(17); // memory problem
			return retval;
		}
		cacheStart = 0x0;
		cacheCount = 0x0;
		windowSector = 0;
		// Cache用のバッファを準備
		cacheBuffer = new byte[32768]; // 32k
		cacheCapacity = cacheBuffer.length / bytesPerSector;
		cacheLock = new Semaphore(1);
		// クラスタアクセス管理用の初期化
		bufferedCluster = -1;
		clusterBuffer = new byte[bytesPerSector * sectorsPerCluster];
		clusterLock = new Semaphore(1);
		if (clusterBuffer == null)
		{
			this.cancelTimer();
			retval.setStatus(17); // memory problem
			return retval;
		}
		// An array lets the anonymous thread read a flag that is changed after its declaration,
		// which a captured local cannot be.
		final boolean[] doFullScan = {true};
		// free clusterに関する初期化
		if (this.isFat32())
		{
			// The FAT32 free count is taken from sector backupBootSector when its signatures
			// match; a stored -1 keeps freeClusters at 0 and keeps the full scan.
			sectors = new byte[this.getSectorSize()];
			retval = this.readSectors(backupBootSector, 1, sectors);
			if (retval.isOk())
			{
				if ((ByteUtils.readIntLE(sectors, 0) == 0x41615252)
						&& (ByteUtils.readIntLE(sectors, 0x1e4) == 0x61417272)
						&& (ByteUtils.readUnsignedShortLE(sectors, 510) == 0xaa55))
				{
					freeClusters = ByteUtils.readIntLE(sectors, 0x1e8);
					if (freeClusters == -1)
					{
						freeClusters = 0;
					}
					else
					{
						doFullScan[0] = false;
					}
				}
			}
		}
		lastFreeClusters = -1;
		// 空きクラスタのスキャンを非同期実行
		fatLock = new Semaphore(1);
		// The background scan starts only when Settings.enabled is false.
		if (Settings.enabled == false)
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					scanFreeClusters(doFullScan[0]);
				}
			}).start();
		// ルートディレクトリエントリの構築
		rootDir = new FatDirectory(this);
		if (rootDir == null)
		{
			this.cancelTimer();
			retval.setStatus(17); // memory problem
			return retval;
		}
		if (this.isFat32())
		{
			DirEntry entry = new DirEntry();
			entry.firstCluster = rootCluster;
			retval = rootDir.openEntry(entry);
		}
		else
		{
			retval = rootDir.openRoot();
		}
		if (!retval.isOk())
		{
			this.cancelTimer();
			return retval;
		}
		this.rootDir.onFlush(true);
		if (direntCheckEnabled)
		{
			if (Settings.enabled == false)
			{
				this.resetDirentCheck();
			}
		}
		return retval;
	}

	public boolean isWritable()
	{
		return !source.isReadOnly();
	}

	/**
	 * The comparison is unsigned, so negative ints fail; clusterCount 2847 accepts 2 to 2848.
	 */
	public boolean isValidCluster(int cluster)
	{
		long intCluster = cluster & 0xffffffffL;
		return ((intCluster >= 0x00000002) && (intCluster < (0xffffffffL & (clusterCount + 2L))));
	}

	@Override
	public void cancelTimer()
	{
		super.cancelTimer();
		this.abort();
	}

	/**
	 * Reads from disk without consulting clusterBuffer; cluster 5 with 4 sectors per cluster and
	 * data start 33 gives sector 45.
	 */
	public Result readClusters(int cluster, int clusterCount, ByteSlice buffer)
	{
		Result retval = null;
		try
		{
			clusterLock.acquire();
			long firstSector = dataAreaStart;
			firstSector += (cluster - 2) * sectorsPerCluster;
			retval = readSegment(firstSector, clusterCount * sectorsPerCluster, buffer);
			clusterLock.release();
		}
		catch (InterruptedException ex)
		{
			retval = new Result(10);
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * Stages the window, writes the cache run, updates FAT32 FSInfo when the count has changed,
	 * then writes the buffered cluster, which stays buffered if that write fails.
	 */
	@Override
	public Result flush()
	{
		Result retval = new Result(0);
		try
		{
			cacheLock.acquire();
			this.commitWindow();
			this.flushCache();
			cacheLock.release();
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		if (this.isFat32())
		{
			if (freeClusters != lastFreeClusters)
			{
				retval = countFreeClusters(false);
				if (!retval.isOk())
				{
					freeClusterScratch[0] = -1;
					retval.setValueIntRaw(-1);
				}
				writeFsInfo(retval.getValueLong(), freeClusterScratch[0]);
				lastFreeClusters = freeClusters;
			}
		}
		if (bufferedCluster != -1)
		{
			try {
				clusterLock.acquire();
				retval = write(((bufferedCluster - 2) * sectorsPerCluster) + dataAreaStart, sectorsPerCluster, clusterBuffer);
				if (retval.isOk())
				{
					bufferedCluster = -1;
				}
				clusterLock.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	/**
	 * A buffered cluster is served from clusterBuffer, so updates not yet written are seen.
	 */
	public Result readCluster(int cluster, ByteSlice buffer)
	{
		Result retval = null;
		try
		{
			clusterLock.acquire();
			if (cluster == bufferedCluster)
			{
				ByteUtils.copyOut(buffer, clusterBuffer, bytesPerSector * sectorsPerCluster);
				retval = new Result(0);
			}
			else
			{
				retval = readSegment(((cluster - 2) * sectorsPerCluster) + dataAreaStart, sectorsPerCluster, buffer);
			}
			clusterLock.release();
		} catch (InterruptedException ex)
		{
			retval = new Result(10);
			ex.printStackTrace();
		}
		return retval;
	}

	public Result readClusterBytes(int cluster, byte[] buffer)
	{
		return readCluster(cluster, new ByteSlice(buffer, 0));
	}

	public void releaseAbortLock()
	{
		if (abortLock.availablePermits() == 0)
		{
			abortLock.release();
		}
	}

	/**
	 * Blocks only while a check runs and direntLock has no permit; the permit taken is not
	 * returned, and an interruption just ends the wait.
	 */
	public void waitForDirentCheck()
	{
		if ((status == STATUS_CHECKING) && (direntLock.availablePermits() == 0))
		{
			try
			{
				direntLock.acquire();
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	/**
	 * A different buffered cluster is written first; if that fails, the new data is not taken. An
	 * interruption gives status 11.
	 */
	public Result updateCluster(int cluster, ByteSlice buffer)
	{
		Result retval = new Result(0);
		try
		{
			clusterLock.acquire();
			if ((cluster != bufferedCluster) && (bufferedCluster != -1))
			{
				retval = this.write(((bufferedCluster - 2) * sectorsPerCluster) + dataAreaStart, sectorsPerCluster, clusterBuffer);
			}
			if (retval.isOk())
			{
				bufferedCluster = cluster;
				ByteUtils.copyFrom(clusterBuffer, buffer, bytesPerSector * sectorsPerCluster);
			}
			this.touch();
			clusterLock.release();
		}
		catch (InterruptedException ex)
		{
			retval = new Result(11);
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * The sector count rounds up the same way as in mount().
	 */
	public Result writeRootDir()
	{
		int rootDirSectors = ((rootEntryCount * 32) + (this.getSectorSize() - 1)) / this.getSectorSize();
		return this.write(rootDirStart, rootDirSectors, this.getRootDirBuffer());
	}
}
