/*
 * Tests exFAT reading through MediaFile, ShareInputStream and ShareFile on images built by
 * ExFatImage. setUp builds a directory, dir, holding a 300000-byte file chained through the FAT
 * and a 200001-byte NoFatChain file, and fsck.exfat approves the image. Each test then mounts it,
 * some after further edits. Other tests cover entry times, the boot region checksum, damaged sets,
 * two-cluster directories and an unreadable directory.
 */
package jp.co.calvero.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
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
public class ExFatTest {
    private static final String VOLUME = Images.ROOT + "/USB#0.L0.Part0";
    private static final String CHAINED = VOLUME + "/dir/clip.mp4";
    private static final String CONTIGUOUS = VOLUME + "/DIR/Holiday Movie Part 01.ts";

    private ExFatImage image;
    private int dir;
    private byte[] chained;
    private byte[] contiguous;

    /** dir holds clip.mp4, chained in runs of 8 clusters in reverse order, and a NoFatChain file. */
    @Before
    public void setUp() throws Exception {
        image = new ExFatImage();
        dir = image.allocate(1);
        // The zeroed cluster reads as an empty directory and gets an end-of-chain FAT entry;
        // attributes 0x10 mark a directory.
        image.store(new byte[image.clusterSize], new int[] {dir}, true);
        image.addSet(new int[] {image.root}, "dir", 0x10, 0x01, dir, image.clusterSize);
        chained = data(300_000, 1);
        // Ceiling division: 300000 bytes over 4096-byte clusters needs 74 clusters.
        int[] clusters = new int[(chained.length + image.clusterSize - 1) / image.clusterSize];
        // Rounded up to whole runs of 8, this takes 80 clusters.
        int base = image.allocate((clusters.length + 7) / 8 * 8);
        for (int i = 0; i < clusters.length; i++) {
            // Cluster i lands in run 73/8 - i/8 counted from base. i = 0..7 take base+72..79, i =
            // 30 takes base+54, and i = 72 and 73 take base+0 and base+1, so the chain jumps
            // backwards between runs.
            clusters[i] = base + ((clusters.length - 1) / 8 - i / 8) * 8 + i % 8;
        }
        image.store(chained, clusters, true);
        image.addSet(new int[] {dir}, "clip.mp4", 0x20, 0x01, clusters[0], chained.length);
        contiguous = data(200_001, 2);
        clusters = new int[(contiguous.length + image.clusterSize - 1) / image.clusterSize];
        base = image.allocate(clusters.length);
        for (int i = 0; i < clusters.length; i++) {
            clusters[i] = base + i;
        }
        image.store(contiguous, clusters, false);
        // Flags 0x03 add NoFatChain to 0x01, so the 49 consecutive clusters get no FAT entries.
        // CONTIGUOUS spells the directory DIR, so its reads also exercise a case-blind lookup.
        image.addSet(new int[] {dir}, "Holiday Movie Part 01.ts", 0x20, 0x03, base, contiguous.length);
        image.check();
    }

    @After
    public void tearDown() throws Exception {
        image.close();
        Images.unmount();
    }

    private static byte[] data(int size, int seed) throws Exception {
        return java.nio.file.Files.readAllBytes(Images.pattern(size, seed).toPath());
    }

    @Test
    public void filesOnAnExFatStickAreFoundAndReadWithSeeks() throws Exception {
        assertArrayEquals(new String[] {VOLUME}, Images.mount(image.file, false, false));
        MediaFile file = new MediaFile(CHAINED);
        assertTrue(file.exists());
        assertTrue(file.isFile());
        assertEquals(chained.length, file.length());
        assertEquals("clip.mp4", file.getName());
        assertEquals(5, file.getMediaType());
        // Differs from an existing name only in its extension.
        assertFalse(new MediaFile(VOLUME + "/dir/clip.mkv").exists());
        for (Object[] each : new Object[][] {{CHAINED, chained}, {CONTIGUOUS, contiguous}}) {
            String path = (String) each[0];
            byte[] expected = (byte[]) each[1];
            assertArrayEquals(expected, Images.readAll(new MediaFile(path), 50_000));
            try (InputStream in = new ShareInputStream(new MediaFile(path))) {
                // 70001 is 17 * 4096 + 369, so the skip ends mid-cluster and the read continues
                // from there.
                assertEquals(70_001, in.skip(70_001));
                assertArrayEquals(Arrays.copyOfRange(expected, 70_001, 75_000), readN(in, 4_999));
            }
            ShareFile share = new ShareFile(path, "r");
            assertEquals(expected.length, share.length());
            // Offsets in mid-file, exactly at the second cluster's start, and in the last 1000
            // bytes, reading up to the file's end.
            for (int at : new int[] {123_457, 4_096, expected.length - 1_000}) {
                share.seek(at);
                byte[] got = new byte[1_000];
                assertEquals(1_000, share.read(got));
                assertArrayEquals(Arrays.copyOfRange(expected, at, at + 1_000), got);
            }
            share.close();
        }
    }

    /**
     * Entry times as exFAT keeps them: 40 and more seconds, more than 127 hundredths and the
     * offset of summer time come back as they were.
     */
    @Test
    public void entryTimesConvertBothWays() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 2025-07-11 12:34:40 and 150 hundredths, at UTC+2
            DosDateTime time = DosDateTime.fromRawFields(0x5AEB6454, (byte) 150, (byte) 0x88);
            // 150 hundredths add 1.5 seconds, so 40 becomes 41 seconds and 500 milliseconds.
            assertEquals(41, time.second);
            assertEquals(500, time.millisecond);
            byte[] hundredths = new byte[1];
            byte[] offset = new byte[1];
            assertEquals(0x5AEB6454, time.toRawFields(hundredths, offset));
            assertEquals((byte) 150, hundredths[0]);
            // 0x88 is the valid bit 0x80 plus 8 quarter hours, which is UTC+2.
            assertEquals((byte) 0x88, offset[0]);
        } finally {
            // The default zone is shared by the whole process, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void webPathsMarkTheVolumeExFat() throws Exception {
        // With the third argument true, the returned path carries the file-system type in
        // parentheses.
        assertEquals(VOLUME + "(EXFAT)", Images.mount(image.file, false, true)[0]);
    }

    /**
     * Bytes 0x6A, 0x6B (volume flags) and 0x70 (percent in use) are outside the sum, the rest of
     * sectors 0-10 inside; the sum rotates and adds, also where the addition carries into bit 31.
     */
    @Test
    public void bootRegionChecksumGuardsTheMount() throws Exception {
        byte[] region = image.read(0, 12 * 512);
        // Both changed bytes lie outside the sum, so changing them must not break the mount.
        region[0x6A] = 2;
        region[0x70] = 50;
        int at = 10 * 512;
        int sum = ExFatImage.bootSum(region, at);
        // Each byte is chosen so that adding it to the rotated sum gives a low byte of 0xFF with
        // no carry. The rotations carry those ones round to the top bits until the sum is all
        // ones.
        while (sum != -1) {
            int rotated = Integer.rotateRight(sum, 1);
            region[at++] = (byte) (0xFF - (rotated & 0xFF));
            sum = rotated + (region[at - 1] & 0xFF);
        }
        // Rotating the all-ones sum leaves it all ones, so adding 1 wraps it to 0; the reader must
        // drop that carry the same way.
        region[at] = 1;
        sum = ExFatImage.bootSum(region, 11 * 512);
        // Sector 11 holds the sum repeated in every 4-byte word.
        for (int i = 11 * 512; i < region.length; i += 4) {
            ByteUtils.writeIntLE(region, i, sum);
        }
        image.write(0, region, 0, region.length);
        // The same 12 sectors also go to the backup boot region at sector 12.
        image.write(region.length, region, 0, region.length);
        image.check();
        assertEquals(1, Images.mount(image.file, false, false).length);
        Images.unmount();
        // This byte is inside the summed sectors, so the stored checksums no longer match and
        // nothing mounts, even though the backup copy still matches.
        image.write(10 * 512 + 300, new byte[] {1}, 0, 1);
        assertEquals(0, Images.mount(image.file, false, false).length);
    }

    /** A set is listed only when its checksum and the hash of its up-cased name both match. */
    @Test
    public void entrySetsFailingChecksumOrNameHashAreSkipped() throws Exception {
        // The 37 characters need three name entries; the lookup below uses different case for the
        // Greek, Latin and é letters.
        image.addSet(new int[] {dir}, "\u03b1\u03b2\u03b3 Greek Name Of Three Entries \u00e9.mkv", 0x20, 0x01, 0, 0);
        // fsck.exfat runs only before the damaged sets are written.
        image.check();
        long badSum = image.addSet(new int[] {dir}, "bad-sum.mp4", 0x20, 0x01, 0, 0);
        // Overwrites the set checksum at bytes 2 and 3.
        image.write(badSum + 2, new byte[] {0x12, 0x34}, 0, 2);
        long badHash = image.addSet(new int[] {dir}, "bad-hash.mp4", 0x20, 0x01, 0, 0);
        byte[] set = image.read(badHash, 96);
        // Flips the low bit of the name hash, then recomputes the set checksum so that only the
        // hash is wrong.
        set[36] ^= 1;
        ByteUtils.writeShortLE(set, 2, ExFatImage.checksum(set, 96, 2));
        image.write(badHash, set, 0, 96);
        // Written after both damaged sets, so finding it shows the listing continues past them.
        image.addSet(new int[] {dir}, "after.mp4", 0x20, 0x01, 0, 0);
        Images.mount(image.file, false, false);
        assertTrue(new MediaFile(VOLUME + "/dir/\u0391\u0392\u0393 greek name of three entries \u00c9.MKV").exists());
        assertFalse(new MediaFile(VOLUME + "/dir/bad-sum.mp4").exists());
        assertFalse(new MediaFile(VOLUME + "/dir/bad-hash.mp4").exists());
        assertTrue(new MediaFile(VOLUME + "/dir/after.mp4").exists());
    }

    /**
     * Directories of two clusters, one chained through the FAT in reverse order and one NoFatChain,
     * list every set, also the set that straddles the clusters.
     */
    @Test
    public void directoriesSpanningClustersFollowChainOrNoFatChain() throws Exception {
        int chainedDir = image.allocate(2);
        int flatDir = image.allocate(2);
        // The chained directory starts at the higher cluster, and the FAT links it back to the
        // lower; the flat one runs forward under NoFatChain.
        int[][] dirs = {{chainedDir + 1, chainedDir}, {flatDir, flatDir + 1}};
        image.store(new byte[2 * image.clusterSize], dirs[0], true);
        image.store(new byte[2 * image.clusterSize], dirs[1], false);
        image.addSet(new int[] {image.root}, "chained", 0x10, 0x01, dirs[0][0], 2 * image.clusterSize);
        image.addSet(new int[] {image.root}, "flat", 0x10, 0x03, dirs[1][0], 2 * image.clusterSize);
        for (int[] each : dirs) {
            // Every name here needs 3 entries (96 bytes), and a cluster holds 128 slots. Set 42
            // therefore fills slots 126 to 128 and straddles the two clusters, with 41 and 43 on
            // either side.
            for (int i = 0; i < 50; i++) {
                image.addSet(each, "f" + i + ".mp4", 0x20, 0x01, 0, 0);
            }
        }
        image.check();
        Images.mount(image.file, false, false);
        for (String name : new String[] {"chained", "flat"}) {
            for (int i : new int[] {0, 41, 42, 43, 49}) {
                MediaFile file = new MediaFile(VOLUME + "/" + name + "/f" + i + ".mp4");
                assertTrue(name + i, file.exists() && file.isFile());
            }
        }
    }

    /** A directory whose cluster cannot be read fails to open, also when asked again. */
    @Test
    public void aDirectoryThatCannotBeReadFailsEachTime() throws Exception {
        // The offset of cluster 0x100000 lies about 4 GiB into the image, far past the end of the
        // 8 MiB file, so the directory cannot be read.
        image.addSet(new int[] {image.root}, "lost", 0x10, 0x01, 0x100000, image.clusterSize);
        Images.mount(image.file, false, false);
        FileSystem root = new MediaFile(VOLUME).partition.getHandle().getFileSystem();
        assertFalse(root.openPath("lost").isOk());
        // A failed open must leave nothing behind that lets a second open succeed.
        assertFalse(root.openPath("lost").isOk());
    }

    private static byte[] readN(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        // Requires a single read call to return all n bytes.
        assertEquals(n, in.read(b, 0, n));
        return b;
    }
}
