/*
 * Builds one flat list of share entries and caches the device probe in static fields shared by all
 * callers. listEntries queries each unit of every device filter and wraps each kept unit in a
 * MediaDrive and a ShareEntryGroup, whose volumes become entries. The groups are reused until a
 * different filter array is passed. One entry per non-null stream source follows, then an optional
 * root entry.
 */
package app.media.fs;

import java.util.ArrayList;

import jp.co.calvero.filesystem.CachedReader;
import jp.co.calvero.filesystem.CommandBlock;
import jp.co.calvero.filesystem.CompletionListener;
import jp.co.calvero.filesystem.EntryFilter;
import jp.co.calvero.filesystem.MediaDrive;
import jp.co.calvero.filesystem.StreamOpener;

/**
 * One entry in the share list: a volume on a detected device (handle set), a stream source (source
 * set), or the list root. The queries other than isRoot and hasSource go through handle, so
 * they need a handle.
 */
public class ShareEntry
{
	private CachedReader handle;
	/**
	 * Cache of the last probed filter array and the slots and groups it produced; groups being
	 * null forces a new probe.
	 */
	protected static EntryFilter[] filters;
	protected static MediaFile.DeviceSlot[] shareInfos;
	protected static ShareEntryGroup groups[];
	private static CompletionListener mediaListener; 
	private static Void placeholder;
	private int index;				// index of the device filter or source
	private int partIndex;			// index of the volume on the device

	private boolean root;			// true for the list root entry
	private StreamOpener source;	// the open callback
	private int unitIndex;			// unit number on the device
	
	public ShareEntry(CachedReader reader, int inx, int unitInx, int partInx, byte[] mounter)
	{
		index = inx;
		unitIndex = unitInx;
		partIndex = partInx;
		handle = reader;
	}
	
	public static MediaFile.DeviceSlot[] getShareInfos()
	{
		return shareInfos;
	}

	public static ShareEntry[] listEntries(EntryFilter[] devices, StreamOpener[] sources, boolean addRoot)
	{
		// get devices/files for each source adapter
		ArrayList<MediaFile.DeviceSlot> FoundSources = new ArrayList<MediaFile.DeviceSlot>();
		ArrayList<ShareEntryGroup> rawGroups = new ArrayList<ShareEntryGroup>();
		// Passing the very array held in MediaFile.devices skips probing and clearing, so groups
		// from an earlier call are listed as they are.
		if (devices != MediaFile.devices)
		{
			if (devices!=null)
			{
				// Compared by identity, so a new array holding the same filters still drops the
				// cache.
				if (filters != devices)
				{	// filters have changed, so clear private cache
					filters = devices;
					shareInfos = null;
					groups = null;
				}
				// groups is null both before the first probe and after a probe that found nothing,
				// so an empty result is probed again on each call.
				if (groups == null)
				{	if (filters != null)
					{
						for(int inx=0; inx<filters.length; inx++)
						{
							if (filters[inx]==null) continue;
							int amounts = filters[inx].getLunCount();
							// A unit is skipped if accept returns false, the status is not zero,
							// or fewer than 36 bytes came back.
							for(int nnn=0; nnn<amounts; nnn++)
							{
								CommandBlock cmd = new CommandBlock();
								cmd.inquiry(36);
								int avol = nnn;
								cmd.setLun(avol);
								if (!filters[inx].accept(cmd))
									continue;
								if (cmd.getStatus()!=0x00 || cmd.getTransferredLength()<36 )
									continue;
								byte[] buff = cmd.getDataBuffer();
					            // The low five bits of the first reply byte give the type, so 0x25
					            // and 0x05 both give 5; only types 0 and 5 are kept.
					            int devtype = (buff[0]&0x1F);
					            if (devtype == 0x00 || devtype == 0x05)
								{
					            	if (devtype == 0x05)
					            	{
					            		CommandBlock speedCmd = new CommandBlock();
					            		// Type 5 units get one more ten-byte command first; its
					            		// outcome is not checked.
					            		speedCmd.setCdb10(187, 0, -1, -1, 0, 0, 0, 0, 0, 0);
					            		speedCmd.setLun(avol);
					            		filters[inx].accept(speedCmd);
					            	}
					            	MediaDrive media = new MediaDrive(filters[inx], avol);
					            	media.registerListener(mediaListener, placeholder);
					            	ShareEntryGroup group = new ShareEntryGroup(media, inx, avol, buff);
					            	rawGroups.add(group);
									FoundSources.add(new MediaFile.DeviceSlot(filters[inx], avol));
								}
							}
						}
						if (FoundSources.size()>0) {
							shareInfos = FoundSources.toArray(new MediaFile.DeviceSlot[FoundSources.size()]); } else shareInfos = null;
						if (rawGroups.size()<=0) {
							groups = null; } else groups = rawGroups.toArray(new ShareEntryGroup[rawGroups.size()]);
					}
				}
			}
			else groups = null;
		}
		
		// create return array for both roots and children
		ArrayList<ShareEntry> rawList = new ArrayList<ShareEntry>();
		rawList.clear();
		if (groups != null && groups.length > 0) {
			for(int nnn=0; nnn<groups.length; nnn++) {
				if (groups[nnn]==null) continue;
				ShareEntry[] children = groups[nnn].getChildren();
				if (children == null) continue;
				for(int mmm=0; mmm<children.length; mmm++)
					rawList.add(children[mmm]); }
		}

		// pack all entries in a single array
		if (sources!=null)
		{
			// ndx also counts null sources, so an entry's index is its position in sources: {a,
			// null, b} gives indexes 0 and 2.
			int ndx = 0;
			for(int nnn=0; nnn<sources.length; nnn++)
			{
				if (sources[nnn]!=null)
				{
					ShareEntry entry = new ShareEntry(null, ndx, 0, 0, null);
					entry.source = sources[nnn];
					rawList.add(entry);
				}
				ndx++;
			}
		}
		// The root entry, when wanted, comes last, after every volume and source entry.
		if (addRoot)
		{	ShareEntry root = new ShareEntry(null, 0, 0, 0, null);
			root.root = true;
			rawList.add(root);
		}
		return rawList.toArray(new ShareEntry[rawList.size()]);
	}
	
	public int getIndex() { return index; }
	protected int getClusterSize() {
		// Gives 0 for a volume without a file system.
		if (hasFileSystem()) return handle.getClusterSize();
		return 0;
	}
	
	public CachedReader getHandle() { return handle; }
	public int getUnitIndex() { return unitIndex; }
	public int getPartIndex() { return partIndex; }
	public StreamOpener getSource() { return source; }

	public boolean isExFat() { return handle.isExFat(); }
	public boolean isFat() { return handle.isFat(); }
	public boolean isIso() { return handle.isIso(); }
	public boolean hasFileSystem() { return handle.hasFileSystem(); }
	public boolean isNtfs() { return handle.isNtfs(); }
	public boolean isRoot() { return root; }
	public boolean isUdf() { return handle.isUdf(); }
	public boolean hasSource() { return source != null; }
}
