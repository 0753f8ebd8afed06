/*
 * Reports zero units and rejects every command block, so no command ever matches.
 */
package jp.co.calvero.filesystem;

/**
 * A transport with no units.
 */
public class NullEntryFilter implements EntryFilter {
	@Override
	public int getLunCount() {
		return 0;
	}

	@Override
	public boolean accept(CommandBlock b) {
		return false;
	}
}
