package jp.co.calvero.filesystem;

/**
 * SKELETON: the entry cursor over an exFAT directory's clusters.
 */
public class DirEntryCursor {
	public DirEntryCursor(ExFatVolume dir) {
		throw new UnsupportedOperationException();
	}

	public Result seekCluster(int cluster) {
		throw new UnsupportedOperationException();
	}

	public DirectoryEntry nextEntry(Result status) {
		throw new UnsupportedOperationException();
	}

	public int getStartCluster() {
		throw new UnsupportedOperationException();
	}

	public int getClusterCount() {
		throw new UnsupportedOperationException();
	}
}
