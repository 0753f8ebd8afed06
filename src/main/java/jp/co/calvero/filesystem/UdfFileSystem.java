/*
 * Lists one directory as a doubly linked chain of FileInfo nodes and opens its members. mount
 * clears the chain, and loadChildren reads the directory's entry and follows its extents through
 * the directory records, appending one node for each accepted child. getRoot and nextSibling then
 * walk the chain. openNode mounts a child directory as a new instance whose parent is this one and
 * caches it by name, while openStream opens an ExtentStream over a node from this chain. The
 * instance with no parent, on a volume without a label, also lists a synthetic file covering the
 * volume.
 */
package jp.co.calvero.filesystem;

public class UdfFileSystem implements FileSystem {

    public UdfFileSystem(UdfVolume fs, UdfFileSystem parent) {
        reader = fs;
        this.parent = parent;
    }

    private UdfVolume reader = null;
    /**
     * Last child opened and the name it was opened under; a repeated request for that name,
     * ignoring case, returns it without mounting again.
     */
    private UdfFileSystem openFile = null;
    private String currentName = null;
    private FileInfo firstNode = null;
    private FileInfo lastNode = null;
    private FileInfo currentNode = null;
    private UdfFileSystem parent = null;

    private void appendNode(FileInfo node) {
        // Links are cleared first so that a node carried over from another list is not joined to
        // stale neighbours.
        node.sibling = null;
        node.previous = null;

        if (lastNode == null) {
            firstNode = node;
            lastNode = node;
        }
        else {
            lastNode.sibling = node;
            node.previous = lastNode;
            lastNode = node;
        }
    }

    private Result loadChildren() {
        FileInfo file;
        byte[] buff = new byte[reader.getSectorSize()];
        long block = reader.toPhysicalBlock(currentNode.entryPartition, currentNode.entryLocation);

        Result result = reader.readSectors(block, 1, buff);
        if (!result.isOk()) return result;

        FileEntryParser parser = new FileEntryParser(buff);
        parser.seek(currentNode.entryLocation);

        int type = parser.getType();
        // 261: file entry, 266: extended file entry
        switch (type) {
            case 261:
            case 266:
                break;
            // A node whose entry is not a file entry, or whose file type is not 0x04, keeps an
            // empty list and gets the successful read result.
            default:
                return result;
        }

        int flags = parser.getFileType();
        if (flags != 0x04) return result;

        if (parent == null && !reader.hasVolumeLabel()) {
            file = new FileInfo();
            file.entryPartition = 0xfffffffe;
            file.entryLocation = 0;
            file.entryLength = 0;
            file.name = new String("BD_DVD_MEDIA_IMAGE.iso");
            file.size = 0;

            result = reader.getStatInfo();

            if (result.isOk()) {
                // The size is the stat value multiplied by the cluster size; if the stat call
                // fails, the file keeps size 0.
                file.size = (long)(result.getValueLong()) * reader.getClusterSize();
            }

            parser.readAccessTime();
            parser.readCreationTime();
            parser.readModifiedTime();
            appendNode(file);
        }

        for (ExtentDescriptor extent : parser.getExtents()) {
            int partition = extent.partRef;
            long block2 = extent.block;
            int start = extent.offset;
            int length = extent.length;
            
            if (partition == -1) {
                partition = currentNode.entryPartition;
            }
            block = reader.toPhysicalBlock(partition, block2);
            // Each extent's span, from its offset to its end, is rounded up to whole sectors and
            // read in one call; a failed read ends the listing but keeps the nodes already
            // appended.
            buff = new byte[(start + length + reader.getSectorSize() - 1) / reader.getSectorSize() * reader.getSectorSize()];

            result = reader.readSectors(block, (start + length + reader.getSectorSize() - 1) / reader.getSectorSize(), buff);
            if (!result.isOk()) return result;

            DirectoryRecord record = new DirectoryRecord(buff, start);

            // 257: directory entry record
            for (int len = 0; len < length && record.getType() == 257; ) {
                boolean found = false;
                FileEntryParser parser2 = null;
                
                flags = record.getFileCharacteristics();
                // Record length is 38 fixed bytes plus the name and extended-attribute lengths,
                // padded to a multiple of 4: an 11-byte name with no attributes gives 49, which
                // rounds to 52.
                int count = (38 + record.getNameLength() + record.getExtAttrLength() + 3) / 4 * 4;

                // entries flagged 0x08 or 0x04 are skipped
                if ((flags & 0x08) == 0 && (flags & 0x04) == 0) {
                    block = reader.toPhysicalBlock(record.getIcbPartition(), record.getIcbLocation());
                    buff = new byte[(record.getDataLength() + reader.getSectorSize() - 1) / reader.getSectorSize() * reader.getSectorSize()];

                    result = reader.readSectors(block, (record.getDataLength() + reader.getSectorSize() - 1) / reader.getSectorSize(), buff);

                    if (result.isOk()) {
                        parser2 = new FileEntryParser(buff);
                        parser2.seek(record.getIcbLocation());

                        // Scans the child's entry sectors for a file entry, stopping at type 8,
                        // and accepts only file types 0x04 and 0x05. A failed read or no match
                        // leaves found false, so that record is skipped rather than ending the
                        // listing.
                        for (int k = 0; k < (record.getDataLength() + reader.getSectorSize() - 1) / reader.getSectorSize() && (type = parser2.getType()) != 8; k++) {
                            if (type == 261 || type == 266) {
                                int fileType = parser2.getFileType();
                                if (fileType == 0x04 || fileType == 0x05) {
                                    found = true;
                                }
                                break;
                            }
                            parser2.skip(reader.getSectorSize());
                        }
                    }
                }

                if (!found) {
                    record.skip(count);
                    len += count;
                    continue;
                }

                file = new FileInfo();
                file.entryPartition = record.getIcbPartition();
                file.entryLocation = record.getIcbLocation();
                file.entryLength = record.getDataLength();
                file.name = record.getName();

                // Flag 0x02 marks a directory, which keeps size 0; any other child takes the sum
                // of its extent lengths.
                if ((flags & 0x02) != 0) {
                    file.directory = true;
                }
                else {
                    file.size = parser2.getDataLength();
                }

                parser2.readAccessTime();
                parser2.readCreationTime();
                parser2.readModifiedTime();
                appendNode(file);

                record.skip(count);
                len += count;
            }
        }
        return new Result(0);
    }

    private void clearNodes() {
        for (FileInfo file = firstNode; file != null; ) {
            FileInfo next = file.sibling;
            // The next link is read before release, so the walk does not depend on the node once
            // it has been released.
            file.release();
            file = next;
        }
        lastNode = firstNode = null;
    }

    @Override
    public Result openNode(FileMetadata metadata) {
        FileInfo file = (FileInfo)metadata;
        UdfFileSystem fs;

        if (file == null) return new Result(3);
        if (!file.directory) return new Result(8);
        
        // A null currentName never matches, since equalsIgnoreCase returns false for null.
        if (file.name.equalsIgnoreCase(currentName)) {
            Result result = new Result(0);
            result.setFileSystem(openFile);
            return result;
        }
        fs = new UdfFileSystem(reader, this);

        // A failed mount still updates the cache: openFile and currentName become null, so the
        // next request mounts again, and the result carries a null file system.
        Result result = fs.mount(file);
        if (!result.isOk()) {
            fs = null;
        }
        result.setFileSystem(fs);

        openFile = fs;
        currentName = result.isOk() ? file.name : null;
        return result;
    }

    @Override
    public void acquire() {}

    @Override
    public Result openPath(String path) {
        // Returns result 3 for a null path; an unknown name makes findNodeByName return null,
        // which openNode also answers with 3.
        if (path == null) return new Result(3);
        
        if (path.equalsIgnoreCase(currentName)) {
            Result result = new Result(0);
            result.setFileSystem(openFile);
            return result;
        }
        return openNode(findNodeByName(path));
    }

    @Override
    public Result openStream(FileMetadata metadata) {
        FileInfo file = (FileInfo)metadata;

        // Lookup is by identity, so a node from another listing, or a copy of one, is rejected
        // with result 3.
        file = findNode(file);

        if (file == null) return new Result(3);
        
        Result result;
        if (file.directory || file.readOnly) {
            result = new Result(8);
            return result;
        }
        ExtentStream stream = new ExtentStream();

        result = stream.open(this, file);
        result.setStream((!result.isOk()) ? null : stream);

        return result;
    }

    public void reset() {
        clearNodes();
    }

    public UdfVolume getReader() {
        return reader;
    }

    @Override
    public FileInfo getRoot() {
        // Returns the first child of the mounted directory, not the mounted node itself, or null
        // when the list is empty.
        return firstNode;
    }

    @Override
    public FileInfo nextSibling(FileMetadata metadata) {
        FileInfo file = (FileInfo)metadata;
        return file != null ? file.sibling : null;
    }

    public Result mount(FileInfo node) {
        if (node == null) return new Result(3);
        
        reset();
        currentNode = node;
        // Marks the node as a directory before loading, so a later openNode on the same object
        // passes its directory check.
        node.directory = true;

        return loadChildren();
    }

    protected FileInfo findNodeByName(String name) {
        FileInfo file = firstNode;

        // When names repeat, the first case-insensitive match wins; name must not be null.
        while (file != null && !name.equalsIgnoreCase(file.name)) {
            file = file.sibling;
        }
        return file;
    }

    protected FileInfo findNode(FileInfo node) {
        FileInfo file;
        for (file = firstNode; file != null && node != file; file = file.sibling);
        return file;
    }

    @Override
    public void release() {}
}
