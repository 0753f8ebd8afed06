/*
 * Formats an 8 MiB exFAT image and then edits it by hand. The constructor reads the geometry from
 * the boot sector and finds the allocation bitmap. allocate hands out cluster numbers, store fills
 * and marks them, and addSet links a name to them in a directory. Callers allocate, store, add the
 * set, then call check so that fsck.exfat confirms the edits agree.
 */
package jp.co.calvero.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An exFAT image made by mkfs.exfat, into which entry sets (file 0x85, stream extension 0xC0,
 * file name 0xC1, with set checksum and name hash) and file clusters are written directly, FAT
 * and allocation bitmap included. check() runs fsck.exfat over the result.
 */
final class ExFatImage implements AutoCloseable {
    final File file;
    final RandomAccessFile raf;
    final int clusterSize;
    final int root;
    private final long fat;
    private final long heap;
    private final long bitmap;
    private int next;

    ExFatImage() throws Exception {
        file = Images.blank(8);
        Images.run(null, "mkfs.exfat", "-c", "4K", file.getPath());
        raf = new RandomAccessFile(file, "rw");
        byte[] boot = read(0, 512);
        // Byte 108 holds the sector size as a power of two, and byte 109 holds sectors per cluster
        // the same way: shifts 9 and 3 give 512 and 4096.
        int sector = 1 << boot[108];
        clusterSize = sector << boot[109];
        // The FAT offset at byte 80 and the heap offset at byte 88 are in sectors; byte 96 is the
        // root directory's first cluster.
        fat = (long) ByteUtils.readIntLE(boot, 80) * sector;
        heap = (long) ByteUtils.readIntLE(boot, 88) * sector;
        root = ByteUtils.readIntLE(boot, 96);
        byte[] dir = read(offset(root), clusterSize);
        int slot = 0;
        // Scans the root's first cluster for the allocation bitmap entry, type 0x81, whose first
        // cluster sits 20 bytes into the entry.
        while ((dir[slot * 32] & 0xFF) != 0x81) {
            slot++;
        }
        bitmap = offset(ByteUtils.readIntLE(dir, slot * 32 + 20));
        next = root + 1;
    }

    long offset(int cluster) {
        // Cluster numbers start at 2, so cluster 5 lies at heap + 3 * 4096 with 4 KiB clusters.
        return heap + (long) (cluster - 2) * clusterSize;
    }

    byte[] read(long at, int length) throws IOException {
        byte[] b = new byte[length];
        raf.seek(at);
        raf.readFully(b);
        return b;
    }

    void write(long at, byte[] b, int off, int length) throws IOException {
        raf.seek(at);
        raf.write(b, off, length);
    }

    /** Takes n free clusters from the heap, in order. */
    int allocate(int n) {
        // Clusters are never freed or checked against the heap size: with next at 6, allocate(3)
        // returns 6 and leaves next at 9.
        next += n;
        return next - n;
    }

    /** Writes the data over the clusters and marks them in the bitmap; chained, the FAT links them. */
    void store(byte[] data, int[] clusters, boolean chained) throws IOException {
        for (int i = 0; i < clusters.length; i++) {
            int c = clusters[i];
            write(offset(c), data, i * clusterSize, Math.min(clusterSize, data.length - i * clusterSize));
            // Bit (c - 2) of the bitmap belongs to cluster c; for c = 13 that is bit 3 of byte 1.
            byte[] bits = read(bitmap + (c - 2) / 8, 1);
            bits[0] |= 1 << (c - 2) % 8;
            write(bitmap + (c - 2) / 8, bits, 0, 1);
            if (chained) {
                byte[] link = new byte[4];
                // The last cluster's FAT entry gets -1, the all-ones end-of-chain mark. Unchained
                // data leaves the FAT untouched, so its set must carry the NoFatChain flag.
                ByteUtils.writeIntLE(link, 0, i + 1 < clusters.length ? clusters[i + 1] : -1);
                write(fat + 4L * c, link, 0, 4);
            }
        }
    }

    /** Appends an entry set after the last entry of a directory and returns its byte offset. */
    long addSet(int[] dir, String name, int attributes, int flags, int first, long size)
            throws IOException {
        // One file entry, one stream extension and one name entry per 15 characters: clip.mp4 (8
        // characters) takes 3 entries, and a 24-character name takes 4.
        int count = 2 + (name.length() + 14) / 15;
        byte[] set = new byte[count * 32];
        set[0] = (byte) 0x85;
        set[1] = (byte) (count - 1);
        set[4] = (byte) attributes;
        ByteUtils.writeIntLE(set, 8, 0x5A8B6000);
        set[32] = (byte) 0xC0;
        set[33] = (byte) flags;
        set[35] = (byte) name.length();
        ByteUtils.writeShortLE(set, 36, hash(name));
        for (int i = 0; i < 8; i++) {
            // Offsets 40 and 56 are the stream extension's valid data length and data length, both
            // set to size; offset 52 is its first cluster.
            set[40 + i] = set[56 + i] = (byte) (size >> 8 * i);
        }
        ByteUtils.writeIntLE(set, 52, first);
        for (int i = 0; i < name.length(); i++) {
            set[64 + i / 15 * 32] = (byte) 0xC1;
            ByteUtils.writeShortLE(set, 66 + i / 15 * 32 + i % 15 * 2, name.charAt(i));
        }
        // The checksum covers every byte of the set except its own field at bytes 2 and 3, so it
        // must be written last.
        ByteUtils.writeShortLE(set, 2, checksum(set, set.length, 2));
        int slot = 0;
        // The first slot whose type byte is 0 marks the directory's end; the set goes there and
        // may run into the next cluster of dir.
        while (read(slotOffset(dir, slot), 1)[0] != 0) {
            slot++;
        }
        for (int i = 0; i < count; i++) {
            write(slotOffset(dir, slot + i), set, i * 32, 32);
        }
        return slotOffset(dir, slot);
    }

    private long slotOffset(int[] dir, int slot) {
        // With 4 KiB clusters a cluster holds 128 slots, so slot 130 lies 64 bytes into dir[1].
        return offset(dir[slot / (clusterSize / 32)]) + slot % (clusterSize / 32) * 32;
    }

    /** The exFAT rotate-and-add sum, 16 bits, leaving out the two bytes at skip. */
    static int checksum(byte[] b, int length, int skip) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            if (i != skip && i != skip + 1) {
                // Because & binds looser than +, the mask cuts the whole rotated sum back to 16
                // bits.
                sum = ((sum & 1) << 15) + (sum >>> 1) + (b[i] & 0xFF) & 0xFFFF;
            }
        }
        return sum;
    }

    static int hash(String name) {
        byte[] b = new byte[name.length() * 2];
        for (int i = 0; i < name.length(); i++) {
            ByteUtils.writeShortLE(b, 2 * i, Character.toUpperCase(name.charAt(i)));
        }
        // Characters are up-cased with Character.toUpperCase and hashed as UTF-16LE; a skip of -2
        // leaves no byte out.
        return checksum(b, b.length, -2);
    }

    /** The 32-bit boot region sum over the first length bytes, leaving out 0x6A, 0x6B and 0x70. */
    static int bootSum(byte[] region, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            if (i != 0x6A && i != 0x6B && i != 0x70) {
                sum = Integer.rotateRight(sum, 1) + (region[i] & 0xFF);
            }
        }
        return sum;
    }

    /** Runs fsck.exfat without repair, which fails on a bad set, hash, chain or bitmap. */
    void check() throws Exception {
        // Flushes the writes made through raf before fsck.exfat reads the file.
        raf.getFD().sync();
        Images.run(null, "fsck.exfat", "-n", file.getPath());
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
