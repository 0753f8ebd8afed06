/*
 * Walks FAT directory slots one at a time for FatDirectory and reassembles long names from them.
 * open must come first: it sets index to -1 and fills the window, so the first nextEntry returns
 * slot 0. In a clustered directory, running past the first cluster loads the next one, which then
 * becomes the window's first half. Because the window holds two clusters, a long-name run that
 * starts near the end of one cluster can still be read whole.
 */
package jp.co.calvero.filesystem;

/**
 * The slot cursor of FatDirectory.readEntries. A directory in clusters is walked through the
 * directory's two-cluster window (getWindow()); the fixed FAT12/16 root, firstCluster 0, is read
 * whole from disk into the volume's root buffer and walked there.
 */
public class IndexCursor {
	private FatDirectory dir;
	private int index;			// slot in the window; the next call of nextEntry moves one on
	private int limit;			// slots in the first half of the window, or in the root
	private int startCluster;	// cluster in the first half of the window, 0 for the root

	public IndexCursor(FatDirectory dir) {
		this.dir = dir;
	}

	public Result open(int firstCluster, long rootStartSector, int rootEntryCount) {
		index = -1;
		startCluster = firstCluster;
		if (firstCluster == 0) {
			limit = rootEntryCount;
			int sectorSize = dir.getVolume().getSectorSize();
			// Root slots are 32 bytes each, rounded up to whole sectors: 512 entries with 512-byte
			// sectors read 32 sectors.
			int sectors = (rootEntryCount * 32 + sectorSize - 1) / sectorSize;
			return dir.getVolume().readSectors(rootStartSector, sectors, dir.getWindow());
		}
		// For example, a 4096-byte cluster holds 128 slots.
		limit = dir.getClusterSize() / 32;
		return dir.loadClusters(firstCluster);
	}

	/**
	 * The next slot, or null at the end of the root or of the cluster chain, or when a cluster
	 * cannot be read (its status then goes into status).
	 */
	public DirectoryEntryView nextEntry(Result status) {
		++index;
		// Crossing the end moves on one cluster and rebases the index: with limit 128, index 128
		// becomes slot 0 of the newly loaded cluster.
		while (index >= limit) {
			if (startCluster == 0 || !dir.getVolume().isValidCluster(dir.getOtherCluster())) {
				return null;
			}
			Result r = dir.loadClusters(dir.getOtherCluster());
			if (!r.isOk()) {
				status.setStatus(r.getStatus());
				return null;
			}
			startCluster = dir.getCurCluster();
			index -= limit;
		}
		return new DirectoryEntryView(dir.getWindow(), index);
	}

	public int currentIndex() {
		return index;
	}

	public int getStartCluster() {
		return startCluster;
	}

	public int getNextCluster() {
		return (startCluster == 0) ? 0 : dir.getOtherCluster();
	}

	/**
	 * Gathers the long-name slots from the current one (the one with the 0x40 flag) into e.name
	 * and leaves the cursor on the 8.3 slot that ends the run. The ordinals must count down to 1,
	 * and every slot must carry the checksum of that 8.3 name. On failure the cursor stays, so
	 * the caller's next call moves one slot on.
	 */
	public boolean readLongName(DirEntry e) {
		DirectoryEntryView slot = new DirectoryEntryView(dir.getWindow(), index);
		int count = slot.getFirstByte() & 0xff;
		if ((count & 0x40) == 0) {
			return false;
		}
		count &= 0x3f;
		int end = index + count;		// the 8.3 slot
		// The run must end inside what is in memory: the root's whole slot range, or both clusters
		// of a clustered window.
		int windowSlots = (startCluster == 0) ? limit : limit * 2;
		if (count == 0 || end >= windowSlots) {
			return false;
		}
		DirectoryEntryView shortSlot = new DirectoryEntryView(dir.getWindow(), end);
		if ((shortSlot.getAttributes() & 0x0f) == 0x0f || (shortSlot.getFirstByte() & 0xff) == 0xe5
				|| shortSlot.getFirstByte() == 0) {
			return false;
		}
		byte checksum = shortSlot.computeChecksum();
		char[] name = new char[count * 13];
		int length = name.length;
		// Slot i from the start must carry ordinal count - i, and its 13 characters (5, then 6,
		// then 2) go to position (ordinal-1)*13. With count 2, the first slot fills characters 13
		// to 25 and the second fills 0 to 12; length ends at the earliest NUL found.
		for (int i = 0; i < count; i++) {
			slot.seekEntry(index + i);
			int ordinal = count - i;
			if ((slot.getFirstByte() & 0x3f) != ordinal || slot.getAttributes() != 0x0f
					|| slot.getChecksum() != checksum) {
				return false;
			}
			int at = (ordinal - 1) * 13;
			for (int k = 0; k < 13; k++) {
				char c = (k < 5) ? slot.getLfnNamePart1(k)
						: (k < 11) ? slot.getLfnNamePart2(k - 5) : slot.getLfnNamePart3(k - 11);
				name[at + k] = c;
				if (c == 0 && at + k < length) {
					length = at + k;
				}
			}
		}
		e.name = new String(name, 0, length);
		// slotCount includes the 8.3 slot that ends the run.
		e.slotCount = count + 1;
		index = end;
		return true;
	}

	/**
	 * True when slots up to endIndex (exclusive) reach into the second cluster of the window.
	 */
	public boolean hasSlotsAfter(int endIndex) {
		return startCluster != 0 && endIndex > limit;
	}
}
