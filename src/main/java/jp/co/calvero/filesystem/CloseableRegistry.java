package jp.co.calvero.filesystem;

import java.util.ArrayList;

/**
 * Keeps every transport, drive and volume made, so that they can be released together.
 */
public class CloseableRegistry {
	/**
	 * The constructor adds each item to one static list shared by every instance.
	 */
	public interface Releasable {
		void releaseResources();
	}

	private static final ArrayList<Releasable> registered = new ArrayList<Releasable>();

	public CloseableRegistry(Releasable item) {
		// Guarded because items may be made on several threads.
		synchronized (registered) {
			registered.add(item);
		}
	}

	public static void closeAll() {
		closeSelected(true);
	}

	/**
	 * Releases and forgets what was registered; the transports (EntryFilter) only when
	 * withTransports is set, since a rescan runs over transports that are already made.
	 */
	public static void closeSelected(boolean withTransports) {
		// The selection is removed while holding the lock, so a concurrent close cannot release
		// the same item twice.
		ArrayList<Releasable> selected = new ArrayList<Releasable>();
		synchronized (registered) {
			for (Releasable item : registered) {
				if (withTransports || !(item instanceof EntryFilter)) {
					selected.add(item);
				}
			}
			registered.removeAll(selected);
		}
		// releaseResources runs after the lock is dropped, so it may create and register new items
		// without blocking on the list.
		for (Releasable item : selected) {
			item.releaseResources();
		}
	}
}
