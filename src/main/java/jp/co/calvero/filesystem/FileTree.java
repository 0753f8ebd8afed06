/*
 * Represents one directory of an ISO 9660 volume as a linked list of IsoEntry records, built by
 * parsing the directory's extent. loadEntry clears the list and calls readDirectory, which reads
 * the extent, checks each directory record and appends the entries that pass. openNode and
 * openPath open subdirectories as child trees whose parent is this tree, caching the last child by
 * name. openStream hands out a DiscStream for a file entry in this list. The root tree may add an
 * entry spanning the whole volume, and some files under root-level MPEGAV, SEGMENT or PICTURES
 * directories are flagged for raw-sector reading with adjusted sizes.
 */
package jp.co.calvero.filesystem;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

public class FileTree implements FileSystem {
	public FileTree(IsoVolume volume, FileTree parent) {
		this.volume = volume;
		this.parent = parent;
	}
	
	/**
	 * Appends to a doubly linked list threaded through next and previous; getRoot and nextSibling
	 * walk it via next.
	 */
	private void appendEntry(IsoEntry d) {
		d.previous = null;
		d.next = null;
		
		if (lastEntry == null) {
			firstEntry = lastEntry = d;
		} else {
			lastEntry.next = d;
			d.previous = lastEntry;
			lastEntry = d;
		}
	}
	
	private Result readDirectory() {
		String encoding = (volume.joliet) ? "UTF-16BE" : "MS932";
		int sectorSize = volume.getSectorSize();
		// A negative extent or sector size leaves the list empty but still reports success.
		if (entry.extentLength < 0 || sectorSize <= 0) return new Result(0);
		// Rounds the extent up to whole sectors, so 2049 bytes with 2048-byte sectors gives 2
		// sectors.
		long numSectorsLong = ((long) entry.extentLength + sectorSize - 1) / sectorSize;
		// The buffer must fit in one int-indexed array; a larger extent also loads as an empty
		// directory.
		if (numSectorsLong * sectorSize > Integer.MAX_VALUE) return new Result(0);
		int numSectors = (int) numSectorsLong;
		byte[] buf = new byte[numSectors * sectorSize];
		
		Result read = volume.readSectors(entry.startCluster, numSectors, buf);
		if (!read.isOk()) return read;
		
		// メタファイルを存在しているように見せかける
		if (parent == null) {
			if (volume.isStandard()) {
				// On the root of a standard volume, this file starts at sector 0 and is sized
				// volumeOffset × cluster size, so it covers the whole image: 1000 blocks of 2048
				// bytes give 2,048,000 bytes.
				IsoEntry d = new IsoEntry();
				
				d.name = new String("BD_DVD_MEDIA_IMAGE.iso");
				d.directory = false;
				d.startCluster = 0L;
				d.extentLength = 0;
				
				Result r = volume.getVolumeOffset();
				// If the volume offset cannot be fetched, size is left unset.
				if (r.isOk()) d.size = (long) r.getValueLong() * volume.getClusterSize();
				
				appendEntry(d);
			}
		}
		
		int pos = 0;
		while (pos < entry.extentLength) {
			// A zero length byte is padding, because records never straddle a 2048-byte sector;
			// scanning resumes at the next boundary, e.g. 2100 → 4096 and 2048 → 4096.
			if (buf[pos] == 0) {				// Dir record length
				pos = (pos / 2048 + 1) * 2048;
				continue;
			}
			
			int recordLength = buf[pos] & 0xFF;
			
			// エントリ解析
			do {
				// Rejects a record that is shorter than the 34-byte fixed part, runs past the
				// buffer, has a name longer than the record, carries extended attributes, sets
				// flags beyond bits 0 and 1, or is interleaved. Single-byte names 0 and 1 are the
				// . and .. records and are skipped.
				if (recordLength < 34 || pos + recordLength > buf.length) break;
				if (33 + (buf[pos + 32] & 0xFF) > recordLength) break;
				if (buf[pos + 1] != 0) break;
				if ((buf[pos + 25] & 0xfc) != 0) break;	// File flags
				if (buf[pos + 26] != 0) break;
				if (buf[pos + 27] != 0) break;
				if (buf[pos + 32] == 1) {		// File name length (== 1)
					if (buf[pos + 33] == 0 || buf[pos + 33] == 1) break;
				}
				
				IsoEntry d = new IsoEntry();
				
				int hiddenFlag = buf[pos + 25] & 1;
				d.directory = (buf[pos + 25] & (1 << 1)) != 0;
				// Extent location and data length come from the little-endian halves of the
				// both-endian fields at offsets 2 and 10.
				d.startCluster = ByteUtils.readIntLE(buf, pos + 2);
				d.extentLength = ByteUtils.readIntLE(buf, pos + 10);
				
				// For files the recorded length becomes size; directories keep it in extentLength as
				// the extent length that readDirectory needs when they are opened.
				if (!d.isDirectory()) {
					d.size = d.extentLength;
					d.extentLength = 0;
				}

				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// The recording date holds years since 1900, a 1-based month, then day, hour,
				// minute and second. Byte 24 is the offset from GMT in 15-minute units, so an
				// offset of 36 takes 9 hours off the hour.
				int year = buf[pos + 18] + 1900;
				int month = buf[pos + 19] - 1;
				int day = buf[pos + 20];
				int hour = buf[pos + 21];
				int min = buf[pos + 22];
				int sec = buf[pos + 23];
				hour -= buf[pos + 24] / 4;
				cal.set(year, month, day, hour, min, sec);
				cal.setTimeInMillis(cal.getTimeInMillis() + (buf[pos + 24] / 4));
				cal.setTimeZone(TimeZone.getDefault());
				
				DosDateTime k = new DosDateTime();
				k.setFromMillis(cal.getTimeInMillis());

				d.name = "";			
				try {
					// Names decode as UTF-16BE on Joliet volumes and MS932 otherwise, and the ';'
					// version suffix is cut off, so "README.TXT;1" becomes "README.TXT".
					d.name = new String(buf, pos + 33, (buf[pos + 32] & 0xFF), encoding);
					int v = d.name.lastIndexOf(59);
					if (v != -1) d.name = d.name.substring(0, v);				
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Only files in subdirectories get special handling; root files and all
				// directories pass through unchanged.
				if (parent != null) do {
					if (d.isDirectory()) break;
					if (d.name == null) break;
					if (entry.name == null) break;
					
					// A segment directory is MPEGAV or SEGMENT directly under the root; on bridge
					// volumes every file in it becomes dirty and changed.
					boolean isSegment =
						(entry.name.equals("MPEGAV") || entry.name.equals("SEGMENT")) &&
						parent.isRoot();
					
					if (isSegment) {
						if (volume.isBridge()) {
							d.dirty = true;
							d.changed = true;
						}
					} else if (entry.name.equals("PICTURES") && parent.isRoot()) {
						// On closed volumes, only the three listed jacket files in root-level
						// PICTURES are flagged.
						if (volume.isClosed()) {
							if (d.name.equals("JACKET01.00N") || d.name.equals("JACKET01.00S")
									|| d.name.equals("JACKET01.00T")) {
								d.dirty = true;
								d.changed = true;
							}
						}
					}

					if (isSegment) {
						if (d.dirty) {
							// With mpegNames set, a flagged segment file's extension becomes .mpg,
							// so "AV.DAT" becomes "AV.mpg". A name with no dot, or with its last
							// dot at index 0, stays as it is.
							if (volume.isMpegNames()) {
								int v = d.name.lastIndexOf('.');
								if (v > 0) {
									d.name = d.name.substring(0, v) + ".mpg";
								}
							}
						}
					}
					
					if (d.dirty) {
						// Converts the recorded size to whole 2352-byte raw sectors, plus the
						// 44-byte header that DiscStream.readRawSectors prepends for changed
						// entries. For example, 4096 bytes become 2 × 2352 + 44 = 4748, and a
						// partial last block is dropped, so 3000 bytes become 2352 + 44.
						d.size = ((d.size / 2048 * 2352) + (d.changed ? 44 : 0));
					}
				} while (false);
				
				// An empty name, as left after a decoding failure, drops the record.
				if (d.name.length() == 0) break;
				
				appendEntry(d);
				
			} while (false);
			
			// Advances by the record length whether or not the record was kept.
			pos += recordLength;
		}
		return new Result(0);
	}
	
	private void clearEntries() {		
		IsoEntry d = firstEntry;
		while (d != null) {
			// next is read before release, so the walk does not depend on the entry's state
			// afterwards.
			IsoEntry next = d.next;
			
			d.release();
			d = next;
		}
		
		firstEntry = null;
		lastEntry = null;
	}
	
	public void acquire() {
	}
	
	/**
	 * When the name matches the last one opened, ignoring case, the cached child is returned
	 * without rereading it. Otherwise a new child tree is loaded and cached; on failure the
	 * failing Result carries a null tree and the cached name is cleared.
	 */
	public Result openNode(FileMetadata node) {
		Result r;
		IsoEntry d = (IsoEntry) node;
		
		if (d == null) return new Result(3);
		if (!d.isDirectory()) return new Result(8);
		
		if (d.name.equalsIgnoreCase(lastName)) {
			r = new Result(0);
			r.setFileSystem(lastChild);
			return r;
		}
		
		FileTree tree = new FileTree(volume, this);
		r = tree.loadEntry(d);
		if (!r.isOk()) tree = null;
		
		r.setFileSystem(tree);
		lastChild = tree;
		lastName = r.isOk() ? d.name : null;
		
		return r;
	}
	
	public void release() {
	}
	
	/**
	 * An unknown name makes findEntryByName return null, which openNode answers with code 3.
	 */
	public Result openPath(String n) {
		if (n == null) return new Result(3);
		
		if (n.equalsIgnoreCase(lastName)) {
			Result r = new Result(0);
			r.setFileSystem(lastChild);
			return r;
		}
		
		return openNode(findEntryByName(n));
	}
	
	public Result openStream(FileMetadata node) {
		DiscStream ds;
		Result r;
		
		// The node must belong to this tree's own list, matched by identity, or the result is code
		// 3; read-only entries and directories give code 8.
		IsoEntry d = findEntry((IsoEntry) node);
		if (d == null) return new Result(3);
		if (d.readOnly || d.directory) return new Result(8);
		
		ds = new DiscStream();
		r = ds.open(this, d);
		if (!r.isOk()) ds = null;
		
		r.setStream(ds);
		return r;
	}
	
	public FileMetadata nextSibling(FileMetadata node) {
		IsoEntry d = (IsoEntry) node;
		IsoEntry next = null;
		
		if (d != null) next = d.next;
		
		return next;
	}
	
	public FileMetadata getRoot() {
		return firstEntry;
	}
	
	public void reset() {
		clearEntries();
	}
	
	//
	// Public methods
	//
	public IsoVolume getVolume() {
		return volume;
	}
	
	public boolean isRoot() {
		return parent == null;
	}
	
	public Result loadEntry(IsoEntry entry) {
		if (entry == null) return new Result(3);
		
		// Clearing first drops the previous directory's entries, so the same tree can be reloaded
		// with another entry.
		reset();
		this.entry = entry;
		// Marks the entry as a directory so openStream refuses it.
		entry.directory = true;
		
		// A failed read fails the load.
		return readDirectory();
	}
	
	/**
	 * Returns the first case-insensitive match, or null; name must not be null, which openPath
	 * checks before calling.
	 */
	protected IsoEntry findEntryByName(String name) {
		IsoEntry d = firstEntry;
		
		while (d != null) {
			if (name.equalsIgnoreCase(d.name)) break;
			d = d.next;
		}
		
		return d;
	}
	
	/**
	 * Matches by identity, so an equal-looking entry from another tree is not found.
	 */
	protected IsoEntry findEntry(IsoEntry entry) {
		IsoEntry d = firstEntry;
		
		while (d != null) {
			if (entry == d) break;
			d = d.next;
		}
		
		return d;
	}
	
	//
	// Private fields
	//
	private IsoVolume volume;
	private FileTree parent;
	
	/**
	 * lastChild and lastName cache the most recently opened subdirectory for openNode and
	 * openPath.
	 */
	private FileTree lastChild;
	private String lastName;
	
	/**
	 * This directory's own entry, whose startCluster and extentLength locate the extent to parse.
	 */
	private IsoEntry entry;
	private IsoEntry firstEntry;
	private IsoEntry lastEntry;
}
