/*
 * Streams the bytes of one IsoEntry from an IsoVolume, keeping a byte position that seek sets and
 * read advances. open binds the stream to a directory tree, that tree's volume and the entry, and
 * raises the entry's depth count, which close lowers again. read serves plain entries from the
 * volume's logical sectors. Entries flagged dirty go to readRawSectors, which reads 2352-byte raw
 * sectors and, for entries also flagged changed, puts a generated 44-byte RIFF header in front. On
 * success both readers return a Result whose value is the number of bytes delivered.
 */
package jp.co.calvero.filesystem;

public class DiscStream implements SeekableStream {
	/**
	 * Splits the request into three parts: a leading partial sector copied through a scratch
	 * sector, a run of whole sectors read straight into buffer, and a trailing partial sector.
	 * With 2048-byte sectors, startCluster 100, position 3000 and length 5000, that is 1096 bytes
	 * of sector 101, all of sector 102 and 1856 bytes of sector 103.
	 */
	public Result read(byte[] buffer, int offset, int length) {
		if (isOpen() && entry.dirty) {
			return readRawSectors(buffer, offset, length);
		}
		
		if (!isOpen()) return new Result(6);	
		// A position at or past the end gives code 12 and copies nothing.
		if (position >= entry.size) return new Result(12);
		
		Result r = new Result(0);
		byte[] sect = null;
		int sectorSize = volume.getSectorSize();
		
		sect = new byte[sectorSize];
		
		// 残量確認
		if (length > entry.size - position) {
			// Clips the request so it never passes entry.size; total keeps the clipped count as
			// the value to return.
			length = (int) (entry.size - position);
		}
		int total = length;
		
		// 読み取り位置に戻す
		long sectorOffset = position / sectorSize + entry.startCluster;
		// sectorOffset is the absolute sector that holds position, counted from startCluster;
		// startOffset is how far into that sector position falls.
		int startOffset = (int)(position % sectorSize);
		
		// 端数分を読み取り
		if (startOffset > 0) {
			r = volume.readSegment(sectorOffset, 1, new ByteSlice(sect, 0));
			if (!r.isOk()) return r;
			
			int minLength = sectorSize - startOffset;
			if (minLength > length) minLength = length;
			
			ByteUtils.copyBytes(buffer, offset, sect, startOffset, minLength);
			
			length -= minLength;
			sectorOffset++;
			offset += minLength;
			position += minLength;
		}
		
		// クラスタ分を読み取り
		startOffset = length;
		// startOffset is reused here to hold the remaining length, so numSectors counts only the
		// whole sectors left.
		int numSectors = startOffset / sectorSize;
		if (numSectors > 0) {
			// Whole sectors land directly in the caller's buffer, so buffer needs room for
			// numSectors full sectors from offset.
			r = volume.readSegment(sectorOffset, numSectors, new ByteSlice(buffer, offset));
			if (!r.isOk()) return r;
			
			int clusterLength = numSectors * sectorSize;
			
			length -= clusterLength;
			sectorOffset += numSectors;
			offset += clusterLength;
			position += clusterLength;
		}
		
		// 端数分を読み取り
		if (length > 0) {
			// The last sector is read whole into sect, and only length bytes are copied out.
			r = volume.readSegment(sectorOffset, 1, new ByteSlice(sect, 0));
			if (!r.isOk()) return r;
			
			ByteUtils.copyBytes(buffer, offset, sect, 0, length);
			
			position += length;
		}
		
		r.setValueIntRaw(total);
		
		return r;
	}
	
	/**
	 * Presents the entry as a run of 2352-byte raw sectors fetched with volume.readSectors. When
	 * entry.changed is set, a 44-byte header comes first: positions below 44 fall in the header,
	 * and the rest map to raw offset position - 44.
	 */
	public Result readRawSectors(byte[] buffer, int offset, int length) {
		if (!isOpen()) return new Result(6);
		if (position >= entry.size) return new Result(12);
		
		Result r = new Result(0);
		byte[] sectorBuffer = new byte[2352];
		
		if (length > entry.size - position) {
			length = (int) (entry.size - position);
		}
		int total = length;
		
		// s is the header length, 44 for changed entries and 0 otherwise.
		int s = (entry.changed) ? 44 : 0;
		
		if (position < s) {
			long dataSize = entry.size - 44;
			
			// RIFFヘッダ作成
			byte[] w = new byte[] {
				(byte)'R', (byte)'I', (byte)'F', (byte)'F',
				(byte) (entry.size >> 0), (byte) (entry.size >> 8),
				(byte) (entry.size >> 16), (byte) (entry.size >> 24),
				
				(byte)'C', (byte)'D', (byte)'X', (byte)'A',
				(byte)'f', (byte)'m', (byte)'t', (byte)' ',
				16, 0, 0, 0, 0, 0, 0, 0,
				
				17, 17, (byte)'X', (byte)'A',
				1, 0, 0, 0, 0, 0, 0, 0,
				
				(byte)'d', (byte)'a', (byte)'t', (byte)'a',
				(byte) (dataSize >> 0), (byte) (dataSize >> 8),
				(byte) (dataSize >> 16), (byte) (dataSize >> 24),
			};
			
			// Copies the header from position onward; a read that ends inside the header returns
			// early with just those bytes.
			int remain = 44 - (int) position;
			if (remain > length) remain = length;
			
			ByteUtils.copyBytes(buffer, offset, w, (int) position, remain);
			
			length -= remain;
			offset += remain;
			position += remain;
			
			if (length == 0) {
				r.setValueIntRaw(remain);
				return r;
			}
		}
		
		// For a changed entry at position 44 + 2352 + 100, i is 100 and dindex is 1, so reading
		// starts 100 bytes into sector startCluster + 1.
		int i = (int) ((position - s) % 2352);
		long dindex = (position - s) / 2352;
		long dcluster = dindex + entry.startCluster;
		
		// 端数分を読み取り
		if (i > 0) {
			r = volume.readSectors(dcluster, 1, new ByteSlice(sectorBuffer, 0));
			if (!r.isOk()) return r;
			
			int minLength = 2352 - i;
			if (minLength > length) minLength = length;
			
			ByteUtils.copyBytes(buffer, offset, sectorBuffer, i, minLength);
			
			length -= minLength;
			dcluster++;
			offset += minLength;
			position += minLength;
		}
		
		// クラスタ分を読み取り
		i = length / 2352;
		if (i > 0) {
			r = volume.readSectors(dcluster, i, new ByteSlice(buffer, offset));
			if (!r.isOk()) return r;
			
			int clusterLength = i * 2352;
			
			length -= clusterLength;
			dcluster += i;
			offset += clusterLength;
			position += clusterLength;
		}
		
		// 端数分を読み取り
		if (length > 0) {
			r = volume.readSectors(dcluster, 1, new ByteSlice(sectorBuffer, 0));
			if (!r.isOk()) return r;
			
			ByteUtils.copyBytes(buffer, offset, sectorBuffer, 0, length);
			
			position += length;
		}
		
		r.setValueIntRaw(total);
		
		return r;
	}
	
	public void seek(long offset) {
		// There is no bounds check; a position at or past length() makes read return code 12.
		position = offset;
	}
	
	public long length() {
		return entry.size;
	}
	
	public long position() {
		return position;
	}
	
	/**
	 * Only an open stream gives back its depth count, so a second close leaves depth unchanged;
	 * entry is dropped in every case.
	 */
	public void close() {
		if (isOpen()) entry.depth--;
		
		opened = false;
		entry = null;
	}
	
	public boolean isOpen() {
		return opened;
	}
	
	public Result open(FileTree tree, IsoEntry entry) {	
		// Closing first releases the depth count of any entry held from an earlier open.
		close();
		
		volumeEntry = tree;
		volume = tree.getVolume();
		this.entry = entry;
		
		position = 0;
		opened = true;		
		entry.depth++;
		
		Result r = new Result(0);
		r.setStream(this);
		
		return r;
	}
	
	//
	// Private fields
	//
	private FileTree volumeEntry;
	private IsoVolume volume;
	
	// File informations
	private IsoEntry entry;
	
	/**
	 * Byte offset within the entry as this stream presents it, counting the header for changed
	 * entries.
	 */
	private long position;
	
	private boolean opened;
}
