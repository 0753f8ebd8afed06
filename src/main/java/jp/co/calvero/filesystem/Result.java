/*
 * Holds the outcome of a filesystem call: a status where 0 means success, plus an optional numeric
 * value, an optional stream or file system object, and an optional sector header. Setting a header
 * replaces the status with one derived from the header's two code bytes. Every stream and file
 * system setter stores into the same field, so the last call wins and the getters cast it back.
 */
package jp.co.calvero.filesystem;

public class Result {
	private int status;
	private Object data;
	private SectorHeader payload;
	private long value;

	public Result() {
		status = 0;
		payload = null;
		value = 0;
		data = null;
	}

	public Result(int status) {
		this();
		this.status = status;
	}

	public Result(SectorHeader payload) {
		this();
		setHeader(payload);
	}

	// maps the header's two code bytes to a status
	private int computeStatus () {
		int result;
		// The asc byte forms the high half; asc 0x3a with ascq 0 gives 0x3a00, which maps to 2.
		int senseCode = (payload.getAsc() & 0xFF) << 8 | (payload.getAscq() & 0xFF) << 0;

		switch (senseCode) {
			case 0:
				result = 0;
				break;
			case 0x0c02:
				result = 11;
				break;
			case 0x1100:
				result = 10;
				break;
			case 0x2800:
				result = 2;
				break;
			case 0x3a00:
				result = 2;
				break;
			case 0x8001:
				result = 17;
				break;
			default:
				// Any pair not listed maps to 18.
				result = 18;
				break;
		}

		return result;
	}

	public FileSystem getFileSystem() {
		// Throws ClassCastException if a stream was stored instead.
		return (FileSystem) data;
	}

	public SeekableStream getStream() {
		return (SeekableStream) data;
	}

	public int getValueInt() {
		return getValueLong();
	}

	public int getValueLong() {
		// Only the low 32 bits of the stored value are returned.
		return (int) value;
	}

	public int getStatus() {
		return status;
	}

	public boolean isOk() {
		return status == 0;
	}

	public void setValueInt(int result) {
		setValueIntRaw(result);
	}

	public void setFileSystem(ExFatVolume volume) {
		data = volume;
	}

	public void setStream(FatFileStream fileStream) {
		data = fileStream;
	}

	public void setFileSystem(FatDirectory directory) {
		data = directory;
	}

	public void setStream(ChainFileReader chainFileReader) {
		data = chainFileReader;
	}

	public void setFileSystem(FileTree fileTree) {
		data = fileTree;
	}

	public void setStream(DiscStream stream) {
		data = stream;
	}

	public void setFileSystem(NtfsVolume.NtfsDirectory ntfsDirectory) {
		data = ntfsDirectory;
	}

	public void setStream(NtfsVolume.NtfsFileStream ntfsFileStream) {
		data = ntfsFileStream;
	}

	public void setFileSystem(DirectoryReader names) {
		data = names;
	}

	public void setStream(ExtentFileStream as) {
		data = as;
	}

	public void setValueIntRaw(int result) {
		value = result;
	}

	public void setValueLong(long result) {
		value = result;
	}

	public void setHeader(SectorHeader result) {
		payload = result;
		status = computeStatus();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFileSystem(UdfFileSystem result) {
		data = result;
	}

	public void setStream(ExtentStream stream) {
		data = stream;
	}
}
