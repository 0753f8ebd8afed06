/*
 * Builds NTFS images with mkntfs and ntfscp, mounts them through Images and checks lookups and
 * exact reads, including a sparse tail and a root directory large enough to need index blocks. Two
 * more tests feed hand-built bytes straight to MftRecord, IndexBlock and FileRecord. image always
 * adds MANY small clips after the named files, so every image has a large root directory.
 */
package jp.co.calvero.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.media.fs.MediaFile;
import app.media.fs.ShareFile;
import standin.UsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class NtfsTest {
    /**
     * The trailing slash lets file names be appended directly; mount returns the path without it,
     * hence the substring when comparing.
     */
    private static final String VOLUME = Images.ROOT + "/USB#0.L0.Part0/";
    private static final int MANY = 120;

    @After
    public void tearDown() throws Exception {
        Images.unmount();
    }

    /** An 8 MiB NTFS image with the given cluster size, holding name -> file pairs and MANY small files. */
    private static File image(String clusterSize, Object... files) throws Exception {
        File image = Images.blank(8);
        // -F allows formatting a plain file and -Q skips zeroing; sectors are 512 bytes and the
        // cluster size is the one given.
        Images.run(null, "mkntfs", "-F", "-Q", "--sector-size", "512", "-c", clusterSize, image.getPath());
        // files alternates name and File; they are copied in that order, so the first one gets the
        // first user MFT record.
        for (int i = 0; i < files.length; i += 2) {
            Images.run(null, "ntfscp", image.getPath(), ((File) files[i + 1]).getPath(), (String) files[i]);
        }
        File small = Images.pattern(40, 9);
        for (int i = 0; i < MANY; i++) {
            Images.run(null, "ntfscp", image.getPath(), small.getPath(), "clip-number-" + i + ".mp4");
        }
        return image;
    }

    @Test
    public void filesOnAnNtfsStickAreFoundAndReadExactly() throws Exception {
        File small = Images.pattern(300, 1);
        File big = Images.pattern(300000, 2);
        File holed = Images.pattern(90000, 3);
        File image = image("4096", "holed.mp4", holed, "small.mp4", small, "big.mp4", big);
        // holed.mp4 (the first user record, 64) grows to 500000 bytes with a sparse run after its data
        Images.run(null, "ntfstruncate", image.getPath(), "64", "0x80", "500000");
        // The expected content becomes the original 90000 bytes padded with zeros to 500000, the
        // size the sparse range reads as.
        Files.write(holed.toPath(), Arrays.copyOf(Files.readAllBytes(holed.toPath()), 500000));
        assertArrayEquals(new String[] {VOLUME.substring(0, VOLUME.length() - 1)}, Images.mount(image, false, false));
        assertFalse(new MediaFile(VOLUME + "missing.mp4").exists());

        // SMALL.mp4 checks a case-insensitive lookup, and getName must give back the name as it
        // was asked for.
        String[] names = {"holed.mp4", "SMALL.mp4", "big.mp4"};
        File[] files = {holed, small, big};
        for (int f = 0; f < files.length; f++) {
            byte[] bytes = Files.readAllBytes(files[f].toPath());
            String name = names[f];
            MediaFile file = new MediaFile(VOLUME + name);
            assertTrue(file.exists());
            assertTrue(file.isFile());
            assertEquals(bytes.length, file.length());
            assertEquals(name, file.getName());
            assertEquals(6, file.getMediaType());
            // 70000-byte reads: big.mp4 takes 4 full reads and one of 20000, and holed.mp4 crosses
            // from its data into the sparse run.
            assertArrayEquals(bytes, Images.readAll(file, 70000));

            ShareFile share = new ShareFile(file, "r");
            // Offsets go past the middle, back to near the start, then to 100 before the end, so
            // the last read ends exactly at end of file.
            for (int pos : new int[] {bytes.length / 2 + 3, 17, bytes.length - 100}) {
                byte[] got = new byte[100];
                share.seek(pos);
                assertEquals(100, share.read(got));
                assertArrayEquals(name + " at " + pos, Arrays.copyOfRange(bytes, pos, pos + 100), got);
            }
            share.close();
        }
    }

    @Test
    public void indexEntriesAcrossIndexBlocksAreAllListed() throws Exception {
        // 512-byte clusters: each 4096-byte INDX record spans 8 clusters, each 1024-byte MFT record 2
        String[] paths = Images.mount(image("512"), false, true);
        // The webPaths mount tags the path with (NTFS).
        assertTrue(paths[0], paths[0].endsWith("(NTFS)"));
        for (int i = 0; i < MANY; i++) {
            // All 120 names must be found, so the entries of every index block are reached.
            assertTrue("clip " + i, new MediaFile(paths[0] + "/clip-number-" + i + ".mp4").isFile());
        }
    }

    @Test
    public void updateSequenceFixupsPutBackTheLastBytesOfEachStride() {
        byte[] record = new byte[1024];
        ByteUtils.writeIntLE(record, 0, 0x454C4946); // FILE
        ByteUtils.writeShortLE(record, 4, 0x30); // update sequence array: number, then 2 strides
        ByteUtils.writeShortLE(record, 6, 3);
        // Update sequence array at 0x30: the number 0x0707, then the saved words 0x1111 and 0x2222
        // for the ends of the two 512-byte strides.
        ByteUtils.writeIntLE(record, 0x30, 0x11110707);
        ByteUtils.writeShortLE(record, 0x34, 0x2222);
        ByteUtils.writeShortLE(record, 0x14, 0x38); // a resident $DATA across the first stride's end
        // One $DATA attribute (type 0x80) at 0x38 of length 0x1D0 ends at 0x208, past the first
        // stride's end at 0x200; -1 there ends the attribute list.
        ByteUtils.writeIntLE(record, 0x38, 0x80);
        ByteUtils.writeIntLE(record, 0x3C, 0x1D0);
        ByteUtils.writeIntLE(record, 0x38 + 0x1D0, -1);
        // Both stride ends hold the sequence number, as a record read from disk does.
        ByteUtils.writeShortLE(record, 0x1FE, 0x0707);
        ByteUtils.writeShortLE(record, 0x3FE, 0x0707);
        // The copy is taken first because MftRecord restores the stride ends of record in place.
        byte[] index = record.clone();

        // Finding the attribute needs those bytes back; the next asserts show the stride ends now
        // hold the saved words.
        assertTrue(new MftRecord(null, record, 0).findAttribute(0x80) != null);
        assertEquals(0x1111, ByteUtils.readUnsignedShortLE(record, 0x1FE));
        assertEquals(0x2222, ByteUtils.readUnsignedShortLE(record, 0x3FE));

        byte[] torn = index.clone();
        // applyFixups on the untouched copy must produce the same bytes MftRecord did.
        assertTrue(IndexBlock.applyFixups(index, 0));
        assertArrayEquals(record, index);
        // A stride end that no longer holds 0x0707 marks the record as torn, and applyFixups
        // refuses it.
        torn[0x3FE] = 0;
        assertFalse(IndexBlock.applyFixups(torn, 0));
    }

    @Test
    public void runListsDecodeToClusterExtentsWithSparseAndBackwardRuns() {
        byte[] attribute = new byte[0x60];
        attribute[8] = 1; // non-resident, run list at 0x40
        attribute[32] = 0x40;
        byte[] runs = {0x21, 0x10, 0x00, 0x01, 0x01, 0x08, 0x11, 0x04, (byte) 0xF0, 0x31, 0x20, 0x00, 0x02, 0x00, 0};
        System.arraycopy(runs, 0, attribute, 0x40, runs.length);
        StringBuilder got = new StringBuilder();
        // Each extent prints as its hex start, '+', and its length in clusters.
        for (Extent extent : new FileRecord(attribute, 0).getExtents()) {
            got.append(Long.toHexString(extent.start)).append('+').append(extent.length).append(' ');
        }
        // 0x100 forward, a hole that leaves the position, 16 back, 0x200 forward
        assertEquals("100+16 0+8 f0+4 2f0+32 ", got.toString());
    }
}
