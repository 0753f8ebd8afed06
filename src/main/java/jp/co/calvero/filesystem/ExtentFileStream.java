/*
 * Reads a file's bytes from a volume through a list of block runs, at any position and size. open
 * finds the runs once, reusing runs already cached on the FileEntry or gathering them from one or
 * several records, and stores them back on the entry. openCount tracks how many streams share
 * those runs, and close drops them when the last stream closes. read splits each request into bulk
 * whole-block reads and single-block reads through a one-block cache. readAt maps a block index
 * onto the runs, returns zeros for runs starting at 0, and for compressed entries decodes 16-block
 * units into a second cache.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;

/**
 * {@link DirectoryReader} によって作成されたストリームを表します。
 */
public class ExtentFileStream implements SeekableStream
{
	/**
	 * Offset bit count for each position in a 4096-byte output chunk; decompressLzss uses it to
	 * split every back-reference into an offset field and a length field.
	 */
	private static final byte[] OFFSET_BITS = buildOffsetBits();

	private DirectoryReader directory;
	private BlockDevice volume;
	private FileEntry entry;
	private byte[] buffer;
	private int cachedBlock;
	private Extent[] extents;
	private boolean inlineData;
	private long position;
	private boolean open;
	private byte[] compressedBuffer;
	private byte[] decodeBuffer;
	private int cachedDecodeBlock;

	/**
	 * Positions 0 to 16 get 4, 17 to 32 get 5, 33 to 64 get 6, and so on up to 12 for positions
	 * 2049 to 4095. The count rises only after the position equal to limit is stored, so 16, 32
	 * and the other limits keep the lower value.
	 */
	private static byte[] buildOffsetBits()
	{
		byte[] out = new byte[0x1000];
		int shift = 0;
		int limit = 0x10;
		for(int i = 0; i < 0x1000; ++i)
		{
			out[i] = (byte)(shift + 4);
			if(i == limit)
			{
				limit <<= 1;
				shift = (byte)(shift + 1);
			}
		}
		return out;
	}

	private int failDecode()
	{
		return 0;
	}

	/**
	 * 圧縮データを展開し、展開後のバイト数を返します。失敗した場合は 0 を返します。
	 */
	private int decompressLzss(byte[] src, int srcOffset, int srcLength, byte[] dst, int dstOffset, int dstLimit)
	{
		// Input is a series of chunks, each led by a 2-byte header; decoding ends at a header of 0
		// or when fewer than 2 bytes remain. A return of 0 signals failure. The low 12 bits plus
		// one give the chunk's input size. With bit 0x8000 clear, the bytes are copied as stored;
		// with it set, they are groups made of a flag byte and up to 8 tokens.
		int inputPos = 0;
		int outputPos = 0;

		while(inputPos < srcLength && srcLength - inputPos >= 2)
		{
			int chunkHeader = ByteUtils.readUnsignedShortLE(src, srcOffset + inputPos);
			inputPos += 2;
			if(chunkHeader == 0)
			{
				break;
			}
			int payloadSize = chunkHeader & 0xfff;
			if((chunkHeader & 0x8000) == 0)
			{
				payloadSize += 1;
				if(srcLength - inputPos < payloadSize)
				{
					return failDecode();
				}
				if(dstLimit - outputPos < payloadSize)
				{
					return failDecode();
				}
				ByteUtils.copyBytes(dst, dstOffset + outputPos, src, srcOffset + inputPos, payloadSize);
				inputPos += payloadSize;
				outputPos += payloadSize;
			}
			else
			{
				// chunkStart bounds back-references, so no copy can reach into an earlier chunk's
				// output.
				int segmentEnd = payloadSize + inputPos + 1;
				int chunkStart = outputPos;
				while(inputPos < segmentEnd)
				{
					int tokenCount = 8;
					if(srcLength - inputPos < 1)
					{
						return failDecode();
					}
					byte flags = src[srcOffset + inputPos];
					inputPos += 1;
					while(tokenCount > 0 && inputPos < segmentEnd)
					{
						// Flag bits are taken low bit first: 0 means one literal byte, 1 means a
						// 2-byte back-reference.
						if((flags & 1) == 0)
						{
							if(srcLength - inputPos < 1)
							{
								return failDecode();
							}
							if(dstLimit - outputPos < 1)
							{
								return failDecode();
							}
							dst[dstOffset + outputPos] = src[srcOffset + inputPos];
							inputPos += 1;
							outputPos += 1;
						}
						else
						{
							if(outputPos - chunkStart >= OFFSET_BITS.length)
							{
								return failDecode();
							}
							// Example: at 10 bytes into the chunk OFFSET_BITS gives 4, so
							// lengthBits is 12; a tuple of 0x3005 gives copyPos = outputPos - 4
							// and a match of 5 + 3 = 8 bytes.
							int lengthBits = 16 - OFFSET_BITS[outputPos - chunkStart];
							int lengthMask = (1 << lengthBits) - 1;
							if(srcLength - inputPos < 2)
							{
								return failDecode();
							}
							int tuple = ByteUtils.readUnsignedShortLE(src, srcOffset + inputPos);
							inputPos += 2;
							int copyPos = outputPos - (tuple >> lengthBits) - 1;
							int matchLength = (lengthMask & tuple) + 3;
							if(copyPos < chunkStart)
							{
								return failDecode();
							}
							if(dstLimit - outputPos < matchLength)
							{
								return failDecode();
							}
							// Bytes are copied forward one at a time, so a match longer than its
							// distance repeats bytes it has just written.
							for(int i = 0; i < matchLength; ++i)
							{
								dst[dstOffset + outputPos] = dst[dstOffset + copyPos];
								outputPos += 1;
								copyPos += 1;
							}
						}
						flags = (byte)(flags >> 1);
						tokenCount -= 1;
					}
				}
				// Each compressed chunk stands for 4096 output bytes and short output is
				// zero-padded to that size. Decoding stops when a full 4096 bytes would not fit
				// after this chunk.
				if(outputPos + 0x1000 > dstLimit)
				{
					break;
				}
				int blockEnd = chunkStart + 0x1000;
				if(outputPos < blockEnd)
				{
					int padding = blockEnd - outputPos;
					ByteUtils.fillZero(dst, dstOffset + outputPos, padding);
					outputPos += padding;
				}
			}
		}

		return outputPos;
	}

	/**
	 * 指定したブロックを読み込みます。圧縮されたファイルでは 16 ブロック単位で展開したデータから取り出します。
	 */
	private Result readAt(int blockIndex, ByteSlice target)
	{
		// Compressed files are handled in 16-block units counted from block 0. startExtent and
		// remaining locate the wanted block, startIndex and inner locate the unit's first block,
		// and endExtent and endOffset locate its sixteenth block. A block beyond all runs gives
		// Result(10).
		if(entry.compressed)
		{
			int startExtent = -1;
			int remaining = -1;
			int startIndex = -1;
			int inner = -1;
			int endExtent = -1;
			int endOffset = -1;
			int running = 0;

			for(int i = 0; i < extents.length; ++i)
			{
				running += extents[i].length;
				if(blockIndex < running)
				{
					startExtent = i;
					remaining = blockIndex - (running - extents[i].length);
					break;
				}
			}

			if(startExtent != -1)
			{
				int clusterStart = (blockIndex / 16) * 16;
				inner = clusterStart;
				for(int i = 0; i < extents.length; ++i)
				{
					if(inner < extents[i].length)
					{
						startIndex = i;
						break;
					}
					inner -= extents[i].length;
				}

				int tail = inner + 15;
				for(int i = startIndex; i < extents.length; ++i)
				{
					if(tail < extents[i].length)
					{
						endExtent = i;
						endOffset = tail;
						break;
					}
					tail -= extents[i].length;
				}
			}

			if(remaining == -1 || startExtent == -1 || inner == -1 || startIndex == -1)
			{
				return new Result(10);
			}

			if(extents[startIndex].start == 0L)
			{
				ByteUtils.clearRange(target, volume.getBlockSize());
				return new Result(0);
			}

			// A unit whose sixteenth block lies in a run with a real start, or beyond the runs, is
			// read as stored. Only a unit that ends in a zero-start run is decompressed.
			if(endExtent == -1 || endOffset == -1 || extents[endExtent].start != 0L)
			{
				return volume.readBlock(extents[startExtent].start + remaining, target);
			}

			int clusterSize = volume.getBlockSize();
			// Example: runs {start 100, length 4} and {start 0, length 12} with blockIndex 2.
			// Blocks 100 to 103 are read into compressedBuffer, the zero run just brings remaining
			// to 0, and the block is copied from offset 2 × blockSize of decodeBuffer. The decoded
			// unit is reused while reads stay in unit blockIndex / 16.
			if(cachedDecodeBlock != blockIndex / 16)
			{
				remaining = 16;
				int copied = 0;
				int cursor = startIndex;
				while(cursor < extents.length && remaining > 0)
				{
					long startBlock = extents[cursor].start;
					int runLength = extents[cursor].length;
					if(startBlock != 0L)
					{
						long sourceBlock = startBlock + inner;
						runLength -= inner;
						for(int j = 0; j < runLength; ++j)
						{
							Result readResult = volume.readBlock(sourceBlock++, new ByteSlice(compressedBuffer, copied));
							if(!readResult.isOk())
							{
								return readResult;
							}
							copied += clusterSize;
						}
						inner = 0;
					}
					remaining -= runLength;
					cursor += 1;
				}

				ByteUtils.fillZero(decodeBuffer, 0, 0x10000);
				if(decompressLzss(compressedBuffer, 0, copied, decodeBuffer, 0, clusterSize * 16) == 0)
				{
					return new Result(10);
				}
				cachedDecodeBlock = blockIndex / 16;
			}

			int rawOffset = (blockIndex % 16) * clusterSize;
			ByteUtils.copyInto(target, decodeBuffer, rawOffset, clusterSize);
			return new Result(0);
		}

		// Example: runs {50, 3} and {0, 5} with blockIndex 4. The first run is passed with offset
		// 1 left over, and the second starts at 0, so the block is returned as zeros.
		long startLba = 0L;
		boolean sparse = false;
		int offset = blockIndex;
		for(int i = 0; i < extents.length; ++i)
		{
			if(offset >= extents[i].length)
			{
				startLba = extents[i].length + extents[i].start;
				offset -= extents[i].length;
				continue;
			}

			if(extents[i].start == 0L)
			{
				startLba += offset;
				sparse = true;
			}
			else
			{
				startLba = extents[i].start + offset;
			}
			break;
		}

		if(sparse)
		{
			ByteUtils.clearRange(target, volume.getBlockSize());
			return new Result(0);
		}
		return volume.readBlock(startLba, target);
	}

	/**
	 * ストリームを読み込みのために開きます。
	 *
	 * @param directoryReader このファイルが含まれるディレクトリを保持する {@link DirectoryReader} オブジェクト
	 * @param oneEntry        このストリームが読み出されるファイルまたはディレクトリのエントリ
	 */
	public Result open(DirectoryReader directoryReader, FileEntry oneEntry)
	{
		// Closing first releases any entry this stream already held, so one stream object can be
		// reopened on another entry.
		close();
		directory	= directoryReader;
		volume		= directory.getVolume();
		entry		= oneEntry;
		buffer		= new byte[volume.getBlockSize()];

		if(buffer == null)
		{
			close();
			return new Result(17);
		}

		// The loop runs once and only provides break exits. Runs come from the entry's cache, from
		// its own data attribute, or from every record its attribute list names, in list order.
		while (true)
		{
			if(entry.blocks != null && entry.blocks.length > 0)
			{
				extents = entry.blocks;
				break;
			}

			MftRecord fileRecord		= new MftRecord( volume, entry.recordNumber);
			FileRecord attributeList	= fileRecord.findAttribute(0x20);

			if(attributeList == null)
			{
				FileRecord dataAttr = fileRecord.findAttribute(0x80);
				extents = (dataAttr != null) ? dataAttr.getExtents() : new Extent[0];
				// A data attribute without runs keeps its bytes inside the record; they are copied
				// into the block buffer and read serves them from there.
				if(extents.length == 0 && dataAttr != null)
				{
					ByteSlice view = dataAttr.asView();
					ByteUtils.copyBytes(buffer, 0, view.data, view.offset + dataAttr.getValueOffset(), dataAttr.getValueLength());
					inlineData = true;
				}
				break;
			}

			IndexEntry[] listEntries = attributeList.readAttributeList( volume);
			ArrayList<Extent> extentList = new ArrayList<Extent>();
			for(int i = 0; i < listEntries.length; ++i)
			{
				if(listEntries[i].getAttributeType() != 0x80)
				{
					continue;
				}

				long recordNumber	= new Address( listEntries[i].getFileReference()).getValue();
				MftRecord tempRecord	= new MftRecord( volume, recordNumber);
				FileRecord tempDataAttr	= tempRecord.findAttribute(0x80);
				if(tempDataAttr != null)
				{
					Extent[] extents = tempDataAttr.getExtents();
					for(Extent extent : extents)
					{
						extentList.add(extent);
					}
				}
			}

			extents = extentList.toArray( new Extent[ extentList.size()]);
			break;
		}

		boolean allBlocksValid = true;

		// Every run's first and last block must pass isValidBlock, and the runs must cover
		// entry.size, or the open fails with Result(8). Example: 3 blocks of 4096 cover 12288
		// bytes, so a size of 12289 is refused.
		if(!entry.compressed && extents != null && extents.length > 0)
		{
			long validSize = 0L;
			Extent[] extentCheck = extents;
			for(int i = 0; i < extentCheck.length; ++i)
			{
				Extent extent = extentCheck[i];
				if(!volume.isValidBlock(extent.start) || !volume.isValidBlock((extent.start + extent.length) - 1L))
				{
					allBlocksValid = false;
					break;
				}
				validSize += (long) extent.length * volume.getBlockSize();
			}

			if(validSize < entry.size)
			{
				allBlocksValid = false;
			}
		}

		if(!allBlocksValid)
		{
			close();
			return new Result(8);
		}

		if(entry.compressed)
		{
			compressedBuffer = new byte[65536];
			decodeBuffer = new byte[65536];

			if(compressedBuffer == null || decodeBuffer == null)
			{
				close();
				return new Result(17);
			}

			cachedDecodeBlock = -1;
		}

		cachedBlock = -1;
		position = 0L;
		open = true;
		// The runs are stored on the entry only when none are there, so every stream open on it
		// shares the same array.
		entry.openCount += 1;

		if(entry.blocks == null)
		{
			entry.blocks = extents;
		}

		Result result = new Result(0);
		result.setStream(this);
		return result;
	}


	/**
	 * ファイルサイズが取得されます (バイト単位)。
	 *
	 * @return ファイルサイズ。開かれていない場合は -1
	 */
	@Override
	public long length()
	{
		return isOpen() ? entry.size : -1;
	}

	/**
	 * ファイル・ポインタが指定した位置に変更されます。
	 *
	 * @param position 移動先の位置
	 */
	@Override
	public void seek(long position)
	{
		this.position = position;
	}


	/**
	 * ファイル・ポインタの位置を取得します。
	 *
	 * @return ファイルポインタの位置
	 */
	@Override
	public long position()
	{
		return position;
	}


	/**
	 * ストリームを閉じ、以降の入出力アクセスを無効化します。
	 */
	public void close()
	{
		// Only an open stream decrements the count, so calling close twice never lowers openCount
		// twice.
		if( isOpen())
		{
			entry.openCount--;
			if( entry.openCount == 0) entry.blocks = null;
		}
		open = false;
		buffer = null;
		extents = null;
		entry = null;
	}


	/**
	 * ストリームが開かれているかどうかを返します。
	 *
	 * @return 開かれている場合は true
	 */
	public boolean isOpen()
	{
		return open;
	}


	/**
	 * 現在のファイル・ポインタの位置からバイト配列へ読み込み、読み込んだバイト数を結果に設定します。
	 *
	 * @param buffer 読み込み先の配列
	 * @param offset 読み込み先の開始位置
	 * @param length 読み込むバイト数
	 * @return 読み込みの結果
	 */
	@Override
	public Result read(byte[] buffer, int offset, int length)
	{
		// Returns Result(6) when closed and Result(12) at or past the end. Otherwise the result
		// value is the number of bytes read, after length is cut to what remains: size 10000,
		// position 9000 and length 4096 read 1000 bytes. On a failed block read the value is 0 and
		// position does not move.
		if(!isOpen())
		{
			return new Result(6);
		}

		if(position >= entry.size)
		{
			return new Result(12);
		}

		Result result		= new Result( 0);
		int 			blockSize	= volume.getBlockSize();
		ByteSlice				sliceMap	= new ByteSlice( buffer, offset);
		int			blockIndex	= (int)( position / blockSize);
		int			blockOffset	= (int)( position % blockSize);
		int			pointer		= 0;
		int 			count		= 0;

		if(( position + length) > entry.size)
		{
			length = (int)( entry.size - position);
		}

		while( length > 0)
		{
			if( extents.length == 0)
			{
				if( !inlineData)
				{
					result = new Result(10);
					result.setValueIntRaw(0);
					return result;
				}
				result = new Result(0);
				pointer = (blockOffset + length < blockSize) ? length : (blockSize - blockOffset);
				ByteUtils.copyInto(sliceMap, this.buffer, blockOffset, pointer);
			} else {
				// Example of this fast path: with blockSize 4096, 7 blocks left in the run and
				// length 20000, 28672 exceeds 20000, so 4 blocks are read directly and the last
				// 3616 bytes go through the cache. Each step is capped at 1 MiB.
				if( blockOffset == 0 && length >= blockSize && !entry.compressed)
				{
					pointer = 0;
					int block = blockIndex;
					long address = 0;
					int savedBlocks = 0;

					for( int index = 0; !entry.compressed && index < extents.length; index++)
					{
						if( block >= extents[index].length)
						{
							address = extents[index].length + extents[index].start;
							block -= extents[index].length;
							continue;
						}

						if( extents[ index].start == 0)
						{
							// a sparse block: readAt gives its zeros
							savedBlocks	= 1;
							pointer		= blockSize;
							break;
						} else {
							address = extents[ index].start + block;

							int pieceCount = (int)( ((blockSize * (long)(extents[ index].length - block)) > length)
									? ( length / blockSize)
									:  (long)(extents[ index].length - block));

							if( ( blockSize * (long)pieceCount) > 0x100000) pieceCount = (int)( 0x100000 / (long)blockSize);

							savedBlocks	= pieceCount;
							pointer		= pieceCount * blockSize;
							// blockIndex is moved to the last block read, so the increment at the
							// end of the loop lands on the next unread block.
							blockIndex	+= pieceCount - 1;
							break;
						}
					}

					if( savedBlocks == 0)
					{
						result = new Result(10);
					} else if( savedBlocks == 1) {
						result = readAt( blockIndex, sliceMap);
					} else {
						result = volume.readBlocks( address, savedBlocks, sliceMap);
					}

					if( !result.isOk())
					{
						result.setValueIntRaw( 0);
						return result;
					}
				} else {
					// Partial or unaligned pieces go through this.buffer, and cachedBlock avoids
					// rereading a block when consecutive reads stay inside it.
					if( cachedBlock != blockIndex)
					{
						result = readAt( blockIndex, new ByteSlice( this.buffer, 0));
						if( !result.isOk())
						{
							result.setValueIntRaw( 0);
							return result;
						} else {
							cachedBlock = blockIndex;
						}
					}

					pointer = (( blockOffset + length) < blockSize)
							? length
							: ( blockSize - blockOffset);

					ByteUtils.copyInto( sliceMap, this.buffer, blockOffset, pointer);
				}

			}

			sliceMap.advance(pointer);
			length	-= pointer;
			count	+= pointer;

			blockIndex++;
			blockOffset = 0;
		}

		position += count;
		result.setValueLong( count);

		return result;
	}
}
