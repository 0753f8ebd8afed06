/*
 * Builds an in-memory list of a directory's children from a volume's file records, then opens
 * child directories and file streams from that list. readDirectory loads the directory's record
 * and collects index records, either from its own index attributes or from each record its
 * attribute list names. addRecords filters those records and appends FileEntry nodes to a doubly
 * linked list. getRoot and nextSibling walk the list, and openNode, openPath and openStream look
 * entries up in it, so they find nothing until readDirectory has run. openNode remembers the last
 * child it opened and returns that same reader when the same name is asked for again.
 */
package jp.co.calvero.filesystem;

/**
 * Directory listing built from file records and index blocks of a volume.
 */
public class DirectoryReader implements FileSystem {

    private BlockDevice volume;
    /**
     * Head and tail of the doubly linked child list; both are null when the list is empty,
     * appendEntry sets them together and clearEntries clears them together.
     */
    private FileEntry firstEntry;
    private FileEntry lastEntry;
    private FileEntry pendingEntry;
    /**
     * Name of the child last opened through openNode, compared ignoring case so a repeat request
     * returns openHandle instead of rereading the directory.
     */
    private String openName;
    private DirectoryReader openHandle;

    public DirectoryReader(BlockDevice volume, DirectoryReader other) {
        // Only the volume is kept here; the child list stays empty until readDirectory fills it.
        this.volume = volume;
    }

    /**
     * Appends at the tail in constant time, and clears the node's links first so the list always
     * ends in a null next link. A null tail means the list is empty, and the node then becomes
     * both head and tail.
     */
    private void appendEntry(FileEntry childEntry) {
        childEntry.previous = null;
        childEntry.next = null;
        if (lastEntry == null) {
            lastEntry = childEntry;
            firstEntry = childEntry;
        } else {
            lastEntry.next = childEntry;
            childEntry.previous = lastEntry;
            lastEntry = childEntry;
        }
    }

    /**
     * Keeps array order. Name, real size and file reference are copied into a new FileEntry, and
     * flag bits 28 and 11 set readOnly and compressed, which later steer openStream and
     * ExtentFileStream.
     */
    private void addRecords(DirectoryIndexEntry[] indexRecords) {
        int i = 0, limit = indexRecords.length;
        while (i < limit) {
			DirectoryIndexEntry record = indexRecords[i];
			long attributes = record.getFileFlags();
			// Example: flags with only bit 5 set pass this test, since bit 5 is not one of the
			// masked bits 29, 14, 12, 10 and 8.
			if (((attributes & ((1L << 29) | (1L << 14) | (1L << 12) | (1L << 10) | (1L << 8))) != 0L) ||
					record.getNamespace() == 2 || record.getFileReference().getValue() < 12) {
                // Entries with excluded attribute bits, namespace 2 or a file reference below 12 are skipped.
            } else {
                FileEntry entry = new FileEntry();
                entry.name = record.getName();
                entry.size = record.getRealSize();
                entry.recordNumber = record.getFileReference().getValue();
                long creationTime = record.getCreationTime();
				DosDateTime.fromFileTime(creationTime);
                long modificationTime = record.getModificationTime();
				DosDateTime.fromFileTime(modificationTime);
                long accessTime = record.getAccessTime();
				DosDateTime.fromFileTime(accessTime);
                boolean readOnlyFlag = (attributes & (1L << 0)) != 0L;
                boolean hiddenFlag = (attributes & (1L << 1)) != 0L;
                boolean systemFlag = (attributes & (1L << 2)) != 0L;
                boolean archive = (attributes & (1L << 5)) != 0L;
                // openStream refuses any entry with readOnly set and returns Result(8), so this
                // bit keeps the entry from being read as a stream.
                if ((attributes & (1L << 28)) != 0L) {
                    entry.readOnly = true;
                }
                boolean writeProtected = (attributes & (1L << 0)) != 0L;
                boolean sparseFlag = (attributes & (1L << 9)) != 0L;
                // compressed sends reads through ExtentFileStream's 16-block decompression path
                // and skips its run-size check.
                if ((attributes & (1L << 11)) != 0L) {
                    entry.compressed = true;
                }
                appendEntry(entry);
            }
            ++i;
        }
    }

    private void clearEntries() {
        // next is read before clear() runs, so the walk does not depend on what clear() leaves in
        // the node.
        FileEntry current = firstEntry;
        while (current != null) {
            FileEntry next = current.next;
            current.clear();
            current = next;
        }
        firstEntry = null;
        lastEntry = null;
    }

    /**
     * A null node gives Result(3). A name equal to openName, ignoring case, returns the cached
     * reader with Result(0). Otherwise a new reader reads the entry, its result is returned with
     * that reader or with null on failure, and openHandle and openName are replaced in both cases.
     */
    @Override
    public Result openNode(FileMetadata node) {
        FileEntry entry = (FileEntry)node;
        if (entry == null) {
            return new Result(3);
        }
        if (entry.name.equalsIgnoreCase(openName)) {
            Result result = new Result(0);
            result.setFileSystem(openHandle);
            return result;
        }
        DirectoryReader child = new DirectoryReader(volume, this);
		Result readResult = child.readDirectory(entry);
        if (!readResult.isOk()) {
            child = null;
        }
        readResult.setFileSystem(child);
        openHandle = child;
        openName = entry.name;
        return readResult;
    }

    @Override
    public void acquire() {
    }

    /**
     * Looks only among direct children, with no separator handling. A null path gives Result(3),
     * and a missing name reaches openNode as null, which also gives Result(3).
     */
    @Override
    public Result openPath(String path) {
		if(path == null) {
			return new Result(3);
		}
        if (path.equalsIgnoreCase(openName)) {
            Result result = new Result(0);
            result.setFileSystem(openHandle);
            return result;
        }
        return openNode(findEntryByName(path));
    }

    /**
     * findEntry compares by identity, so an entry that is not in this reader's current list gives
     * Result(3). Read-only entries and directories give Result(8), and the new stream is attached
     * to the result only when it opened successfully.
     */
    @Override
    public Result openStream(FileMetadata streamNode) {
        FileEntry entry = (FileEntry)streamNode;
		entry = findEntry(entry);
		if(entry == null) {
			return new Result(3);
        }
        if (entry.readOnly) {
            return new Result(8);
        }
        if (entry.directory) {
            return new Result(8);
        }
        ExtentFileStream stream = new ExtentFileStream();
        Result openResult = stream.open(this, entry);
        openResult.setStream(openResult.isOk() ? stream : null);
        return openResult;
    }

    public void reset() {
        clearEntries();
    }

    public BlockDevice getVolume() {
        return volume;
    }

    @Override
    public FileEntry getRoot() {
        return firstEntry;
    }

    /**
     * Sibling order is the order in which records were appended, not sorted; a null node and the
     * last entry both give null.
     */
    @Override
    public FileEntry nextSibling(FileMetadata node) {
        if (node != null) {
            return ((FileEntry)node).next;
        }
        return null;
    }

    /**
     * Replaces the child list and returns Result(0) for any non-null entry, even when no index
     * attribute is found and the list stays empty. When an attribute list is present, only the
     * records it names are read. Otherwise the directory's own 0x90 entries are appended before
     * its 0xa0 blocks.
     */
    public Result readDirectory(FileEntry directoryEntry) {
        if (directoryEntry == null) {
            return new Result(3);
        }
        // Clearing first keeps entries of the previously read directory out of the new list.
        reset();
        pendingEntry = directoryEntry;
        directoryEntry.readOnly = true;
        MftRecord directoryRecord = new MftRecord(volume, directoryEntry.recordNumber);
        FileRecord attributeList = directoryRecord.findAttribute(0x20);
        if (attributeList != null) {
            IndexEntry[] listEntries = attributeList.readAttributeList(volume);
            for (IndexEntry listEntry : listEntries) {
                if (listEntry.getAttributeType() == 0x90) {
                    long recordNumber = new Address(listEntry.getFileReference()).getValue();
                    MftRecord indexRecord = new MftRecord(volume, recordNumber);
                    FileRecord indexRootRecord = indexRecord.findAttribute(0x90);
                    if (indexRootRecord != null) {
                        DirectoryIndexEntry[] indexRecords = indexRootRecord.readEntries(volume);
                        if (indexRecords != null) {
                            addRecords(indexRecords);
                        }
                    }
                } else if (listEntry.getAttributeType() == 0xa0) {
                    long recordNumber = new Address(listEntry.getFileReference()).getValue();
                    MftRecord indexRecord = new MftRecord(volume, recordNumber);
                    FileRecord indexAllocationRecord = indexRecord.findAttribute(0xa0);
                    if (indexAllocationRecord != null) {
                        Extent[] extentList = indexAllocationRecord.getExtents();
                        if (extentList != null) {
                            for (Extent extent : extentList) {
                                int blockSize = volume.getBlockSize();
                                int indexRecordSize = volume.getIndexRecordSize();
                                // A record spanning several blocks is read once at its first
                                // block, and the address then steps by a whole record. Example:
                                // record size 4096 and block size 1024 give 4 blocks per record,
                                // so an 8-block run is read at start and start + 4.
                                if (indexRecordSize > blockSize) {
                                    long lba = extent.start;
                                    int length = extent.length;
                                    int clustersPerRecord = indexRecordSize / blockSize;
                                    while (length > 0) {
                                        IndexBlock indexBlock = new IndexBlock(volume, lba, 0);
                                        DirectoryIndexEntry[] indexRecords = indexBlock.getEntries();
                                        if (indexRecords != null) {
                                            addRecords(indexRecords);
                                        }
                                        lba += clustersPerRecord;
                                        length -= clustersPerRecord;
                                    }
                                } else {
                                    // A block holding several records is read once per subIndex.
                                    // Example: block size 4096 and record size 1024 give 4 records
                                    // per block, so a 2-block run yields 8 IndexBlocks.
                                    long address = extent.start;
                                    int recordsPerCluster = blockSize / indexRecordSize;
                                    for (int index = 0; index < extent.length; ++index) {
                                        for (int subIndex = 0; subIndex < recordsPerCluster; ++subIndex) {
                                            IndexBlock indexBlock = new IndexBlock(volume, address, subIndex);
                                            DirectoryIndexEntry[] indexRecords = indexBlock.getEntries();
                                            if (indexRecords != null) {
                                                addRecords(indexRecords);
                                            }
                                        }
                                        ++address;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            FileRecord indexRootRecord = directoryRecord.findAttribute(0x90);
            if (indexRootRecord != null) {
                DirectoryIndexEntry[] indexRecords = indexRootRecord.readEntries(volume);
                if (indexRecords != null) {
                    addRecords(indexRecords);
                }
            }
            FileRecord indexAllocationRecord = directoryRecord.findAttribute(0xa0);
            if (indexAllocationRecord != null) {
                Extent[] extentList = indexAllocationRecord.getExtents();
                if (extentList != null) {
                    for (Extent extent : extentList) {
                        int blockSize = volume.getBlockSize();
                        int indexRecordSize = volume.getIndexRecordSize();
                        long lba = extent.start;
                        if (indexRecordSize > blockSize) {
                            int length = extent.length;
                            int clustersPerRecord = indexRecordSize / blockSize;
                            while (length > 0) {
                                IndexBlock indexBlock = new IndexBlock(volume, lba, 0);
                                DirectoryIndexEntry[] indexRecords = indexBlock.getEntries();
                                if (indexRecords != null) {
                                    addRecords(indexRecords);
                                }
                                lba += clustersPerRecord;
                                length -= clustersPerRecord;
                            }
                            // Same stepping as the attribute-list branch; continue skips the
                            // per-block loop for this run.
                            continue;
                        }
                        int recordsPerCluster = blockSize / indexRecordSize;
                        for (int index = 0; index < extent.length; ++index) {
                            for (int subIndex = 0; subIndex < recordsPerCluster; ++subIndex) {
                                IndexBlock indexBlock = new IndexBlock(volume, lba, subIndex);
                                DirectoryIndexEntry[] indexRecords = indexBlock.getEntries();
                                if (indexRecords != null) {
                                    addRecords(indexRecords);
                                }
                            }
                            ++lba;
                        }
                    }
                }
            }
        }
        return new Result(0);
    }

    /**
     * Returns the first case-insensitive match, so with duplicate names the entry appended earlier
     * wins. equalsIgnoreCase is called on name, so a null name fails whenever the list is not
     * empty.
     */
    protected FileEntry findEntryByName(String name) {
        FileEntry entry = firstEntry;
        while (entry != null) {
            if (name.equalsIgnoreCase(entry.name)) {
                return entry;
            }
            entry = entry.next;
        }
        return null;
    }

    /**
     * Returns target only if that exact object is in the list, and null once the walk passes the
     * tail.
     */
    protected FileEntry findEntry(FileEntry target) {
        FileEntry entry = firstEntry;
        while (entry != null) {
            if (target == entry) {
                return entry;
            }
            entry = entry.next;
        }
        return entry;
    }

    @Override
    public void release() {
    }
}
