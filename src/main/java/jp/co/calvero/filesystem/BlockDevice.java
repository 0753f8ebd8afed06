package jp.co.calvero.filesystem;

/**
 * SKELETON: the NTFS volume.
 */
public class BlockDevice extends CachedReader {
	public BlockDevice(MediaDrive source) {
		super(source);
	}

	public BlockDevice(MediaDrive source, long offset, long length) {
		super(source, offset, length);
	}

	public Result mount() {
		cancelTimer();
		return new Result(16);
	}

	public int getBlockSize() {
		throw new UnsupportedOperationException();
	}

	public int getBlockCount() {
		throw new UnsupportedOperationException();
	}

	public int getRecordSize() {
		throw new UnsupportedOperationException();
	}

	public Result readRecord(long number, byte[] buffer) {
		throw new UnsupportedOperationException();
	}

	public Result readBlock(long lcn, ByteSlice buffer) {
		throw new UnsupportedOperationException();
	}

	public Result readBlocks(long lcn, int count, ByteSlice buffer) {
		throw new UnsupportedOperationException();
	}

	public boolean isValidBlock(long lcn) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Result fetchBlock() {
		return new Result(0);
	}

	@Override
	public DirectoryReader getFileSystem() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getVolumeIndex() {
		throw new UnsupportedOperationException();
	}
}
