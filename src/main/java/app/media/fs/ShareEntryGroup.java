/*
 * Mounts a MediaDrive through FsDetector and turns each reported volume into a ShareEntry holding
 * the filter index, unit number and volume number; children stays null when no volumes are
 * reported.
 */
package app.media.fs;

import jp.co.calvero.filesystem.CachedReader;
import jp.co.calvero.filesystem.FsDetector;
import jp.co.calvero.filesystem.MediaDrive;

public class ShareEntryGroup
{
	protected ShareEntry[] children;

	public ShareEntryGroup(MediaDrive media, int inx, int avol, byte[] mounterBuffer) {
		FsDetector dec = new FsDetector(media);
		if (!dec.mount().isOk()) children = null;
		CachedReader[] volumes = dec.getVolumes();
		if (volumes != null && volumes.length > 0) {
			children = new ShareEntry[volumes.length];
			for(int nnn=0; nnn<volumes.length; nnn++)
				children[nnn] = new ShareEntry(volumes[nnn], inx, avol, nnn, mounterBuffer); }
	}
	
	public ShareEntry[] getChildren() { return children; }
}
