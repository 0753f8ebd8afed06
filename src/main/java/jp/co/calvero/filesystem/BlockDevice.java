/*
 * mount must run first. It fills the geometry fields from the boot sector, replaces a one-extent
 * placeholder run list with record 0's real one, and reads the root directory. After that,
 * readRecord and readBlocks turn MFT record numbers and cluster numbers into sector reads through
 * readSegment. A volume that is not NTFS makes mount cancel the timer and return status 16.
 */
package jp.co.calvero.filesystem;

/**
 * The NTFS volume read in Java: the boot sector's geometry, the $MFT's run list for reading file
 * records, and cluster reads. Its root directory is read at mount.
 */
public class BlockDevice extends CachedReader {
	private int clusterSize;
	private int sectorsPerCluster;
	private int recordSize;
	private int indexSize;
	private long totalClusters;
	private Extent[] mftExtents;
	private DirectoryReader root;

	public BlockDevice(MediaDrive source) {
		super(source);
	}

	public BlockDevice(MediaDrive source, long offset, long length) {
		super(source, offset, length);
	}

	/**
	 * Reads the boot sector and record 0 ($MFT) for its run list, sets the NTFS type code and reads
	 * the root directory (record 5).
	 */
	public Result mount() {
		byte[] boot = new byte[getSectorSize()];
		Result r = readSectors(0, 1, boot);
		if (!r.isOk()) {
			cancelTimer();
			return r;
		}
		int perCluster = ByteUtils.readUnsignedByte(boot, 0x0D);
		// Values above 0x80 are negative exponents: 0xF4 is 244, and 1 << (256 - 244) gives 4096
		// sectors.
		perCluster = perCluster <= 0x80 ? perCluster : 1 << (256 - perCluster);
		// Bytes per sector × sectors per cluster, for example 512 × 8 = 4096.
		clusterSize = ByteUtils.readUnsignedShortLE(boot, 0x0B) * perCluster;
		sectorsPerCluster = clusterSize / getSectorSize();
		// Needs the "NTFS    " OEM id, the 0xAA55 signature and a cluster no smaller than a drive
		// sector; a zero sectorsPerCluster would break every later division.
		if (ByteUtils.compareString(boot, 3, "NTFS    ", 8) != 0
				|| ByteUtils.readUnsignedShortLE(boot, 0x1FE) != 0xAA55 || sectorsPerCluster == 0) {
			cancelTimer();
			r.setStatus(16);
			return r;
		}
		// The boot sector gives total sectors; dividing by sectors per cluster gives clusters for
		// isValidBlock.
		totalClusters = ByteUtils.readLongLE(boot, 0x28) / perCluster;
		recordSize = toBytes(boot[0x40]);
		indexSize = toBytes(boot[0x44]);
		long mftCluster = ByteUtils.readLongLE(boot, 0x30);

		// Record 0 lies at the start of the $MFT; its $DATA run list places every other record.
		mftExtents = new Extent[] {new Extent(mftCluster, (recordSize + clusterSize - 1) / clusterSize)};
		byte[] record = new byte[recordSize];
		r = readRecord(0, record);
		// Without an attribute of type 0x80 ($DATA), no other record can be placed, so mount fails
		// with 16.
		FileRecord data = r.isOk() ? new MftRecord(this, record, 0).findAttribute(0x80) : null;
		if (data == null) {
			cancelTimer();
			r.setStatus(16);
			return r;
		}
		mftExtents = data.getExtents();
		// Set only after the run list is in place; 5 is the type code for NTFS.
		state = 5;

		FileEntry rootEntry = new FileEntry();
		rootEntry.recordNumber = 5;
		root = new DirectoryReader(this, null);
		return root.readDirectory(rootEntry);
	}

	/** A boot-sector size field: clusters when positive, else 2 to the power of its negation. */
	private int toBytes(byte value) {
		// A signed byte: 1 gives one cluster, while 0xF6 (-10) gives 1 << 10 = 1024 bytes.
		return value > 0 ? value * clusterSize : 1 << -value;
	}

	/** The cluster size in bytes. */
	public int getBlockSize() {
		return clusterSize;
	}

	/** The size of an index (INDX) record in bytes. */
	public int getIndexRecordSize() {
		return indexSize;
	}

	public int getRecordSize() {
		return recordSize;
	}

	/** Reads MFT record number into buffer (getRecordSize() bytes) through the $MFT's run list. */
	public Result readRecord(long number, byte[] buffer) {
		// Status 10 stays the result if the loop never runs because recordSize is 0.
		Result r = new Result(10);
		int done = 0;
		while (done < recordSize) {
			// Record 3 with 1024-byte records and 4096-byte clusters: position 3072, vcn 0, within
			// 3072, so the read is 1024 bytes from sector lcn × 8 + 6.
			long position = number * recordSize + done;
			long vcn = position / clusterSize;
			int within = (int) (position % clusterSize);
			long lcn = -1;
			// Walks the extents in file order and takes off each extent's length until the vcn
			// falls inside one.
			for (Extent extent : mftExtents) {
				if (vcn < extent.length) {
					lcn = extent.start + vcn;
					break;
				}
				vcn -= extent.length;
			}
			// A vcn past every extent means the record lies beyond the $MFT.
			if (lcn < 0) {
				return new Result(10);
			}
			// Stops at the cluster end, so a record that spans clusters, such as 1024 bytes over
			// 512-byte clusters, is read in two passes that may land in different extents.
			int count = Math.min(recordSize - done, clusterSize - within);
			r = readSegment(lcn * sectorsPerCluster + within / getSectorSize(), count / getSectorSize(),
					new ByteSlice(buffer, done));
			if (!r.isOk()) {
				return r;
			}
			done += count;
		}
		return r;
	}

	public Result readBlock(long lcn, ByteSlice buffer) {
		return readBlocks(lcn, 1, buffer);
	}

	public Result readBlocks(long lcn, int count, ByteSlice buffer) {
		return readSegment(lcn * sectorsPerCluster, count * sectorsPerCluster, buffer);
	}

	public boolean isValidBlock(long lcn) {
		// Checks that the cluster lies inside the volume by the boot sector's count; negative
		// numbers are rejected.
		return lcn >= 0 && lcn < totalClusters;
	}

	@Override
	public Result flush() {
		return new Result(0);
	}

	@Override
	public DirectoryReader getFileSystem() {
		return root;
	}

	@Override
	public int getClusterSize() {
		return clusterSize;
	}
}
