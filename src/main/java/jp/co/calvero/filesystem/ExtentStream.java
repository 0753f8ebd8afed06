/*
 * Reads a file's contents as a positioned byte stream over a list of extent descriptors. For a
 * node marked with partition 0xfffffffe, open builds fixed-size extents that cover node.size; for
 * any other node it reads the node's entry sectors and takes the extents and size from the first
 * file entry it finds. read maps the position to a logical block within those extents. It reads
 * whole sectors straight into the caller's buffer and serves partial sectors from a one-sector
 * cache. open must succeed before read, and open and close keep the node's openCount balanced.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;

public class ExtentStream implements SeekableStream {
    public ExtentStream() {}

    private UdfFileSystem fs = null;
    private UdfVolume reader = null;
    private FileInfo node = null;
    private ExtentDescriptor[] extents = null;
    /**
     * Logical block currently held in buffer, or -1 when nothing is cached; open resets it so that
     * data cached for a previous node is never served.
     */
    private int cachedBlock = -1;
    private long position = 0;
    private boolean opened = false;
    private byte[] buffer = null;
    private long size = 0;

    /**
     * Splits node.size into extents of at most 1073741824 bytes, each starting at the sector where
     * its chunk begins. With 2048-byte sectors, a size of 2684354560 gives extents at blocks 0,
     * 524288 and 1048576, holding 1073741824, 1073741824 and 536870912 bytes.
     */
    private ExtentDescriptor[] buildExtents() {
        ArrayList<ExtentDescriptor> list = new ArrayList<ExtentDescriptor>();
        long l = node.size;
        long cluster = 1073741824;
        long start = 0;

        while (start < l) {
            long block = start / reader.getSectorSize();
            long length = l - start;

            if (length > cluster) {
                length = cluster;
            }

            list.add(new ExtentDescriptor(0xfffffffe, block, 0, (int)length));
            
            start += cluster;
        }
        return list.toArray(new ExtentDescriptor[list.size()]);
    }

    @Override
    public long length() {
        return isOpen() ? size : -1;
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    @Override
    public long position() {
        return position;
    }

    public void close() {
        // Only an open stream decrements the count, so a repeated close, or a close after a failed
        // open, leaves openCount unchanged.
        if (isOpen()) {
            --node.openCount;
        }
        node = null;
        opened = false;
    }

    public boolean isOpen() {
        return opened;
    }

    public Result open(UdfFileSystem fs, FileInfo node) {
        close();

        this.fs = fs;
        this.reader = fs.getReader();
        this.node = node;
        buffer = new byte[reader.getSectorSize()];
        cachedBlock = -1;
        
        if (buffer == null) {
            close();
            return new Result(17);
        }

        int partition = node.entryPartition;

        if (partition == 0xfffffffe) {
            size = node.size;
            extents = buildExtents();
            position = 0;
            opened = true;
            ++node.openCount;
            Result result = new Result(0);
            result.setStream(this);
            return result;
        }

        long block = reader.toPhysicalBlock(partition, node.entryLocation);
        // Rounds entryLength up to whole sectors: with 2048-byte sectors, an entryLength of 2100
        // reads 2 sectors into a 4096-byte buffer.
        byte[] buff2 = new byte[(node.entryLength + reader.getSectorSize() - 1) / reader.getSectorSize() * reader.getSectorSize()];

        Result result = reader.readSectors(block, (node.entryLength + reader.getSectorSize() - 1) / reader.getSectorSize(), buff2);

        if (!result.isOk()) {
            return result;
        }
        // If the scanned sectors hold no file entry, size stays 0 and every later read returns
        // result 12 at once.
        size = 0;

        FileEntryParser parser = new FileEntryParser(buff2);

        // Gives the parser the entry's logical block so that data kept inside the entry gets a
        // block number from getExtents.
        parser.seek(node.entryLocation);
        // Scans one sector at a time until a file entry (261 or 266) supplies the extents and the
        // length, or until type 8 ends the scan.
        for (int k = 0; k < (node.entryLength + reader.getSectorSize() - 1) / reader.getSectorSize(); k++) {
            boolean stop = false;
            int type = parser.getType();
            switch (type) {
                case 261:
                case 266:
                    extents = parser.getExtents();
                    size = parser.getDataLength();
                    stop = true;
                    break;
                case 8:
                    stop = true;
                    break;
            }
            if (stop)
                break;
            parser.skip(reader.getSectorSize());
        }
        position = 0;
        opened = true;
        ++node.openCount;

        result = new Result(0);
        result.setStream(this);

        return result;
    }

    @Override
    public Result read(byte[] buff, int offset, int length) {
        if (!isOpen()) return new Result(6);
        
        if (position >= size) return new Result(12);

        Result result = new Result(0);

        int sectorSize = reader.getSectorSize();
        ByteSlice buff2 = new ByteSlice(buff, offset);
        // The first extent's offset shifts every position; for data held inside the entry it is
        // the byte offset within the first block. Example with 2048-byte sectors, an offset of 0,
        // position 3000 and length 5000: block 1 with inBlock 952 copies 1096 bytes through the
        // cache, block 2 is read whole, and the last 1856 bytes come from block 3 through the
        // cache.
        int firstOffset = extents[0].offset;
        long total = 0;
        int block = (int)(((long)extents[0].offset + position) / (long)sectorSize);
        int inBlock = (int)(((long)firstOffset + position) % (long)sectorSize);

        // Clamps the request so it never passes size: with size 100, position 90 and length 50,
        // the length becomes 10.
        if (position + length > size) {
            length = (int)(size - position);
        }

        while (length > 0) {
            int count;
            if (inBlock == 0 && length >= sectorSize) {
                // whole sectors are read straight into the caller's buffer
                int blocks = length / sectorSize;
                int idx = 0;
                int skip = block;
                ExtentDescriptor[] items = extents;
                int itemCount = extents.length;
                count = 0;
                
                // Subtracts each extent's sector count from skip until it reaches the extent
                // holding block, then limits the read to the sectors left in that extent, so one
                // pass never crosses an extent boundary. A partRef of -1 means the entry's own
                // partition.
                while (idx < itemCount) {
                    ExtentDescriptor extent = items[idx];
                    int partition = extent.partRef;
                    long start = extent.block;
                    int available = (extent.offset + extent.length + sectorSize - 1) / sectorSize;
                    
                    if (partition == -1) {
                        partition = node.entryPartition;
                    }
                    if (skip >= available) {
                        skip -= available;
                        ++idx;
                        continue;
                    }
                    available -= skip;
                    
                    if (blocks > available) {
                        blocks = available;
                    }
                    long physical = reader.toPhysicalBlock(partition, start + (long)skip);
                    result = reader.readSegment(physical, blocks, buff2);

                    // On a read error the result carries a zero count and position is not
                    // advanced, even when earlier passes already filled part of the caller's
                    // buffer.
                    if (!result.isOk()) {
                        result.setValueIntRaw(0);
                        return result;
                    }
                    block += blocks;
                    count = blocks * sectorSize;
                    inBlock = 0;
                    break;
                }
            } else {
                // partial sectors go through the one-sector cache
                if (cachedBlock != block) {
                    ExtentDescriptor[] items = extents;
                    int itemCount = extents.length;
                    int skip = block;
                    int idx = 0;

                    while (idx < itemCount) {
                        ExtentDescriptor extent2 = items[idx];
                        int partition = extent2.partRef;
                        long start = extent2.block;
                        int available = (extent2.offset + extent2.length + sectorSize - 1) / sectorSize;

                        if (partition == -1) {
                            partition = node.entryPartition;
                        }
                        if (skip >= available) {
                            skip -= available;
                            ++idx;
                            continue;
                        }
                        long physical = reader.toPhysicalBlock(partition, start + (long)skip);
                        ByteSlice slice1 = new ByteSlice(buffer, 0);
                        result = reader.readSegment(physical, 1, slice1);

                        if (!result.isOk()) {
                            result.setValueIntRaw(0);
                            return result;
                        }
                        // cachedBlock is set only after a successful read, so after a failure the
                        // same block is read again on the next call.
                        cachedBlock = block;
                        break;
                    }
                }
                // A request that ends inside the cached sector leaves block unchanged so the next
                // read can reuse the cache; otherwise the rest of the sector is copied and the
                // walk moves on to the next block.
                if (inBlock + length < sectorSize) {
                    ByteUtils.copyInto(buff2, buffer, inBlock, length);
                    inBlock += length;
                    count = length;
                } else {
                    count = sectorSize - inBlock;
                    ByteUtils.copyInto(buff2, buffer, inBlock, sectorSize - inBlock);
                    ++block;
                    inBlock = 0;
                }
            }
            buff2.advance(count);
            length -= count;
            total += count;
        }
        // Position advances only after the whole request succeeds, by the clamped total, and that
        // total is also returned as the result value.
        position += total;
        result.setValueLong(total);

        return result;
    }
}
