/*
 * Reads one exFAT directory into a linked list of FileNode entries and serves it through the
 * FileSystem interface. openNode(FileNode) must run first: it allocates a two-cluster window in
 * clusterBuffer, records the directory node, and parses entries through a DirEntryCursor built
 * over this volume. seekCluster keeps the first half of the window on currentCluster and the
 * second half on the cluster that follows it, and caches every cluster it reads in cacheEntries.
 * openNode(FileMetadata) and openPath create a child volume for a subdirectory and reuse it while
 * the same name is asked for again. openStream hands file nodes to FatFileStream, and renameNode
 * seeks back to the window recorded for a node and writes the changed entries to disk.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class ExFatVolume implements FileSystem {

	/**
	 * Copy of one cluster's bytes together with the cluster recorded as following it, so a later
	 * seek to that cluster needs neither a device read nor a FAT lookup.
	 */
	private class ClusterBuffer {
		
		public int cluster;
		public int nextCluster;
		public byte[] data;
		
		public ClusterBuffer(int cluster, int nextCluster,
				ByteSlice clusterData, int clusterSize) {
			this.cluster = cluster;
			this.nextCluster = nextCluster;
			this.data = new byte[clusterSize];
			ByteUtils.copyFrom(data, clusterData, clusterSize);
		}
	}
	
	private ExFatReader context;
	
	// directory entry list.
	private FileNode firstNode;
	/**
	 * Tail of the sibling list; appendNode links new nodes here, so list order is the order
	 * entries appear on disk.
	 */
	private FileNode lastNode;
	/**
	 * Directory opened by openNode; its flags decide how seekCluster finds the next cluster.
	 */
	private FileNode currentNode;
	private int firstCluster;
	/**
	 * Cluster held in the first half of clusterBuffer; 0 after a failed read, so the window never
	 * claims bytes it does not hold.
	 */
	private int currentCluster;
	/**
	 * Cluster held in the second half of clusterBuffer, or 0 when the chain ends or its read
	 * failed.
	 */
	private int adjacentCluster;
	private byte[] clusterBuffer;
	
	/**
	 * Entries are only ever added by this class and are searched linearly, with the first match
	 * winning.
	 */
	ArrayList<ClusterBuffer> cacheEntries;

	/**
	 * Last subdirectory opened from this one and its name, compared case-insensitively so
	 * reopening it skips a second directory read.
	 */
	private ExFatVolume childVolume;
	private String currentName;
	/**
	 * One permit, so acquire blocks until the holder calls release.
	 */
	private Semaphore lock;
	
	public ExFatVolume(ExFatReader context, ExFatVolume parent) {
		
		this.context = context;
		cacheEntries = new ArrayList<ClusterBuffer>();
		lock = new Semaphore(1);
	}

	private void addEntry(int testCluster, int nextCluster, ByteSlice clusterData, int clusterSize) {
		
		cacheEntries.add(new ClusterBuffer(testCluster, nextCluster, clusterData, clusterSize));
	}
	
	/**
	 * Both links are cleared first so a node never carries siblings from an earlier list.
	 */
	private void appendNode(FileNode node) {

		// the first node keeps a null previousSibling.
		node.previousSibling = null;
		node.nextSibling = null;
		
		if (lastNode == null) {

			lastNode = node;
			firstNode = node;

		} else {

			lastNode.nextSibling = node;
			node.previousSibling = lastNode;
			lastNode = node;
		}
	}
	
	private ClusterBuffer findEntry(int testCluster) {
		
		for (ClusterBuffer entry : cacheEntries) {
			if (entry.cluster == testCluster) {
				return entry;
			}
		}
		return null;
	}

	public void flush(boolean force) {
		
	}
	
	/**
	 * The cached copy is refreshed before each write so a later seekCluster served from the cache
	 * sees the new bytes; the first failing write is returned and the rest skipped.
	 */
	public Result flushCurrentClusters(boolean flushAdjacent) {
		
		if (context.isValidCluster(currentCluster)) {
			
			ClusterBuffer entry = findEntry(currentCluster);
			
			if (entry != null) {
				ByteUtils.copyFrom(entry.data, getClusterView(), entry.data.length);
			}
			Result result = context.writeClusterStream(currentCluster, getClusterView());
			if (!result.isOk()) {
				return result;
			}
		}
		if (flushAdjacent && context.isValidCluster(adjacentCluster)) {
			
			ClusterBuffer entry = findEntry(adjacentCluster);
			
			if (entry != null) {
				ByteUtils.copyFrom(entry.data, getSecondClusterView(), entry.data.length);
			}
			Result result = context.writeClusterStream(adjacentCluster, getSecondClusterView());
			if (!result.isOk()) {
				return result;
			}
		}
		return new Result(0);
	}
	
	@Override
	public void acquire() {
		try {
			
			lock.acquire();

		} catch (InterruptedException e) {

			// rethrown unchecked, as the interface declares no exception
			throw ExFatVolume.<RuntimeException>sneakyThrow(e);
		}
	}
	
	/**
	 * Example: after opening "Docs", a request for "DOCS" returns the same child without reading.
	 * On failure the child and name are cleared, so a failed open never blocks a retry.
	 */
	@Override
	public Result openNode(FileMetadata obj) {
		
		FileNode node = (FileNode)obj;
		
		if (node == null) {
			return new Result(3);
		}
		if (node.name.equalsIgnoreCase(currentName)) {
			Result result = new Result(0);
			result.setFileSystem(childVolume);
			return result;
		}
		
		// Each opened subdirectory gets its own volume and window but shares this volume's reader.
		ExFatVolume subVolume = new ExFatVolume(context, this);
		
		Result result = subVolume.openNode(node);
		
		if (!result.isOk()) {
			subVolume = null;
		}
		result.setFileSystem(subVolume);
		childVolume = subVolume;
		currentName = result.isOk() ? node.name : null;
		
		return result;
	}

	public void reset() {
		
		clearNodes();
	}
	
	/**
	 * Drops the previous entry list, then reads entries from node.firstCluster into a fresh window
	 * twice the cluster size, e.g. 8192 bytes for 4096-byte clusters.
	 */
	public Result openNode(FileNode node) {
		
		if(node == null) {
			return new Result(3);
		}
		
		reset();
		
		clusterBuffer = new byte[getClusterSize() * 2];
		
		if (clusterBuffer == null) {
			return new Result(17);
		}
		
		currentNode = node;
		// Setting directory makes openStream refuse this node with result 8.
		node.directory = true;
		firstCluster = node.firstCluster;
		
		Result result = readDirectory();
		
		if (!result.isOk()) {
			// A failed read clears the list so callers never see a partly parsed directory.
			reset();
		}
		return result;
	}
	
	/**
	 * The path is matched as one name against this directory's entries, not split into components;
	 * no match reaches openNode as null and yields Result(3).
	 */
	@Override
	public Result openPath(String path) {
		
		if (path == null) {
			return new Result(3);
		}
		if (path.equalsIgnoreCase(currentName)) {
			Result result = new Result(0);
			result.setFileSystem(childVolume);
			return result;
		}
		return openNode((FileMetadata) findNode(path));
	}
	
	@Override
	public Result openStream(FileMetadata file) {
		
		FileNode node = (FileNode)file;
		// Identity lookup, so a node taken from another volume's list is refused with Result(3).
		FileNode containsNode = containsNode(node);
		
		if (containsNode == null) {
			return new Result(3);
		}
		if (node.directory || node.volumeLabel) {
			return new Result(8);
		}
		
		FatFileStream stream = new FatFileStream();
		Result result = stream.open(this, node);
		if (!result.isOk()) {
			stream = null;
		}
		result.setStream(stream);
		return result;
	}

	public byte[] getClusterBuffer() {
		return clusterBuffer;
	}
	
	public ByteSlice getClusterView() {
		return new ByteSlice(clusterBuffer, 0);
	}

	public ByteSlice getSecondClusterView() {
		// The second view starts clusterSize bytes into the buffer, where the adjacent cluster
		// lives.
		return new ByteSlice(clusterBuffer, getClusterSize());
	}

	public int getCurrentCluster() {
		return currentCluster;
	}
	
	public int getAdjacentCluster() {
		return adjacentCluster;
	}

	public int getClusterSize() {
		return context.getClusterSize();
	}
	
	public ExFatReader getContext() {
		return context;
	}
	
	@Override
	public FileNode getRoot() {
		return firstNode;
	}
	
	@Override
	public FileNode nextSibling(FileMetadata obj) {
		
		FileNode node = (FileNode)obj;
		return node != null ? node.nextSibling : null;
	}

	@Override
	public void release() {
		
		lock.release();
	}
	
	/**
	 * Puts testCluster in the first half and its follower in the second. The follower comes from
	 * the cache, else the FAT, else, when stream flag bit 2 (no FAT chain) is set, it is
	 * testCluster + 1. Example: window (10, 11) on a contiguous directory; seeking 11 moves the
	 * second half into the first, sets currentCluster to 11 and reads 12 into the second half.
	 */
	public Result seekCluster(int testCluster) {

		ByteSlice firstClusterView = getClusterView();
		ByteSlice secondClusterView = getSecondClusterView();
		int clusterSize = getClusterSize();

		int nextCluster;

		ClusterBuffer entry = findEntry(testCluster);
		if (entry != null) {
			nextCluster = entry.nextCluster;
		} else if ((currentNode.flags & 2) == 0) {
			nextCluster = context.nextCluster(testCluster);
		} else {
			nextCluster = testCluster + 1;
		}

		// When testCluster is already current, only the second half is checked.
		if (testCluster != currentCluster) {
			if (testCluster == adjacentCluster) {
				currentCluster = adjacentCluster;
				ByteUtils.copyBetween(firstClusterView, secondClusterView, clusterSize);
			} else {
				currentCluster = testCluster;
				if (entry != null) {
					ByteUtils.copyOut(firstClusterView, entry.data, entry.data.length);
				} else {
					Result result = context.readClusterStream(currentCluster, firstClusterView);
					if (!result.isOk()) {
						currentCluster = 0;
						ByteUtils.clearRange(firstClusterView, clusterSize);
						return result;
					}
					// Only clusters freshly read from the device are added, after the cache
					// missed, so no cluster is cached twice.
					addEntry(testCluster, nextCluster, firstClusterView, clusterSize);
				}
			}
		}
		// An invalid follower marks the end of the chain: the second half is zeroed and
		// adjacentCluster set to 0.
		if (context.isValidCluster(nextCluster)) {
			if (nextCluster != adjacentCluster) {
				adjacentCluster = nextCluster;
				entry = findEntry(adjacentCluster);
				if (entry != null) {
					ByteUtils.copyOut(secondClusterView, entry.data, entry.data.length);
				} else {
					Result result = context.readClusterStream(adjacentCluster, secondClusterView);
					if (!result.isOk()) {
						adjacentCluster = 0;
						ByteUtils.clearRange(secondClusterView, clusterSize);
						return result;
					}
					// Computes the follower of the newly loaded adjacent cluster for its cache
					// entry only; the window itself is already set.
					nextCluster = (currentNode.flags & 2) == 0
							? context.nextCluster(adjacentCluster) : adjacentCluster + 1;
					addEntry(adjacentCluster, nextCluster, secondClusterView, clusterSize);
				}
			}
		} else {
			adjacentCluster = 0;
			ByteUtils.clearRange(secondClusterView, clusterSize);
		}
		return new Result(0);
	}
	
	/**
	 * nextSibling is read before clear so the walk continues whatever clear does to the node.
	 */
	private void clearNodes() {
		
		FileNode freeNode;
		for (FileNode node = firstNode; node != null; node = freeNode) {
			
			freeNode = node.nextSibling;
			node.clear();
		}
		
		firstNode = null;
		lastNode = null;
	}
	
	/**
	 * Walks entries as exFAT entry sets. A file entry (133) gives the count of secondary entries
	 * and records where the set began; each later entry counts down, and the last one triggers
	 * parsing. Example: a 20-character name needs a stream extension (192) plus two name entries
	 * (193) of 15 characters, so the count is 3. Type 0 ends the directory.
	 */
	public Result readDirectory() {

		DirEntryCursor cursor = new DirEntryCursor(this);
		
		Result result = cursor.seekCluster(firstCluster);
		if (!result.isOk()) {
			return result;
		}
		DirectoryEntry dir = cursor.nextEntry(result);
		
		// state of the entry set being read, kept across entries
		int secondaryCount = 0;
		int rewindCount = 0;
		int startCluster = 0;
		// Shadows the field; it holds the cursor's second cluster at the start of the current set.
		int adjacentCluster = 0;
		int setEntryIndex = 0;
		
		while (dir != null) {

			int entryType = dir.getEntryType() & 0x00ff;

			// end of directory
			if (entryType == 0) {
				return result;
			}
			
			char[] nameChars;
			DirectoryEntry fileEntry;
			int nameCharCount;
			
			// Inside a set every entry counts as a secondary whatever its type.
			if (secondaryCount > 0) {
				
				--secondaryCount;
				
				if (secondaryCount <= 0) {
					
					fileEntry = dir.copy();
					// Rewinding by the secondary count lands on the set's file entry.
					fileEntry.rewind(rewindCount);

					// Sets whose stored checksum disagrees with the computed one are skipped.
					if ((fileEntry.getEntryType() & 0x00ff) == 133
							&& fileEntry.getChecksum() == fileEntry.computeChecksum()) {
			
						DirectoryEntry streamExtensionEntry = fileEntry.copy();

						streamExtensionEntry.nextSlot();
			
						if ((streamExtensionEntry.getEntryType() & 0x00ff) == 192) {

							// 255 is the largest name length, and the masked length cannot exceed
							// it.
							nameChars = new char[255];
							Arrays.fill(nameChars, '\0');
							
							nameCharCount = 0;
							
							DirectoryEntry nameEntry = streamExtensionEntry.copy();
							
							int nameLength = streamExtensionEntry.getNameLength() & 0x0ff;
							// Starting at 15 makes the first iteration step to the first name
							// entry.
							int nameCharIndex = 15;
							
							while (nameCharCount < nameLength) {
								
								if (nameCharIndex >= 15) {
									
									nameEntry.nextSlot();

									// Leaving early keeps nameCharCount short, so the set produces
									// no node.
									if ((nameEntry.getEntryType() & 0x00ff) != 193) {
										break;
									}
									nameCharIndex = 0;
								}
								// append name character.
								nameChars[nameCharCount++] = nameEntry.getNameChar(nameCharIndex++);
							}
							
							// whole name read
							if (nameCharCount >= nameLength) {
								
								String name = new String(nameChars, 0, nameLength);
								
								int hash = DirectoryEntry.computeNameHash(name);
								
								// The name hash guards against name entries that do not belong to
								// this set.
								if (hash == streamExtensionEntry.getNameHash()) {
									
									FileNode node = new FileNode();
									
									node.name = name;
									int attrib = fileEntry.getFileAttributes();
									
									if ((attrib & 0x01) != 0) {
										node.readOnly = true;
									}
									if ((attrib & 0x02) != 0) {
										node.hidden = true;
									}
									if ((attrib & 0x04) != 0) {
										node.system = true;
									}
									if ((attrib & 0x10) != 0) {
										node.directory = true;
									}
									if ((attrib & 0x20) != 0) {
										node.archive = true;
									}
									
									node.firstCluster = streamExtensionEntry.getFirstCluster();
									node.size = streamExtensionEntry.getValidDataLength();
									node.flags = streamExtensionEntry.getStreamFlags();
									node.createdTime = DosDateTime.fromRawFields(fileEntry.getCreateTimestamp(),
											fileEntry.getCreateTime10ms(), fileEntry.getCreateUtcOffset());
									node.modifiedTime = DosDateTime.fromRawFields(fileEntry.getModifyTimestamp(),
											fileEntry.getModifyTime10ms(), fileEntry.getModifyUtcOffset());
									DosDateTime.fromRawFields(fileEntry.getAccessTimestamp(),
											(byte) 0, fileEntry.getAccessUtcOffset());
									// windowCluster keeps the cluster where the set began, which
									// renameNode seeks back to; slotIndex is the position of the
									// set's first entry.
									node.windowCluster = startCluster;
									node.windowAdjacentCluster = adjacentCluster;
									node.slotIndex = setEntryIndex;
									
									appendNode(node);
								}
							}
						}
					}
				}
				
			} else if ((entryType & 0x80) != 0) {
				
				// Outside a set only file and volume label entries are acted on; entries with bit
				// 0x80 clear are skipped.
				if (entryType == 133) {
					
					// Number of entries that follow in this set; rewindCount keeps it for the rewind
					// at the set's end.
					secondaryCount = dir.getSecondaryCount();
					
					startCluster = cursor.getStartCluster();
					adjacentCluster = cursor.getAdjacentCluster();
					setEntryIndex = dir.getSlotIndex();
					rewindCount = secondaryCount;
					
				} else if (entryType == 131) {
					
					nameCharCount = dir.getCharacterCount() & 0x000000ff;
					
					// A type 131 entry with at most 11 characters and zero data length becomes a
					// volume label node with that name.
					if (nameCharCount <= 11 && dir.getDataLength() == 0L) {
						
						nameChars = new char[11];

						// Get name characters.
						for (int i = 0; i < nameCharCount; i++) {
							nameChars[i] = dir.getNameChar(i);
						}
						
						FileNode node = new FileNode();
						
						node.name = new String(nameChars, 0, nameCharCount);
						node.volumeLabel = true;
						
						appendNode(node);
					}
				}
			}
			dir = cursor.nextEntry(result);
		}
		return result;
	}

	protected FileNode findNode(String name) {
		
		return findNodeByName(name, false);
	}
	
	/**
	 * Returns the first match in list order, or null.
	 */
	protected FileNode findNodeByName(String name, boolean matchCase) {

		FileNode node = firstNode;
		
		if (matchCase) {

			while (node != null) {

				if (name.equals(node.name)) {
					break;
				}
				node = node.nextSibling;
			}
			
		} else {

			while (node != null) {

				if (name.equalsIgnoreCase(node.name)) {
					break;
				}
				node = node.nextSibling;
			}
		}
		return node;
	}

	/**
	 * Compares references, not names, so only nodes from this volume's list match.
	 */
	protected FileNode containsNode(FileNode testNode) {

		FileNode node = firstNode;

		while (node != null) {

			if (testNode == node) {
				break;
			}
			node = node.nextSibling;
		}
		return node;
	}
	
	/**
	 * The new entries are built before any cluster is read or written here, so a failure with 17
	 * or 7 leaves the directory untouched.
	 */
	public Result renameNode(FileNode node) {
		
		FileNode fileNode = containsNode(node);
		
		if (fileNode == null) {
			return new Result(3);
		}
		DirEntryWriter info = new DirEntryWriter();
		if (!info.allocate(fileNode.name)) {
			return new Result(17);
		}
		if (!info.writeNameEntries(node.name)) {
			return new Result(7);
		}
		info.writeFileEntry(fileNode);
		
		// Seeking back to the recorded cluster makes slotIndex an offset into clusterBuffer again.
		Result result = seekCluster(fileNode.windowCluster);
		if (!result.isOk()) {
			return result;
		}

		DirectoryEntry dir = new DirectoryEntry(clusterBuffer, fileNode.slotIndex);
		
		byte[] buf = dir.toBuffer();
		
		info.flush(buf);
		
		// The second half is also written back only when windowAdjacentCluster holds a valid cluster.
		result = flushCurrentClusters(context.isValidCluster(fileNode.windowAdjacentCluster));
		if (!result.isOk()) {
			return result;
		}
		result = context.flush();
		if (!result.isOk()) {
			return result;
		}
		
		return new Result(0);
	}

	/**
	 * The cast to T is erased, so a checked exception leaves a method that does not declare it;
	 * the return type lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
