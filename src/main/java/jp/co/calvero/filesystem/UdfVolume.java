/*
 * Mounts a UDF volume on a MediaDrive, reading sectors through CachedReader. mount resets the
 * block size, size and label; detectUdf then finds the recognition sequence, the anchor at sector
 * 256, the volume descriptors, the optional metadata partition and the file set, and stores the
 * root's partition, location and length. mount hands these to a new UdfFileSystem. toPhysicalBlock
 * relies on the partition state that detection leaves behind, so it only gives meaningful results
 * after detection succeeds.
 */
package jp.co.calvero.filesystem;

public class UdfVolume extends CachedReader
{
	private UdfFileSystem volume;
	private int blockSize;
	private long size;
	private long partitionStart;
	private int physicalPartitionIndex;
	private int metadataPartitionIndex;
	private Partition[] partitions;
	private int rootPartition;
	private long rootLocation;
	private int rootLength;
	private String volumeLabel;

    public UdfVolume(MediaDrive drive)
    {
    	super( drive );
    }

    public UdfVolume( MediaDrive drive, long start, long size )
    {
    	super( drive, start, size );
    }

	/**
	 * Returns false at the first check that fails. blockSize must already hold the sector size,
	 * because the metadata extents are sized with it; mount sets it before calling.
	 */
	private boolean detectUdf()
	{
		int size = getSectorSize() * 32;

		byte[] buffer = new byte[size];

		// The recognition area starts at byte 32768; with 2048-byte sectors that is sector 16, so
		// sectors 16 to 255 are scanned in reads of at most 32 sectors (16–47, 48–79, and so on).
		int start = (int) (32768 / getSectorSize());
		int available = 256 - start;
		int offset = 0;
		boolean bRet = false;

		while (offset < available && bRet == false)
		{
			int count = available - offset;
			if (count > 32)
			{
				count = 32;
			}

			Result result = readSectors( start + offset, count, buffer );
			if (result.isOk() == false)
			{
				break;
			}

			int ss = 0;
			while (ss < count && bRet == false)
			{
				// A TEA01 identifier ends the search within this batch; NSR02 or NSR03 at byte 1
				// of a sector marks the disc as UDF.
				if (ByteUtils.compareString( buffer, ss * getSectorSize() + 1, "TEA01", 5 ) == 0)
					break;
				if (ByteUtils.compareString( buffer, ss * getSectorSize() + 1, "NSR02", 5 ) == 0 ||
				    ByteUtils.compareString( buffer, ss * getSectorSize() + 1, "NSR03", 5 ) == 0)
				{
					bRet = true;
					break;
				}
				ss++;
			}
			offset += count;
		}
		if (bRet == false)	return false;

		// The anchor must have tag type 2; it gives the location of the volume descriptor sequence
		// and its length in bytes.
		Result result = readSectors( 256, 1, buffer );
		if (result.isOk() == false)
		{
		    return false;
		}

		MlfsEntry entry = new MlfsEntry( buffer );
		if (entry.getType() != 2 )
		{
			return false;
		}
		long vdpLoc = entry.getSequenceLocation();
		int vdpSize = entry.getSequenceLength();

		if (vdpSize == 0)
		{
			return false;
		}

		// The byte length is rounded up to whole sectors, so 32768 bytes with 2048-byte sectors is
		// 16 sectors.
		int totalSectors = (vdpSize + getSectorSize() - 1) / getSectorSize();

		AttributeCursor cursor;
		int batch;
		int sector;
		int record;

		int physIndex = -1;
		long physStart = 0;
		int partitionLength = 0;

		int logicalBlockSize = 0;
		int fileSetPartition = 0;
		long fileSetLocation = 0;
		int fileSetLength = 0;

		int metaIndex = -1;
		int metadataFileLoc = 0;
		boolean hasMetadata = false;

		// Read Volume Descriptor Sequence
		sector = 0;
		while (sector < totalSectors)
		{
			batch = totalSectors - sector;
			if (batch > 32)
			{
				batch = 32;
			}

			result = readSectors( vdpLoc + sector, batch, buffer );
			if (result.isOk() == false)
			{
				break;
			}

			entry = new MlfsEntry( buffer );
			record = 0;
			// Each sector holds one descriptor. Type 8 stops the batch, type 1 supplies the label,
			// type 5 the partition start and length, and type 6 the block size, the file set's
			// place and the partition maps.
			while (record < batch)
			{
				int type = entry.getType();
				if (type == 8)
				{
					break;
				}
				if (type == 1)
				{
					volumeLabel = entry.getLabel();
				}
				else if (type == 5)
				{
					// Only the first type 5 descriptor with flag bit 0 set is used; once
					// partitionLength is non-zero, later ones are ignored.
					if (partitionLength == 0 && (entry.getFlags() & 1) != 0)
					{
						physStart = entry.getPartitionStart();
						partitionLength = entry.getPartitionLength();
					}
				}
				else if (type == 6)
				{
					logicalBlockSize = entry.getLogicalBlockSize();
					fileSetPartition = entry.getFileSetPartition();
					fileSetLocation = entry.getFileSetLocation();
					fileSetLength = entry.getFileSetLength();
					int mapCount = entry.getPartitionMapCount();
					cursor = new AttributeCursor( buffer, entry.getEndOffset() );
					for (int index = 0; index < mapCount; index++)
					{
						// mapStart is the map's own start, four bytes before its data; a map that
						// would run past the buffer ends the walk.
						int mapStart = cursor.getDataOffset() - 4;
						if (mapStart < 0 || mapStart + 2 > buffer.length)
						{
							break;
						}
						if (mapStart + cursor.getLength() > buffer.length)
						{
							break;
						}
						// Type 1 maps are physical. A 64-byte type 2 map whose identifier reads
						// *UDF Metadata Partition gives the metadata partition and its file's
						// location.
						if (cursor.getType() == 1)
						{
							physIndex = index;
						}
						else if (cursor.getType() == 2)
						{
							if (cursor.getLength() == 64 && ByteUtils.compareString( buffer, cursor.getDataOffset() + 1, "*UDF Metadata Partition", 23 ) == 0)
							{
								metaIndex = index;
								metadataFileLoc = cursor.getMetadataFileLocation();
								hasMetadata = true;
							}
						}
						cursor.skip( cursor.getLength() );
					}
				}
				entry.skip( getSectorSize() );
				record++;
			}
			sector += batch;
		}

		// Only volumes whose logical block size equals the sector size are accepted.
		if (logicalBlockSize != getSectorSize())
			return false;
		else if (partitionLength == 0 && fileSetLength == 0)
			return false;

		partitionStart = physStart;
		physicalPartitionIndex = physIndex;
		// The metadata file entry is read at its location in the physical partition. Only a file
		// entry (tag 261 or 266) of file type 250 is used, and each of its extents becomes a
		// Partition that toPhysicalBlock walks in order.
		if (hasMetadata)
		{
			// Read the metadata file entry and take its extents for the metadata partition
			long metadataLocation = metadataFileLoc;
			result = readSectors( partitionStart + metadataLocation, 1, buffer );
			if (result.isOk())
			{
				FileEntryParser descriptor = new FileEntryParser( buffer );
				descriptor.seek( metadataLocation );
				int tagId = descriptor.getType();
				if ((tagId == 266 || tagId == 261) && descriptor.getFileType() == 250)
				{
					metadataPartitionIndex = metaIndex;
					ExtentDescriptor[] extents = descriptor.getExtents();
					partitions = new Partition[extents.length];
					for (int i = 0; i < extents.length; i++)
					{
						partitions[i] = new Partition( extents[i], blockSize );
					}
				}
			}
		}

		int fileSetSectors;
		// The file set location is mapped through toPhysicalBlock, so it may lie in the metadata
		// partition; -1 means it cannot be mapped.
		long fileSetBlock = toPhysicalBlock( fileSetPartition, fileSetLocation );
		if (fileSetBlock == -1)
		{
			return false;
		}
		fileSetSectors = (fileSetLength + logicalBlockSize - 1) / logicalBlockSize;

		int rootIndex = 0;
		long rootLoc = 0;
		int rootLen = 0;

		sector = 0;
		while (sector < fileSetSectors)
		{
			batch = fileSetSectors - sector;
			if (batch > 32)
			{
				batch = 32;
			}

			result = readSectors( fileSetBlock + sector, batch, buffer );
			if (result.isOk() == false)
			{
				break;
			}

			entry = new MlfsEntry( buffer );
			record = 0;
			while (record < batch)
			{
				int type = entry.getType();
				if (type == 8)
				{
					break;
				}

				// Type 256 is the file set descriptor: its title replaces the label when it is at
				// least as long, and it gives the root's partition, location and length. A
				// non-zero root length stops the scan.
				if (type == 256)
				{
					String title = entry.getTitle();
					if (title.length() >= volumeLabel.length())
					{
						volumeLabel = title;
					}
					rootIndex = entry.getRootPartition();
					rootLoc = entry.getRootLocation();
					rootLen = entry.getRootLength();
					break;
				}
				entry.skip( logicalBlockSize );
				record++;
			}
			if (rootLen != 0)
			{
				break;
			}
			sector += batch;
		}

		if (rootLen == 0)
		{
			return false;
		}

		rootPartition = rootIndex;
		rootLocation = rootLoc;
		rootLength = rootLen;
		// size is the source's total sectors less this reader's offset, and getStatInfo reports
		// it.
		this.size = source.getTotalSectors() - this.offset;
		return true;
	}

	/**
	 * Maps a block within a partition to a sector. The physical partition just adds
	 * partitionStart. The metadata partition walks its extents in order: extents of 10 and 20
	 * blocks with location 15 give partitionStart + the second extent's location + 5. An extent
	 * with a byte offset, or a location past the last extent, gives -1. Partition -2 passes the
	 * location through unchanged, and any other partition gives -1.
	 */
	public long toPhysicalBlock(int partitionNumber, long location)
	{
		if (partitionNumber != physicalPartitionIndex)
		{
			if (partitionNumber == metadataPartitionIndex && partitions != null)
			{
				Partition[] partitionArray = partitions;
				int  i;
				for (i = 0; i < partitionArray.length; i += 1)
				{
					Partition p = partitionArray[i];
			        long pLocation = p.location;
			        int length = p.length;

	    			if (p.offset != 0)
	    			{
	    				return -1;
	    			}

					if (location < length)
					{
						return partitionStart + pLocation + location;
					}
					location -= length;
				}
				return -1;
			}
			else
			{
				if (partitionNumber == -2)
					return location;
				return -1;
			}
		}
		return partitionStart + location;
	}

	@Override
	public UdfFileSystem getFileSystem()
	{
		return volume;
	}

	public Result getStatInfo()
	{
		// The value is the size in sectors set by detection, or 0 before detection.
		Result result = new Result( 0 );
		result.setValueLong( size );
		return result;
	}

	public Result mount()
	{
		// On a disc that is not UDF, the timer is cancelled and status 16 is returned; otherwise
		// the result is the status of mounting the file system at the root entry.
		state = 0;

		blockSize = getSectorSize();
		size = 0;
		volumeLabel = "";

		if (detectUdf() == false)
		{
			cancelTimer();
			return new Result( 16 );
		}

		state = 6;
		volume = new UdfFileSystem( this, null );

		FileInfo fileInfo = new FileInfo();
		fileInfo.entryPartition = rootPartition;
		fileInfo.entryLocation = rootLocation;
		fileInfo.entryLength = rootLength;

		Result res = volume.mount( fileInfo );
		return res;
	}

	@Override
	public int getClusterSize()
	{
		return blockSize;
	}

	@Override
	public void cancelTimer()
	{
		super.cancelTimer();
	}

	@Override
	public Result flush()
	{
		// Nothing is ever written, so flush always reports status 0.
		return new Result( 0 );
	}

	/**
	 * True when the root is not to show the whole-disc image entry: the UDF counterpart of
	 * !IsoVolume.isStandard(), as a UDF volume is never a bridge disc.
	 */
	public boolean hasVolumeLabel()
	{
		return isClosed() || isRemovable();
	}
}
