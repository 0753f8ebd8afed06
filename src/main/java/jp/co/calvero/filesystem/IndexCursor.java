package jp.co.calvero.filesystem;

/**
 * SKELETON: the slot cursor of FatDirectory.readEntries.
 */
public class IndexCursor {
	private FatDirectory dir;

	public IndexCursor(FatDirectory dir) {
		this.dir = dir;
	}

	public Result open(int firstCluster, long rootStartSector, int rootEntryCount) {
		throw new UnsupportedOperationException();
	}

	public DirectoryEntryView nextEntry(Result status) {
		throw new UnsupportedOperationException();
	}

	public int currentIndex() {
		throw new UnsupportedOperationException();
	}

	public int getStartCluster() {
		throw new UnsupportedOperationException();
	}

	public int getNextCluster() {
		throw new UnsupportedOperationException();
	}

	public boolean readLongName(DirEntry e) {
		throw new UnsupportedOperationException();
	}

	public boolean hasSlotsAfter(int endIndex) {
		throw new UnsupportedOperationException();
	}
}
