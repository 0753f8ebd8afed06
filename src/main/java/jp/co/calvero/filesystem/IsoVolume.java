/*
 * Reads an ISO 9660 volume from a MediaDrive through CachedReader. open parses the volume
 * descriptors, keeping either the primary root directory or a Joliet supplementary one, then
 * builds and loads the root FileTree that getFileSystem returns. Block numbers are 2048-byte
 * logical blocks, which readCached scales to the device's sector size. readSectors with a
 * ByteSlice fetches 2352-byte raw sectors through READ CD commands for DiscStream's raw reads. The
 * bridge, standard and mpegNames flags steer how FileTree names and sizes entries.
 */
package jp.co.calvero.filesystem;

import app.media.fs.MediaFile;
import java.io.UnsupportedEncodingException;

public class IsoVolume extends CachedReader {
	public IsoVolume(MediaDrive drive) {
		super(drive);
	}
	
	public IsoVolume(MediaDrive drive, long sectorOffset, long deviceIndex) {
		super(drive, sectorOffset, deviceIndex);
	}

	/**
	 * Starts at block 16, where the primary descriptor sits, and returns false if that block is
	 * unreadable or not a primary descriptor.
	 */
	private boolean readVolumeDescriptors() {
		byte[] buf = new byte[getSectorSize()];
		
		// まずPVDを読み取る
		if (!readSectors(16, 1, buf).isOk()) return false;
		
		// ISO9660 PVDデータなのか検証
		if (buf[0] != 1 || ByteUtils.compareString(buf, 1, "CD001", 5) != 0) {
			return false;
		}
		
		joliet = false;
		
		// The system identifier at offset 8 marks a bridge disc; standard holds only for a volume
		// that is neither bridge, closed nor removable.
		bridge = (ByteUtils.compareString(buf, 8, "CD-RTOS CD-BRIDGE", 17) == 0);
		standard = (!bridge && !isClosed() && !isRemovable());
		
		try {
			new String(buf, 40, 11, "MS932");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// ボリュームサイズ
		volumeOffset = ByteUtils.readIntLE(buf, 80);
		
		// ルート取得に必要な情報
		rootLocation = ByteUtils.readIntLE(buf, 156 + 2);
		// volumeOffset is the volume space size in blocks; the root directory record starts at
		// offset 156, with its extent at +2 and its length at +10.
		rootLength = ByteUtils.readIntLE(buf, 156 + 10);
		
		// ルートが有効ならいい
		if (rootLocation < 17 || rootLength <= 0) return false;
		
		// 補助ディスクリプタ領域を走査
		for (int i = 17; i < 32; i++) {
			// Scans blocks 17 to 31 for a Joliet supplementary descriptor, skipping unreadable
			// blocks and those without the CD001 identifier, and stopping at the terminator, type
			// 255.
			if (!readSectors(i, 1, buf).isOk()) continue;
			
			if (ByteUtils.compareString(buf, 1, "CD001", 5) != 0) continue;
			
			// 終端ディスクリプタ
			if (buf[0] == -1) break;
			
			if (buf[0] != 2) continue;
			// Type 2 with escape sequence %/@, %/C or %/E marks Joliet. Its root replaces the
			// primary one only if it lies past this descriptor and has a positive length.
			if (buf[88] == 37 && buf[89] == 47) {
				if (buf[90] == 64 || buf[90] == 67 || buf[90] == 69) {
					try {
						new String(buf, 40, 32, "UTF-16BE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// ボリューム
					int newVolume = ByteUtils.readIntLE(buf, 80);

					// ルートエントリ
					int newRootLocation = ByteUtils.readIntLE(buf, 156 + 2);
					int newRootLength = ByteUtils.readIntLE(buf, 156 + 10);

					// 有効なルートがあるか
					if (newRootLocation < i + 1 || newRootLength <= 0) continue;

					joliet = true;
					volumeOffset = newVolume;
					rootLocation = newRootLocation;
					rootLength = newRootLength;
					
					break;
				}
			}
		}
		
		// Succeeds without Joliet as well, keeping the primary root.
		return true;
	}
	
	//
	// Public methods
	//
	public boolean isStandard() { return standard; }
	public Result getVolumeOffset() {
		Result r = new Result(0);
		r.setValueLong(volumeOffset);
		return r;
	}
	
	public Result open() {
		mpegNames = true;
		
		state = 0;
		sectorSize = getSectorSize();
		volumeOffset = 0;
		
		// state becomes 7 only after the descriptors check out; a failure stops the timer and
		// returns code 16.
		if (!readVolumeDescriptors()) {
			cancelTimer();
			return new Result(16);
		}
		
		reset();
		
		// rootDirectoryを開いておく
		state = 7;
		
		rootDirectory = new FileTree(this, null);
		
		// The root entry carries its extent in startCluster and its byte length in extentLength,
		// which readDirectory reads.
		IsoEntry a = new IsoEntry();
		a.startCluster = rootLocation;
		a.extentLength = rootLength;
		
		return rootDirectory.loadEntry(a);
	}
	
	/**
	 * ISO 9660 counts in 2048-byte blocks; on a unit of smaller sectors, such as an image on a
	 * disk unit, each block spans several of them.
	 */
	@Override
	public int getSectorSize() {
		return 2048;
	}

	@Override
	public Result readCached(long startSector, int count, byte[] buf, int offset, boolean cached) {
		// ratio turns logical blocks into device sectors. With 512-byte device sectors it is 4, so
		// a one-block read of block 16 reads device sectors 64 to 67. The device sector size must
		// divide 2048.
		int ratio = 2048 / source.getSectorSize();
		return super.readCached(startSector * ratio, count * ratio, buf, offset, cached);
	}

	public boolean isBridge() { return bridge; };
	public boolean isMpegNames() { return mpegNames; }
	
	public Result readSectors(long startSector, int numSectors,
		ByteSlice slice) {
		
		final int SECTOR_BUFSIZE = 2352;
		final int SECTORS_MAX = 27;
		
		// Each call takes a fresh device accessor; without one the result is code 1.
		MediaFile.DeviceSlot slot = source.createAccessor();
		if (slot == null) {
			return new Result(1);
		}
		
		SectorHeader header = new SectorHeader();
		// Up to 27 raw sectors go in one command, so the transfer buffer holds 27 × 2352 = 63504
		// bytes; 60 sectors are sent as 27, 27 and 6.
		byte[] transferBuffer = new byte[SECTOR_BUFSIZE * SECTORS_MAX];

		Result r = null;
		int head = 0;
		
		while (numSectors > 0) {
			int n = SECTORS_MAX;
			if (numSectors < n) n = numSectors;
			
			int transferLength = n * SECTOR_BUFSIZE;
			
			ScsiCdCommands command = new ScsiCdCommands();
			command.readCd((byte) 0x14, (int) startSector, n, 0xF0);
			command.setDataBuffer(transferBuffer, transferLength);
			command.setLun(slot.index);
			
			if (slot.device.accept(command)) {
				header.parse(command);
			} else {
				// A rejected command is recorded as status 2 with all sense bytes 0xFF.
				header.setValue(0x02ffffff);
			}
			
			r = new Result(header);
			if (!r.isOk()) return r;
			
			// slice needs room for numSectors × 2352 bytes from slice.offset; head tracks the
			// write point.
			ByteUtils.copyBytes(slice.data, slice.offset + head, transferBuffer, 0, transferLength);
			
			startSector += n;
			numSectors -= n;
			head += transferLength;
		}
		
		return r;
	}
	
	public FileSystem getFileSystem() {
		return rootDirectory;
	}
	
	/**
	 * Returns the 2048 stored by open, or 0 before open; FileTree multiplies it by volumeOffset to
	 * size the image entry.
	 */
	public int getClusterSize() {
		return sectorSize;
	}
	
	public void cancelTimer() {
		super.cancelTimer();
	}
	
	public Result flush() {
		return new Result(0);
	}
	
	//
	// Private fields
	//
	private FileTree rootDirectory;
	protected boolean joliet;
	private boolean standard, bridge, mpegNames;
	private int sectorSize;
	private long volumeOffset;
	private int rootLocation, rootLength;
}
