/*
 * Finds the file systems on a MediaDrive and keeps a mounted reader for each in volumes. mount()
 * calls probeFormat(), which first waits for the medium through awaitReady(), then tries UDF and
 * ISO 9660 on read-only devices using the last session start from READ TOC, then reads sector 0.
 * From sector 0 it probes the whole device, walks MBR primary and chained extended tables, or
 * checks a GUID partition table with CRC32. Each region is tried as FAT, exFAT, NTFS, UDF and ISO
 * 9660 in that order, and the first probe that mounts and reports a file system wins. Bits in
 * baseFlags | extraFlags skip single probes, and legacyMode picks the NTFS reader.
 */
package jp.co.calvero.filesystem;

import app.media.fs.MediaFile.DeviceSlot;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class FsDetector {
	public static boolean trace = false;

	/** ***********************************************************************
	 * CONSTRUCTOR
	 */
	public FsDetector(MediaDrive device) {
		// volumes stays null until probeFormat() finds at least one file system.
		this.device = device;

		// Assume no volumes are detected
		volumes = null;
	}

	/** ***********************************************************************
	 * PROBE FORMAT
	 */
	private Result probeFormat() {
		// Returns a non-OK result from awaitReady() or a sector read as is, Result(16) or a result
		// with status 16 when nothing usable is found, and otherwise a mount result with status 0
		// after storing the found readers in volumes.
		int flags = baseFlags | extraFlags;
		byte[] blockBuffer;
		List argVolumeList = new ArrayList();
		boolean hasProtectiveEntry;
		int sessionOffset;
		boolean akin;
		Result rMount;
		Result rStatus;
		// Cleared first so a failed probe leaves null, which mount() treats as nothing found.
		volumes = null;
		rStatus = awaitReady();
		if (! rStatus.isOk()) return rStatus;
		// Runs unless both NOUDF and NOCDFS are set, i.e. when at least one of the two probes
		// below is allowed.
		if ((this.device.isReadOnly()) &&
				((flags & FSDETECTOR_NOCB) != FSDETECTOR_NOCB))
		{
			// A null slot skips straight to the sector 0 probes.
			DeviceSlot deviceSlot = this.device.createAccessor();
			if (deviceSlot != null)
			{
				// READ TOC, format 1: start address of the last session
				final int SIZE_TABLE_OF_CONTENTS = 12;
				byte[] buffTOC = new byte[SIZE_TABLE_OF_CONTENTS];
				CommandBlock readToc;
				readToc = new ScsiCdCommands();
				readToc.setCdb10(
						0x43, 0, 1, 0, 0, 0, 0,
						0, SIZE_TABLE_OF_CONTENTS, 0);
				readToc.setDataBuffer(buffTOC, SIZE_TABLE_OF_CONTENTS);
				readToc.setLun(deviceSlot.index);

				// The session start is used only when the device accepts the block, reports status
				// 0 and returns all 12 bytes; otherwise ISO 9660 is probed from offset 0.
				if (deviceSlot.device.accept(readToc)
						&& readToc.status == 0
						&& readToc.transferredLength == SIZE_TABLE_OF_CONTENTS)
				{
					sessionOffset = ByteUtils.readIntBE(buffTOC, 8);
				}
				else
				{
					sessionOffset = 0;
				}

				// Check for a UDF volume
				if ((flags & FSDETECTOR_NOUDF) != FSDETECTOR_NOUDF)
				{
					// UDF is probed from the device start whatever the session offset, and a hit
					// returns at once with that single volume, so no sector 0 probing follows.
					UdfVolume udfVolume
							= new UdfVolume(this.device, 0L, 1L);
					rMount = udfVolume.mount();
					if (rMount.isOk() && udfVolume.hasFileSystem())
					{
						((List) argVolumeList).add(udfVolume);
						volumes = (CachedReader[]) ((List) argVolumeList).toArray(
								new CachedReader[((List) argVolumeList).size()]);
						rMount.setStatus(0);
						return rMount;
					}
				}

				// Check for a ISO9660 volume
				if ((flags & FSDETECTOR_NOCDFS) != FSDETECTOR_NOCDFS)
				{
					IsoVolume isoVolume =
							new IsoVolume(this.device, sessionOffset, 1L);
					if (sessionOffset > 0)
					{
						isoVolume.close();
					}
					rMount = isoVolume.open();
					// A hit here also returns at once; if both fail, detection goes on with sector
					// 0 like any other device.
					if (rMount.isOk() && isoVolume.hasFileSystem())
					{
						((List) argVolumeList).add(isoVolume);
						volumes = (CachedReader[]) ((List) argVolumeList).toArray(
								new CachedReader[((List) argVolumeList).size()]);
						rMount.setStatus(0);
						return rMount;
					}
				}
			}
		}
		blockBuffer = new byte[this.device.getSectorSize()];
		rMount = readSectors(0L, 1, blockBuffer);
		if (! rMount.isOk()) return rMount;
		// The boot signature is read as a little-endian short at bytes 510 and 511.
		if (ByteUtils.readUnsignedShortLE(blockBuffer, 510) != 0xAA55)
		{
			// No partition table: probe the whole device
			if ((flags & FSDETECTOR_NOFAT) != FSDETECTOR_NOFAT)
			{
				// FAT12/16/32
				FatVolume fatVolume
						= new FatVolume(this.device);
				// akin records whether the current region already has a reader; each later probe
				// runs only while it is false, so a region yields at most one reader.
				rMount = fatVolume.mount();
				if (rMount.isOk()
						&& fatVolume.hasFileSystem())
				{
					akin = true;
				}
				else
				{
					akin = false;
				}
				if (akin)
				{
					((List) argVolumeList).add(fatVolume);
				}
			}
			else
			{
				akin = false;
			}
			if (! akin)
			{
				if ((flags & FSDETECTOR_NOEXFAT) != FSDETECTOR_NOEXFAT)
				{
					// exFAT
					ExFatReader exFatReader
							= new ExFatReader(
							this.device);
					rMount
							= exFatReader.open();

					akin = rMount.isOk()
							&& exFatReader.hasFileSystem();

					if (akin)
					{
						((List) argVolumeList).add(exFatReader);
					}
				}
			}
			if (! akin)
			{
				if ((flags & FSDETECTOR_NONTFS) != FSDETECTOR_NONTFS)
				{
					CachedReader reader;
					// legacyMode picks NtfsVolume or BlockDevice for this slot. Either one is
					// accepted through isNtfs() rather than isValid().
					if (legacyMode) {
						NtfsVolume ntfsVolume = new NtfsVolume(this.device);
						reader = ntfsVolume;
						rMount = ntfsVolume.open();
						if (rMount.isOk() && reader.isNtfs()) {
							akin = true;
						} else {
							akin = false;
						}
						if (akin) {
							((List) argVolumeList).add(reader);
						}
					} else {
						BlockDevice blockDevice = new BlockDevice(this.device);
						reader = blockDevice;
						rMount = blockDevice.mount();
						if (rMount.isOk() && reader.isNtfs()) {
							akin = true;
						} else {
							akin = false;
						}
						if (akin) {
							((List) argVolumeList).add(reader);
						}
					}
				}
			}
			if (! akin)
			{
				if ((flags & FSDETECTOR_NOUDF) != FSDETECTOR_NOUDF)
				{
					// UDF
					UdfVolume udfVolume = new UdfVolume(this.device);
					rMount = udfVolume.mount();

					if (rMount.isOk() && udfVolume.hasFileSystem())
					{
						akin = true;
					}
					else
					{
						akin = false;
					}
					if (akin)
					{
						((List) argVolumeList).add(udfVolume);
					}
				}
			}
			if (! akin)
			{
				if ((flags & FSDETECTOR_NOCDFS) != FSDETECTOR_NOCDFS)
				{
					// ISO
					IsoVolume isoVolume = new IsoVolume(this.device);
					rMount = isoVolume.open();
					if (rMount.isOk() && isoVolume.hasFileSystem())
					{
						akin = true;
					}
					else
					{
						akin = false;
					}
					if (akin)
					{
						((List) argVolumeList).add(isoVolume);
					}
				}
			}
			// Result(16) when every allowed whole-device probe failed.
			if (((List) argVolumeList).size() == 0)
			{
				return new Result(16);
			}
			volumes = (CachedReader[]) ((List) argVolumeList).toArray(new CachedReader[((List) argVolumeList).size()]);
			// On this path rMount is the result of the one probe that succeeded, since later
			// probes were skipped; its status is forced to 0.
			rMount.setStatus(0);

			return rMount;
		}
		// Look for a protective MBR entry (type 0xEE) of a GUID partition table
		hasProtectiveEntry = false;
		// The four 16-byte table entries start at byte 446, so entry i has its type byte at 450 +
		// 16 * i.
		for (int i = 0; i < 4; i++)
		{
			if (ByteUtils.readUnsignedByte(blockBuffer, 450 + (i * 16))
					 == 0xEE)
			{
				hasProtectiveEntry = true;
				break;
			}
		}
		if (! hasProtectiveEntry)
		{
			// BP: first sector of the outermost extended partition
			long bp = 0L;
			// BB: sector holding the partition table being parsed
			long bb = 0L;
			boolean nextTable;
			do
			{
				// Each pass parses the table now in blockBuffer; a pass that reads a valid chained
				// table sets nextTable and runs again on it.
				nextTable = false;
				for (int i = 0; i < 4; i++)
				{
					int entryOffset = i * 16;
					// Start LBA at entry byte 8 and sector count at entry byte 12, both unsigned
					// 32-bit little-endian.
					long partitionOffset =
							ByteUtils.readUnsignedIntLE(blockBuffer, entryOffset + 454);
					long size = ByteUtils.readUnsignedIntLE(blockBuffer, entryOffset + 458);
					if (partitionOffset == 0L)
					{
						// No LBA given: derive the offset from the CHS fields
						int endHead = ByteUtils.readUnsignedByte(blockBuffer, entryOffset + 451) & 0xff;
						int endSector = ByteUtils.readUnsignedByte(blockBuffer, entryOffset + 452) & 0x3f;
						int startCylinderLow = ByteUtils.readUnsignedByte(blockBuffer, entryOffset + 449) & 0xff;
						// Product of end head, end sector and a 10-bit cylinder built from the top
						// two bits of entry byte 2 and all of byte 3: head 254, sector 63, byte 2
						// 0x41 and byte 3 0x05 give cylinder 0x105 = 261 and offset 254 * 63 * 261
						// = 4176522.
						partitionOffset = endHead * endSector
								* (((ByteUtils.readUnsignedByte(blockBuffer, entryOffset + 448) & 0xc0) << 2)
								| startCylinderLow);
					}
					byte type = (byte) ByteUtils.readUnsignedByte(blockBuffer, entryOffset + 450);

					if ((type != 0x05) && (type != 0x0F))
					{
						// NORMAL VOLUME ENTRY
						if (partitionOffset > 0L)
						{
							// Offsets are relative to the sector holding the table: bb is 0 for
							// sector 0 and the chained table's sector afterwards. Entries still at
							// offset 0 after the CHS step, and starts past the device end, are
							// skipped.
							long offset = partitionOffset + bb;
							if (offset < this.device.getTotalSectors())
							{
								if ((flags & FSDETECTOR_NOFAT) != FSDETECTOR_NOFAT)
								{
									// FAT12/16/32
									FatVolume fatVolume = new FatVolume(this.device, offset, size);
									rMount = fatVolume.mount();
									if (rMount.isOk()
											&& fatVolume.hasFileSystem())
									{
										akin = true;
									}
									else
									{
										akin = false;
									}
									if (akin)
									{
										((List) argVolumeList).add(fatVolume);
									}
								}
								else
								{
									akin = false;
								}
								if (! akin)
								{
									if ((flags & FSDETECTOR_NOEXFAT) != FSDETECTOR_NOEXFAT)
									{
										// exFAT
										ExFatReader exFatReader
												= new ExFatReader(
												this.device, offset, size);
										rMount = exFatReader.open();

										if (rMount.isOk()
												&& exFatReader.hasFileSystem())
										{
											akin = true;
										}
										else
										{
											akin = false;
										}
										if (akin)
										{
											((List) argVolumeList).add(exFatReader);
										}
									}
								}
								if (! akin)
								{
									if ((flags & FSDETECTOR_NONTFS) != FSDETECTOR_NONTFS)
									{
										CachedReader reader;
										if (legacyMode) {
											NtfsVolume ntfsVolume = new NtfsVolume(this.device, offset, size);
											reader = ntfsVolume;
											rMount = ntfsVolume.open();
											if (rMount.isOk() && reader.isNtfs()) {
												akin = true;
											} else {
												akin = false;
											}
											if (akin) {
												((List) argVolumeList).add(reader);
											}
										} else {
											BlockDevice blockDevice = new BlockDevice(this.device, offset, size);
											reader = blockDevice;
											rMount = blockDevice.mount();
											if (rMount.isOk() && reader.isNtfs()) {
												akin = true;
											} else {
												akin = false;
											}
											if (akin) {
												((List) argVolumeList).add(reader);
											}
										}
									}
								}
								if (! akin)
								{
									if ((flags & FSDETECTOR_NOUDF) != FSDETECTOR_NOUDF)
									{
										UdfVolume udfVolume = new UdfVolume(this.device, offset, size);
										rMount = udfVolume.mount();
										if (rMount.isOk() && udfVolume.hasFileSystem())
										{
											akin = true;
										}
										else
										{
											akin = false;
										}
										if (akin)
										{
											((List) argVolumeList).add(udfVolume);
										}
									}
								}
								if (! akin)
								{
									if ((flags & FSDETECTOR_NOCDFS) != FSDETECTOR_NOCDFS)
									{
										IsoVolume isoVolume = new IsoVolume(this.device, offset, size);
										rMount = isoVolume.open();
										if (rMount.isOk() && isoVolume.hasFileSystem())
										{
											akin = true;
										}
										else
										{
											akin = false;
										}
										if (akin)
										{
											((List) argVolumeList).add(isoVolume);
										}
									}
								}
							}
						}
						continue;
					}

					// Extended partition: follow the chained partition table
					if (partitionOffset <= 0L)
					{
						continue;
					}
					// Link offsets count from the outermost extended partition bp, which is 0
					// while parsing sector 0, so the first link is absolute and also sets bp.
					long tableSector = bp + partitionOffset;
					if (tableSector >= this.device.getTotalSectors())
					{
						continue;
					}
					// The read overwrites blockBuffer, so the current table is lost; that is why
					// the loop breaks right after.
					rMount = readSectors(tableSector, 1, blockBuffer);
					if (rMount.isOk() && (ByteUtils.readUnsignedShortLE(blockBuffer, 510) == 0xAA55))
					{
						bb = tableSector;
						if (bp == 0L)
						{
							bp = partitionOffset;
						}
						nextTable = true;
					}
					// Only the first link of a table is followed, and entries after it in the same
					// table are not visited; if the read fails or lacks the signature, nextTable
					// stays false and the walk ends.
					break;
				}
			}
			while (nextTable);
			// When the tables yielded nothing, the device is probed as a whole, in the same order
			// as without a signature.
			if (((List) argVolumeList).size() == 0)
			{
				if ((flags & FSDETECTOR_NOFAT) != FSDETECTOR_NOFAT)
				{
					// FAT12/16/32
					FatVolume fatVolume = new FatVolume(this.device);
					rMount = fatVolume.mount();
					if (rMount.isOk() && fatVolume.hasFileSystem())
					{
						akin = true;
					}
					else
					{
						akin = false;
					}
					if (akin)
					{
						((List) argVolumeList).add(fatVolume);
					}
				}
				else
				{
					akin = false;
				}
				if (! akin)
				{
					if ((flags & FSDETECTOR_NOEXFAT) != FSDETECTOR_NOEXFAT)
					{
						// exFAT
						ExFatReader exFatReader = new ExFatReader(
								this.device);
						rMount = exFatReader.open();
						if (rMount.isOk() && exFatReader.hasFileSystem())
						{
							akin = true;
						}
						else
						{
							akin = false;
						}
						if (akin)
						{
							((List) argVolumeList).add(exFatReader);
						}
					}
				}
				if (! akin)
				{
					if ((flags & FSDETECTOR_NONTFS) != FSDETECTOR_NONTFS)
					{
						CachedReader reader;
						if (legacyMode) {
							NtfsVolume ntfsVolume = new NtfsVolume(this.device);
							reader = ntfsVolume;
							rMount = ntfsVolume.open();
							if (rMount.isOk() && reader.isNtfs()) {
								akin = true;
							} else {
								akin = false;
							}
							if (akin) {
								((List) argVolumeList).add(reader);
							}
						} else {
							BlockDevice blockDevice = new BlockDevice(this.device);
							reader = blockDevice;
							rMount = blockDevice.mount();
							if (rMount.isOk() && reader.isNtfs()) {
								akin = true;
							} else {
								akin = false;
							}
							if (akin) {
								((List) argVolumeList).add(reader);
							}
						}
					}
				}
				if (! akin)
				{
					if ((flags & FSDETECTOR_NOUDF) != FSDETECTOR_NOUDF)
					{
						// UDF
						UdfVolume udfVolume = new UdfVolume(this.device);
						rMount = udfVolume.mount();
						if (rMount.isOk() && udfVolume.hasFileSystem())
						{
							akin = true;
						}
						else
						{
							akin = false;
						}
						if (akin)
						{
							((List) argVolumeList).add(udfVolume);
						}
					}
				}
				if (! akin)
				{
					if ((flags & FSDETECTOR_NOCDFS) != FSDETECTOR_NOCDFS)
					{
						// ISO
						IsoVolume isoVolume = new IsoVolume(this.device);
						rMount = isoVolume.open();
						if (rMount.isOk() && isoVolume.hasFileSystem())
						{
							akin = true;
						}
						else
						{
							akin = false;
						}
						if (akin)
						{
							((List) argVolumeList).add(isoVolume);
						}
					}
				}
			}
			if (((List) argVolumeList).size() == 0)
			{
				return new Result(16);
			}
			volumes = (CachedReader[]) ((List) argVolumeList).toArray(new CachedReader[((List) argVolumeList).size()]);
			rMount.setStatus(0);

			return rMount;
		}
		// GUID partition table
		CRC32 crc32_guid_partition;
		// A GUID partition table is used only when its header at LBA 1 and its entry array both
		// pass their CRC32 checks.
		crc32_guid_partition = new CRC32();
		byte[] guid_part_table_blockBuffer = new byte[this.device.getSectorSize()];
		Result rRead = readSectors(1L, 1, guid_part_table_blockBuffer);
		if (! rRead.isOk())
		{
			return rRead;
		}
		// From here each early return carries status 16, the same status returned when no volume
		// is found.
		rRead.setStatus(16);
		// "EFI PART"
		if (ByteUtils.readLongLE(guid_part_table_blockBuffer, 0) != 6075990659671082565L)
		{
			return rRead;
		}
		crc32_guid_partition.reset();
		int crc32_CheckSum = ByteUtils.readIntLE(guid_part_table_blockBuffer, 16);
		int guid_part_table_HeaderSize = ByteUtils.readIntLE(guid_part_table_blockBuffer, 12);
		// The header must cover the fields read below and fit in its sector
		if ((guid_part_table_HeaderSize < 92)
				|| (guid_part_table_HeaderSize > guid_part_table_blockBuffer.length))
		{
			return rRead;
		}
		// The header checksum is computed with its own field zeroed
		ByteUtils.writeIntLE(guid_part_table_blockBuffer, 16, 0);
		crc32_guid_partition.update(guid_part_table_blockBuffer, 0, guid_part_table_HeaderSize);
		if ((crc32_CheckSum & 0xFFFFFFFFL) != crc32_guid_partition.getValue())
		{
			return rRead;
		}
		// The header must name LBA 1, where it was read, as its own location.
		if (ByteUtils.readLongLE(guid_part_table_blockBuffer, 24) != 1L)
		{
			return rRead;
		}
		// Entry count at byte 80 and entry size at byte 84; a negative count, or any entries with
		// a size under 48 (negatives included), is rejected below.
		int guid_part_table_Number_of_Partition_Entries =
				ByteUtils.readIntLE(guid_part_table_blockBuffer, 80);
		int guid_part_table_SizeOfPartitionEntry =
				ByteUtils.readIntLE(guid_part_table_blockBuffer, 84);
		// Each entry must hold the type GUID and the first and last LBA
		if ((guid_part_table_Number_of_Partition_Entries < 0)
				|| ((guid_part_table_Number_of_Partition_Entries > 0)
						&& (guid_part_table_SizeOfPartitionEntry < 48)))
		{
			return rRead;
		}
		long sectorSize = this.device.getSectorSize();
		long tableBytes = (long) guid_part_table_Number_of_Partition_Entries
				* (long) guid_part_table_SizeOfPartitionEntry;
		// Rounded up to whole sectors: 128 entries of 128 bytes with 512-byte sectors give 16384
		// bytes and 32 sectors; zero entries give zero sectors.
		long tableBlocks = (sectorSize + tableBytes - 1L) / sectorSize;
		long tableLba = ByteUtils.readLongLE(guid_part_table_blockBuffer, 72);
		// The buffer size must fit an int and the whole table must lie between tableLba and the
		// device end; comparing against total minus tableLba keeps the sum from overflowing.
		if ((tableBlocks * sectorSize > Integer.MAX_VALUE)
				|| (tableLba < 0L)
				|| (tableBlocks > this.device.getTotalSectors() - tableLba))
		{
			return rRead;
		}
		int partitionTableSize = (int) tableBytes;
		int partitionTableBlocksSize = (int) tableBlocks;
		byte[] partitionEntries = new byte[this.device.getSectorSize() * partitionTableBlocksSize];
		rMount = readSectors(ByteUtils.readLongLE(guid_part_table_blockBuffer, 72), partitionTableBlocksSize, partitionEntries);
		if (! rMount.isOk())
		{
			return rMount;
		}
		rMount.setStatus(16);
		crc32_guid_partition.reset();
		// The CRC covers only count * size bytes, not the padding up to the sector boundary.
		crc32_guid_partition.update(partitionEntries, 0, partitionTableSize);
		if ((ByteUtils.readIntLE(guid_part_table_blockBuffer, 88) & 0xFFFFFFFFL) != crc32_guid_partition.getValue())
		{
			return rMount;
		}
		for (int i = 0; i < guid_part_table_Number_of_Partition_Entries; i++)
		{
			// Entries are stepped by the header's entry size, which may be larger than the 48
			// bytes read here.
			int entryOffset = i * guid_part_table_SizeOfPartitionEntry;
			// Only entries whose type field matches basicDataTypeGuid are probed.
			if (ByteUtils.compareArrays(
					partitionEntries, entryOffset + 0,
					basicDataTypeGuid, 16) == 0)
			{
				long offset = ByteUtils.readLongLE(partitionEntries, entryOffset + 32);
				// First and last LBA are inclusive: 2048 to 206847 gives 204800 sectors.
				long size = ByteUtils.readLongLE(partitionEntries, entryOffset + 40)
						- offset + 1L;
				// Each matching entry that starts inside the device gets the same FAT, exFAT,
				// NTFS, UDF, ISO 9660 probe chain, with at most one reader per entry.
				if ((offset > 0L) && (offset < this.device.getTotalSectors()))
				{
					if ((flags & FSDETECTOR_NOFAT) != FSDETECTOR_NOFAT)
					{
						FatVolume fatVolume = new FatVolume(this.device, offset, size);
						rMount = fatVolume.mount();
						if (rMount.isOk() && fatVolume.hasFileSystem())
						{
							akin = true;
						}
						else
						{
							akin = false;
						}
						if (akin)
						{
							((List) argVolumeList).add(fatVolume);
						}
					}
					else akin = false;
					if (! akin)
					{
						if ((flags & FSDETECTOR_NOEXFAT) != FSDETECTOR_NOEXFAT)
						{
							ExFatReader exFatReader = new ExFatReader(this.device, offset, size);
							rMount = exFatReader.open();
							if (rMount.isOk() && exFatReader.hasFileSystem())
							{
								akin = true;
							}
							else
							{
								akin = false;
							}
							if (akin)
							{
								((List) argVolumeList).add(exFatReader);
							}
						}
					}
					if (! akin)
					{
						if ((flags & FSDETECTOR_NONTFS) != FSDETECTOR_NONTFS)
						{
							CachedReader reader;
							if (legacyMode) {
								NtfsVolume ntfsVolume = new NtfsVolume(this.device, offset, size);
								reader = ntfsVolume;
								rMount = ntfsVolume.open();
								if (rMount.isOk() && reader.isNtfs()) {
									akin = true;
								} else {
									akin = false;
								}
								if (akin) {
									((List) argVolumeList).add(reader);
								}
							} else {
								BlockDevice blockDevice = new BlockDevice(this.device, offset, size);
								reader = blockDevice;
								rMount = blockDevice.mount();
								if (rMount.isOk() && reader.isNtfs()) {
									akin = true;
								} else {
									akin = false;
								}
								if (akin) {
									((List) argVolumeList).add(reader);
								}
							}
						}
					}
					if (! akin)
					{
						if ((flags & FSDETECTOR_NOUDF) != FSDETECTOR_NOUDF)
						{
							UdfVolume udfVolume = new UdfVolume(this.device, offset, size);
							rMount = udfVolume.mount();
							if (rMount.isOk() && udfVolume.hasFileSystem())
							{
								akin = true;
							}
							else
							{
								akin = false;
							}
							if (akin)
							{
								((List) argVolumeList).add(udfVolume);
							}
						}
					}
					if (! akin)
					{
						if ((flags & FSDETECTOR_NOCDFS) != FSDETECTOR_NOCDFS)
						{
							IsoVolume isoVolume = new IsoVolume(this.device, offset, size);
							rMount = isoVolume.open();
							if (rMount.isOk() && isoVolume.hasFileSystem())
							{
								akin = true;
							}
							else
							{
								akin = false;
							}
							if (akin)
							{
								((List) argVolumeList).add(isoVolume);
							}
						}
					}
				}
			}
		}
		// Result(16) when no entry produced a reader, even if the table itself was valid.
		if (((List) argVolumeList).size() == 0)
		{
			return new Result(16);
		}
		volumes = (CachedReader[]) ((List) argVolumeList).toArray(new CachedReader[((List) argVolumeList).size()]);
		rMount.setStatus(0);
		return rMount;
	}

	/** ***********************************************************************
	 * AWAIT_READY
	 */
	public Result awaitReady() {
		// Waits for the medium, then queries and initializes it. A non-OK status or query result
		// is returned as is. Otherwise the result is that of readCapacity(), or of readCapacity16()
		// when the size check below matches.
		SectorHeader wResult;
		int retry;
		// Up to 60 rounds about one second apart; a status of 0 ends the wait early.
		retry = 60;
		while (retry > 0) {
			wResult = this.device.getMediaStatus();
			if (wResult.toInt() == 0)
				break;
			// Ask again without counting a retry
			if (wResult.getSenseKey() == 6)
				continue;
			// Keep waiting only while the device reports it is becoming ready
			if (wResult.getSenseKey() != 2 || wResult.getAsc() == 0x3a || wResult.getAsc() != 4)
				break;
			// Only sense key 2 with ASC 4 gets here; any other non-zero status stops waiting and
			// is left to the checks below.
			retry--;
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// An interrupted sleep is only printed, and the loop goes on.
				e.printStackTrace();
			}
		}

		// The wait returns nothing itself; a non-OK status after it is returned here.
		Result rInfo = new Result(this.device.getMediaStatus());
		if (! rInfo.isOk())
			return rInfo;

		Result rType = new Result(this.device.getMediaStatus());
		if (! rType.isOk())
			return rType;

		Result rQuery = new Result(this.device.queryMedia());
		if (! rQuery.isOk())
			return rQuery;

		Result rInit = new Result(this.device.readCapacity());

		// A reported size of exactly 2^32 sectors needs a second query
		if (this.device.getTotalSectors() == 4294967296L) {
			// In that case the result of readCapacity16() replaces rInit.
			return new Result(this.device.readCapacity16());
		}
		return rInit;
	}

	/** ***********************************************************************
	 * MOUNT
	 */
	public Result mount() {
		// When probing finds nothing on a device with media change support, an EmptyFileSystem
		// stands in and the call reports status 0; otherwise the probe's failure is returned and
		// volumes stays null.
		EmptyFileSystem emptyFileSystem;

		Result rProbe = probeFormat();

		if (volumes != null) {
			// With media change support only the first found volume is kept.
			if (this.device.isMediaChangeSupported()) {
				if (volumes.length > 1) {
					volumes = new CachedReader[]{volumes[0]};
				}
			}
			// Each kept volume gets onEvent(this) before mount() returns.
			for (CachedReader volume : volumes) {
				volume.onEvent(this);
			}
		} else if (this.device.isMediaChangeSupported()) {
			emptyFileSystem = new EmptyFileSystem(this.device);
			emptyFileSystem.onEvent(this);
			volumes = new CachedReader[]{emptyFileSystem};
			rProbe.setStatus(0);
			return rProbe;
		}
		rProbe.getStatus();
		return rProbe;
	}

	/** ***********************************************************************
	 * GET_VOLUMES
	 */
	public CachedReader[] getVolumes() {
		return volumes;
	}

	/** ***********************************************************************
	 * READ_SECTORS
	 */
	public Result readSectors(long firstSector, int sectorCount, byte[] buffer) {
		return readSectorsAt(firstSector, sectorCount, buffer, 0);
	}

	/** ***********************************************************************
	 * READ_SECTORS
	 */
	public Result readSectorsAt(long firstSector, int sectorCount, byte[] buffer, int offset) {
		// The device status is wrapped in a Result, so callers check isOk() instead of catching
		// errors.
		return new Result(this.device.readSectors(firstSector, sectorCount, buffer, offset));
	}

	// Flag bits that skip a file system probe
	private static final int FSDETECTOR_NOFAT = 0x01;
	private static final int FSDETECTOR_NOEXFAT = 0x02;
	private static final int FSDETECTOR_NONTFS = 0x04;
	private static final int FSDETECTOR_NOUDF = 0x08;
	private static final int FSDETECTOR_NOCDFS = 0x10;
	/**
	 * UDF and ISO 9660 together; the read-only route runs unless both bits are set.
	 */
	private static final int FSDETECTOR_NOCB = FSDETECTOR_NOUDF | FSDETECTOR_NOCDFS;

	/**
	 * Static, so it applies to every detector: true probes NTFS through NtfsVolume.open(), false
	 * through BlockDevice.mount().
	 */
	public static boolean legacyMode;
	private static int baseFlags;
	/**
	 * Compared with the first 16 bytes of each GUID partition entry; only equal entries are
	 * probed.
	 */
	final byte[] basicDataTypeGuid = new byte[]{(byte)0xa2, (byte)0xa0,
			(byte)0xd0, (byte)0xeb, (byte)0xe5, (byte)0xb9,
			(byte)0x33, (byte)0x44, (byte)0x87, (byte)0xc0,
			(byte)0x68, (byte)0xb6, (byte)0xb7, (byte)0x26,
			(byte)0x99, (byte)0xc7};
	protected MediaDrive device;
	/**
	 * Readers found by the last probe in probe order; null when none were found, or a single
	 * EmptyFileSystem after mount() on a device with media change support.
	 */
	protected CachedReader[] volumes;
	/**
	 * ORed with baseFlags at each probe to skip file system types.
	 */
	public static int extraFlags;
}
