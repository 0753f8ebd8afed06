/*
 * Builds FAT12, FAT16 and FAT32 images with mkfs.fat and mtools, sometimes edits their bytes
 * directly, then mounts them through Images and checks lookups, listings, lengths and reads
 * through MediaFile, ShareInputStream and ShareFile. poke, patchSlot and setFat12 change the image
 * file before it is mounted, so the mounted volume sees the edited bytes. names walks directories
 * through the partition's FileSystem instead of MediaFile, so the raw listing order and names can
 * be checked. Every test ends in tearDown's unmount, and the per-type loop also unmounts between
 * its own mounts.
 */
package jp.co.calvero.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.media.fs.MediaFile;
import app.media.fs.ShareFile;
import app.media.fs.ShareInputStream;
import standin.UsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class FatTest {
    /**
     * Partition path of the first volume on the first stick under Images.ROOT; paths below it are
     * appended after a slash.
     */
    private static final String VOLUME = Images.ROOT + "/USB#0.L0.Part0";

    /**
     * Runs after every test, failed ones included, so no plugged stick or cached state carries
     * into the next test.
     */
    @After
    public void tearDown() throws Exception {
        Images.unmount();
    }

    /** A FAT volume of the given type with 512-byte clusters, so that directories span clusters. */
    private static File format(int type) throws Exception {
        // At one 512-byte sector per cluster, 2, 8 and 40 MiB give roughly 4000, 16000 and 80000
        // clusters, which keeps each count inside the range mkfs.fat needs for the FAT type asked
        // for.
        File image = Images.blank(type == 12 ? 2 : type == 16 ? 8 : 40);
        Images.run(null, "mkfs.fat", "-F", String.valueOf(type), "-s", "1", image.getPath());
        return image;
    }

    /**
     * Runs the command as command -i image args, so each call names the image and the paths passed
     * refer to it as ::.
     */
    private static void mtools(File image, String command, String... args) throws Exception {
        List<String> line = new ArrayList<>(Arrays.asList(command, "-i", image.getPath()));
        line.addAll(Arrays.asList(args));
        Images.run(null, line.toArray(new String[0]));
    }

    @Test
    public void findsDescribesAndReadsFilesOnEachFatType() throws Exception {
        File data = Images.pattern(200000, 1);
        File small = Images.pattern(100, 2);
        File exact = Images.pattern(2 * 131072, 7);
        byte[] expected = Files.readAllBytes(data.toPath());
        // The same files and checks run once per FAT type, each pass on a fresh image.
        for (int type : new int[] {12, 16, 32}) {
            // Name.ext takes the hole that gap.bin leaves, then goes on after keep.bin.
            File image = format(type);
            mtools(image, "mmd", "::dir", "::dir/sub");
            mtools(image, "mcopy", Images.pattern(3000, 3).getPath(), "::dir/sub/gap.bin");
            mtools(image, "mcopy", small.getPath(), "::dir/sub/keep.bin");
            mtools(image, "mattrib", "+r", "::dir/sub/keep.bin");  // a read-only file is still a file
            // Deleting gap.bin only after keep.bin is written leaves its 6 clusters (3000 bytes
            // over 512-byte clusters) free in front of keep.bin, so Name.ext's chain has to split.
            mtools(image, "mdel", "::dir/sub/gap.bin");
            // On FAT32 the FSInfo hint is cleared, so where mcopy puts Name.ext does not depend on
            // it.
            if (type == 32) {
                poke(image, 512 + 492, 0xff, 0xff, 0xff, 0xff);  // FSInfo's next free cluster: unknown
            }
            mtools(image, "mcopy", data.getPath(), "::dir/sub/Name.ext");
            mtools(image, "mcopy", exact.getPath(), "::exact.bin");
            String chain = Images.run(null, "mshowfat", "-i", image.getPath(), "::dir/sub/Name.ext");
            // mshowfat prints the chain as ranges in angle brackets; two ranges side by side mean
            // Name.ext is fragmented, so the reads below cross a gap in the chain. The type starts
            // the message to tell which pass failed.
            assertTrue(type + chain, chain.contains("> <"));

            // With webPaths the partition path comes back with the FAT type appended, e.g.
            // USB#0.L0.Part0(FAT16); the plain mount that follows gives the paths used below.
            assertArrayEquals(new String[] {VOLUME + "(FAT" + type + ")"}, Images.mount(image, false, true));
            Images.unmount();
            Images.mount(image, false, false);
            String path = VOLUME + "/dir/sub/Name.ext";
            MediaFile file = new MediaFile(path);
            assertTrue(file.exists());
            assertTrue(file.isFile());
            assertEquals(expected.length, file.length());
            assertEquals("Name.ext", file.getName());
            assertEquals(type == 12 ? 2 : type == 16 ? 3 : 4, file.getMediaType());
            // Lookups ignore case in every segment.
            assertTrue(new MediaFile(VOLUME + "/DIR/Sub/name.EXT").isFile());
            assertEquals(100, new MediaFile(VOLUME + "/dir/sub/KEEP.BIN").length());
            assertFalse(new MediaFile(VOLUME + "/dir/sub/gap.bin").exists());
            assertFalse(new MediaFile(VOLUME + "/dir/none/Name.ext").exists());
            MediaFile dir = new MediaFile(VOLUME + "/dir/sub");
            assertTrue(dir.exists());
            assertFalse(dir.isFile());

            // One read asks for the whole file and must return all 200000 bytes across the
            // fragment; the stream is then at its end.
            try (ShareInputStream in = new ShareInputStream(new MediaFile(path))) {
                byte[] all = new byte[expected.length];
                assertEquals(expected.length, in.read(all));
                assertArrayEquals(expected, all);
                assertEquals(-1, in.read());
            }
            // 1000-byte reads: 200 of them end exactly on the last byte.
            assertArrayEquals(expected, Images.readAll(new MediaFile(path), 1000));
            // Two whole cache buffers, read in reads that don't divide them: the end of file
            // comes while a read still wants bytes.
            assertArrayEquals(Files.readAllBytes(exact.toPath()), Images.readAll(new MediaFile(VOLUME + "/exact.bin"), 3000));
            // Reading byte 0 and then skipping 150000 leaves the position at 150001.
            try (ShareInputStream in = new ShareInputStream(new MediaFile(path))) {
                assertEquals(expected[0] & 0xff, in.read());
                assertEquals(150000, in.skip(150000));
                assertEquals(expected[150001] & 0xff, in.read());
            }
            // 1000 + 130072 bytes fill exactly 131072; the third read asks for 131072 more, but
            // only 200000 - 131072 = 68928 remain, and it must return those instead of failing,
            // leaving nothing available.
            try (ShareInputStream in = new ShareInputStream(new MediaFile(path))) {
                byte[] part = new byte[131072];
                in.read(part, 0, 1000);
                in.read(part, 0, 130072);  // one whole cache buffer, then the rest past the cache
                assertEquals(expected.length - 131072, in.read(part, 0, 131072));
                assertEquals(0, in.available());
            }

            ShareFile share = new ShareFile(path, "r");
            assertEquals(expected.length, share.length());
            // Seeks go forward, back, then to 199500, whose 500 bytes end exactly at the end of
            // the file, so every read must return its full 500 bytes.
            for (int at : new int[] {140000, 700, 199500}) {
                share.seek(at);
                byte[] part = new byte[500];
                assertEquals(500, share.read(part));
                assertArrayEquals(Arrays.copyOfRange(expected, at, at + 500), part);
            }
            share.close();
            Images.unmount();
        }
    }

    /** Names as the volume's directory lists them, as the app walks them. */
    private static List<String> names(String path) {
        // Starts at the volume root's FileSystem and opens one segment at a time; the empty
        // segment that splitting a leading slash gives is skipped, so names(VOLUME) lists the
        // root.
        FileSystem dir = new MediaFile(path).partition.getHandle().getFileSystem();
        for (String segment : path.substring(VOLUME.length()).split("/")) {
            if (!segment.isEmpty()) {
                dir = dir.openPath(segment).getFileSystem();
            }
        }
        List<String> names = new ArrayList<>();
        // getRoot gives the first entry and nextSibling the next, with null ending the list;
        // entries come in the directory's own order, and a subdirectory's list starts with its .
        // and .. entries.
        for (FileMetadata entry = dir.getRoot(); entry != null; entry = dir.nextSibling(entry)) {
            names.add(entry.getName());
        }
        return names;
    }

    /**
     * Writes the low byte of each value at consecutive offsets from at.
     */
    private static void poke(File image, long at, int... values) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(image, "rw")) {
            raf.seek(at);
            for (int value : values) {
                raf.write(value);
            }
        }
    }

    /** Puts value at the given place of the directory slot whose 8.3 name is shortName. */
    private static void patchSlot(File image, String shortName, int at, int value) throws Exception {
        // Scans every 32-byte-aligned offset of the whole image and patches the first slot whose
        // 11 bytes equal the padded 8.3 name; at is relative to that slot and may be negative to
        // reach the slot before it, as 13 - 32 does for the long-name slot's checksum byte.
        byte[] bytes = Files.readAllBytes(image.toPath());
        byte[] name = shortName.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 32) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + 11), name)) {
                poke(image, i + at, value);
                return;
            }
        }
        // No matching slot means the image is not laid out as the test expects, so the test fails
        // at once.
        throw new AssertionError(shortName);
    }

    @Test
    public void directorySlotsGiveLongNamesWithTheirChecksumAndShortNamesWithTheirCase() throws Exception {
        File image = format(16);
        File small = Images.pattern(700, 4);
        mtools(image, "mmd", "::d");
        // "." and ".." then runs of 3 slots: the fifth run crosses from the first 16-slot cluster
        // into the second.
        List<String> runs = new ArrayList<>();
        // A 512-byte directory cluster holds 16 slots of 32 bytes, and each "File number N.bin"
        // takes two long-name slots and one 8.3 slot: the runs fill slots 2-4, 5-7, 8-10, 11-13,
        // 14-16 (slot 16 opens the second cluster) and 17-19.
        for (int i = 1; i <= 6; i++) {
            runs.add("File number " + i + ".bin");
            mtools(image, "mcopy", small.getPath(), "::d/" + runs.get(i - 1));
        }
        // The listing must give each of these names back with the case it was written in.
        for (String name : new String[] {"lower.txt", "base.TXT", "EXTN.txt", "UPPER.TXT", "A long file name.txt",
                "Bad sum name.txt"}) {
            mtools(image, "mcopy", small.getPath(), "::" + name);
        }
        // The long-name slot before BADSUM~1.TXT loses its checksum: only the 8.3 name stays.
        patchSlot(image, "BADSUM~1TXT", 13 - 32, 0);
        Images.mount(image, false, false);

        // Root entries come in creation order; Bad sum name.txt appears only under its 8.3 name
        // because its long-name slot no longer matches.
        assertEquals(Arrays.asList("d", "lower.txt", "base.TXT", "EXTN.txt", "UPPER.TXT", "A long file name.txt",
                "BADSUM~1.TXT"), names(VOLUME));
        List<String> inDir = names(VOLUME + "/d");
        // subList(2) drops the . and .. entries.
        assertEquals(runs, inDir.subList(2, inDir.size()));
        // Files 5 and 6 lie on and past the cluster boundary, so finding them reads the
        // directory's second cluster.
        assertEquals(700, new MediaFile(VOLUME + "/d/File number 5.bin").length());
        assertEquals(700, new MediaFile(VOLUME + "/d/File number 6.bin").length());
        assertFalse(new MediaFile(VOLUME + "/Bad sum name.txt").exists());
        assertArrayEquals(Files.readAllBytes(small.toPath()), Images.readAll(new MediaFile(VOLUME + "/d/File number 5.bin"), 4096));
        assertFalse(new ShortNameEncoder().encodeShortName(""));  // an empty short name is refused
    }

    /** A subdirectory whose cluster cannot be read fails to open, also when asked again. */
    @Test
    public void aDirectoryThatCannotBeReadFailsEachTime() throws Exception {
        File image = format(16);
        mtools(image, "mmd", "::lost");
        patchSlot(image, "LOST       ", 27, 0xff);  // its first cluster lies past the volume
        Images.mount(image, false, false);
        FileSystem root = new MediaFile(VOLUME).partition.getHandle().getFileSystem();
        // The second open must fail as well, so a failed open is never kept as a usable directory.
        assertFalse(root.openPath("lost").isOk());
        assertFalse(root.openPath("lost").isOk());
    }

    /** Sets the 12-bit entry of a cluster in every FAT of a FAT12 image. */
    private static void setFat12(File image, int cluster, int value) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(image, "rw")) {
            byte[] boot = new byte[512];
            raf.readFully(boot);
            // Boot sector fields, little-endian: reserved sectors at 14-15, FAT count at 16,
            // sectors per FAT at 22-23; sectors are taken as 512 bytes.
            int reserved = (boot[14] & 0xff) | (boot[15] & 0xff) << 8;
            int perFat = (boot[22] & 0xff) | (boot[23] & 0xff) << 8;
            for (int fat = 0; fat < boot[16]; fat++) {
                // A FAT12 entry starts at byte cluster*3/2 of the FAT: for cluster 1095 that is
                // byte 1642, and because 1095 is odd its 12 bits are the high ones of the 16-bit
                // word there.
                long at = (reserved + (long) fat * perFat) * 512 + cluster * 3 / 2;
                raf.seek(at);
                int pair = raf.read() | raf.read() << 8;
                // An even cluster owns the low 12 bits and keeps the top nibble; an odd cluster
                // owns the high 12 bits and keeps the bottom nibble, which belongs to its
                // neighbour.
                pair = (cluster & 1) == 0 ? (pair & 0xf000) | value : (pair & 0x000f) | value << 4;
                raf.seek(at);
                // The word goes back little-endian into each FAT copy, so all copies agree.
                raf.write(pair);
                raf.write(pair >> 8);
            }
        }
    }

    @Test
    public void fat12ChainsFollowPackedEntriesUpToTheEndMark() throws Exception {
        File image = format(12);
        // 1094 clusters from cluster 2: entries that straddle FAT sectors and FAT windows.
        File big = Images.pattern(560000, 5);
        mtools(image, "mcopy", big.getPath(), "::big.bin");
        mtools(image, "mcopy", Images.pattern(1000, 6).getPath(), "::cut.bin");
        // The chains are contiguous: big.bin holds clusters 2-1095 (560000 / 512 = 1093.75,
        // rounded up to 1094), so cut.bin's two clusters follow at 1096 and 1097.
        assertTrue(Images.run(null, "mshowfat", "-i", image.getPath(), "::big.bin", "::cut.bin")
                .contains("<2-1095>"));
        setFat12(image, 1095, 0xff8);       // any of 0xff8-0xfff ends a chain
        setFat12(image, 1097, 0x500);       // cut.bin's chain goes on past its size
        Images.mount(image, false, false);

        // The 4096-byte reads cross many clusters and must end cleanly at the 0xff8 mark.
        assertArrayEquals(Files.readAllBytes(big.toPath()), Images.readAll(new MediaFile(VOLUME + "/big.bin"), 4096));
        // The length comes from the directory entry and stays 1000, but opening a stream fails
        // because the chain does not end where the size says.
        assertEquals(1000, new MediaFile(VOLUME + "/cut.bin").length());
        assertThrows(FileNotFoundException.class, () -> new ShareInputStream(new MediaFile(VOLUME + "/cut.bin")));
    }
}
