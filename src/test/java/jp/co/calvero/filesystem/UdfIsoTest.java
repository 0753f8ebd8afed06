/*
 * Builds ISO 9660 and UDF images with genisoimage, mkudffs and udfclient, mounts each through
 * Images on a disc or disk unit, and checks that MediaFile, ShareInputStream and ShareFile find
 * dir/LONG and read back its bytes. tree lays out the source files, iso and udf turn that tree
 * into an image, and checkFiles mounts the image, checks it and unmounts it. The later tests patch
 * raw descriptor bytes in an image before mounting it, to reach cases the tools don't produce. The
 * mount is state held in Images, so every mount needs an unmount.
 */
package jp.co.calvero.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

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
public class UdfIsoTest {
    /**
     * Path of the first partition of the first USB unit; every lookup below starts here.
     */
    private static final String VOLUME = Images.ROOT + "/USB#0.L0.Part0";
    /**
     * Longer than 8.3 and holding spaces, so the plain ISO 9660 name genisoimage records for it
     * differs, and only Joliet or UDF names match it.
     */
    private static final String LONG = "A long Joliet name, well past eight dot three.bin";
    /**
     * Name of the entry a disc unit shows for the whole image, checked in
     * wholeDiscEntryCoversTheDisc.
     */
    private static final String IMAGE = "BD_DVD_MEDIA_IMAGE.iso";

    @After
    public void tearDown() throws Exception {
        // checkFiles unmounts only when it passes; this also unmounts when an assertion stops a
        // test midway, so the next test doesn't find an image still mounted.
        Images.unmount();
    }

    /** A tree of dir/LONG (several sectors) and dir/small.txt, with extra names in dir/many. */
    private static File tree(int many) throws Exception {
        // Each call makes a fresh temporary tree. With many = 40, the long names in dir/many take
        // more than one 2048-byte sector of Joliet records, which directoryRecordsSpanSectors
        // relies on.
        File root = Files.createTempDirectory("tree").toFile();
        File dir = new File(root, "dir");
        new File(dir, "many").mkdirs();
        // 9000 bytes span five 2048-byte sectors or eighteen 512-byte blocks, so the reads below
        // cross sector and block boundaries.
        Files.copy(Images.pattern(9000, 1).toPath(), new File(dir, LONG).toPath());
        Files.write(new File(dir, "small.txt").toPath(), "tiny".getBytes());
        for (int i = 0; i < many; i++) {
            // Each file holds the single byte i; the tests only look at the names.
            Files.write(new File(dir, "many/entry number " + i + " with a name of some length").toPath(), new byte[] {(byte) i});
        }
        return root;
    }

    private static File iso(String... options) throws Exception {
        File image = File.createTempFile("iso", ".iso");
        image.deleteOnExit();
        // Sized for the four fixed arguments, the options and one last slot for the tree. For
        // example, iso("-udf", "-J") gives 4 + 2 + 1 = 7 entries, with the tree path at index 6.
        String[] command = Arrays.copyOf(new String[] {"genisoimage", "-quiet", "-o", image.getPath()}, 4 + options.length + 1);
        System.arraycopy(options, 0, command, 4, options.length);
        command[command.length - 1] = tree(40).getPath();
        Images.run(null, command);
        return image;
    }

    /** A UDF image of the given block size made by mkudffs, with the tree put in by udfclient. */
    private static File udf(int blockSize, String... options) throws Exception {
        // mkudffs formats this existing blank file in place; the image path must be the last
        // argument, so the options go between.
        File image = Images.blank(8);
        // The uuid and label given here reappear in the volume name that udfclient is told to cd
        // into below, so they must change together.
        String[] command = Arrays.copyOf(new String[] {"mkudffs", "-b", "" + blockSize, "-m", "hd", "-u", "0123456789abcdef", "-l", "DISK"},
                9 + options.length + 1);
        System.arraycopy(options, 0, command, 9, options.length);
        command[command.length - 1] = image.getPath();
        Images.run(null, command);
        // Only dir/small.txt and dir/LONG go into the UDF image; tree(0) leaves dir/many empty,
        // and it isn't copied.
        File from = new File(tree(0), "dir");
        // The script is fed to udfclient. It enters the volume, creates dir and puts the two files
        // from the local tree; LONG is quoted because it holds spaces.
        Images.run("cd 0123456789abcdefLinuxUDF:DISK:DISK:LinuxUDF\nmkdir dir\ncd dir\nlcd " + from + "\nput small.txt\nput \"" + LONG
                + "\"\nquit\n", "udfclient", "-W", image.getPath());
        return image;
    }

    private static byte[] read(MediaFile file, long skip, int length) throws Exception {
        try (ShareInputStream in = new ShareInputStream(file)) {
            // The skip must cover the whole distance in one call; a short skip fails the test
            // rather than being retried.
            assertEquals(skip, in.skip(skip));
            byte[] data = new byte[length];
            int done = 0;
            // Reads until length bytes arrive or read returns 0 or -1. A short stream gives a
            // shorter array, which then fails the caller's assertArrayEquals.
            for (int n; done < length && (n = in.read(data, done, length - done)) > 0; ) {
                done += n;
            }
            return Arrays.copyOf(data, done);
        }
    }

    /** The checks of a job: names, sizes and type of dir/LONG, and its bytes through both readers. */
    private static void checkFiles(File image, boolean disc, int mediaType) throws Exception {
        Images.mount(image, disc, false);
        byte[] expected = Files.readAllBytes(Images.pattern(9000, 1).toPath());
        // Looked up in upper case while the image stores mixed case, so finding it shows that the
        // lookup ignores case.
        MediaFile file = new MediaFile(VOLUME + "/dir/" + LONG.toUpperCase());
        assertTrue(file.exists());
        assertTrue(file.isFile());
        assertEquals(9000, file.length());
        // The callers pass 9 for ISO images and 8 for UDF ones.
        assertEquals(mediaType, file.getMediaType());
        assertFalse(new MediaFile(VOLUME + "/dir/missing.bin").exists());
        assertArrayEquals(expected, read(file, 0, 9000));
        // Skipping 2500 and reading 4500 bytes ends at 7000, crossing the 4096 and 6144 boundaries
        // of 2048-byte sectors.
        assertArrayEquals(Arrays.copyOfRange(expected, 2500, 7000), read(file, 2500, 4500));
        assertArrayEquals("tiny".getBytes(), read(new MediaFile(VOLUME + "/dir/small.txt"), 0, 4));
        ShareFile share = new ShareFile(file, "r");
        byte[] part = new byte[3000];
        // A forward seek followed by a backward one. 5000..8000 crosses 6144, then 100..3100
        // crosses 2048, so the reader must not rely on its last position.
        share.seek(5000);
        assertEquals(3000, share.read(part));
        assertArrayEquals(Arrays.copyOfRange(expected, 5000, 8000), part);
        share.seek(100);
        assertEquals(3000, share.read(part));
        assertArrayEquals(Arrays.copyOfRange(expected, 100, 3100), part);
        share.close();
        // Unmounting lets the same image be mounted again on the other unit, as the first two
        // tests do.
        Images.unmount();
    }

    /** Writes bytes into the image at the given position. */
    private static void patch(File image, long position, byte... bytes) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.seek(position);
            file.write(bytes);
        }
    }

    private static int intLE(byte[] data, int at) {
        // The top byte needs no mask because its sign bits are shifted out past bit 31; the bytes
        // 00 10 00 00 give 4096.
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | data[at + 3] << 24;
    }

    private static byte[] bytesLE(int value) {
        // Inverse of intLE: 4096 gives 00 10 00 00.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    @Test
    public void isoWithJolietReadsOnDiscAndDiskUnits() throws Exception {
        File image = iso("-J");
        // One Joliet image, read on both kinds of unit, gives media type 9 both times.
        checkFiles(image, true, 9);
        checkFiles(image, false, 9);
    }

    /** genisoimage -udf makes a bridge: UDF (2048-byte blocks) wins on the disc unit. */
    @Test
    public void udfReadsOnDiscAndDiskUnits() throws Exception {
        // First the bridge image on a disc unit, then a pure mkudffs image with 512-byte blocks on
        // a disk unit; both must read as UDF, type 8.
        checkFiles(iso("-udf", "-J"), true, 8);
        checkFiles(udf(512, "--noefe"), false, 8);
    }

    @Test
    public void wholeDiscEntryCoversTheDisc() throws Exception {
        File iso = iso("-J");
        // Runs for a plain ISO image and a UDF bridge image. The entry must be as long as the
        // image file and match it byte for byte.
        for (File image : new File[] {iso, iso("-udf")}) {
            Images.mount(image, true, false);
            MediaFile whole = new MediaFile(VOLUME + "/" + IMAGE);
            assertTrue(whole.isFile());
            assertEquals(image.length(), whole.length());
            byte[] disc = Files.readAllBytes(image.toPath());
            assertArrayEquals(Arrays.copyOf(disc, (int) whole.length()), read(whole, 0, (int) whole.length()));
            Images.unmount();
        }
    }

    /** The bridge's UDF uses 2048-byte blocks, which a 512-byte disk unit can't hold: ISO wins there. */
    @Test
    public void bridgeImageOnDiskUnitMountsAsIso() throws Exception {
        Images.mount(iso("-udf", "-J"), false, false);
        // Here LONG is looked up in its own case.
        assertEquals(9, new MediaFile(VOLUME + "/dir/" + LONG).getMediaType());
        assertTrue(new MediaFile(VOLUME + "/dir/" + LONG).isFile());
    }

    /** A read of no bytes at a sector boundary succeeds with nothing read. */
    @Test
    public void isoReadOfNoBytes() throws Exception {
        Images.mount(iso("-J"), true, false);
        // Walks from the mounted partition's handle to the file system of dir, a FileTree for this
        // ISO image, so the read below goes under the MediaFile layer.
        FileTree dir = (FileTree) new MediaFile(VOLUME).partition.getHandle().getFileSystem().openPath("dir").getFileSystem();
        // small.txt's data starts on a sector boundary, and a zero-length read there must report
        // success with 0.
        Result result = dir.openStream(dir.findEntryByName("small.txt")).getStream().read(new byte[1], 0, 0);
        assertTrue(result.isOk());
        assertEquals(0, result.getValueInt());
    }

    /** Joliet levels 1-3 (escapes %/@, %/C, %/E) give the long names; another escape keeps ISO names. */
    @Test
    public void jolietLevelsAreDetectedByTheirEscape() throws Exception {
        // Each pass makes a new image because the patch changes it; D is the one escape that must
        // leave LONG unfound.
        for (char level : "@CED".toCharArray()) {
            File image = iso("-J");
            // genisoimage puts the primary descriptor in sector 16 and the Joliet supplementary
            // one in 17. Its escape sequences start at offset 88, so byte 90 is the third escape
            // character.
            patch(image, 17 * 2048 + 90, (byte) level);
            Images.mount(image, true, false);
            assertEquals("level " + level, level != 'D', new MediaFile(VOLUME + "/dir/" + LONG).isFile());
            Images.unmount();
        }
    }

    /**
     * Records of a directory spanning several sectors are all found, past the zero padding at the
     * end of each sector and a sector of zeros at the start of the extent.
     */
    @Test
    public void directoryRecordsSpanSectors() throws Exception {
        File image = iso("-J");
        byte[] data = Files.readAllBytes(image.toPath());
        // Offset 156 of the Joliet descriptor holds its root directory record. Within that record,
        // offset 2 is the little-endian extent location in sectors and offset 10 the little-endian
        // data length.
        int root = 17 * 2048 + 156;
        int location = intLE(data, root + 2);
        int length = intLE(data, root + 10);
        // Copies the root directory's records to one sector past the image's end, leaving the
        // sector at data.length as a gap; for a 300-sector image the copy lands at sector 301.
        patch(image, data.length + 2048L, Arrays.copyOfRange(data, location * 2048, location * 2048 + length));
        // Points the root at the gap sector and lengthens it by one sector, so the reader meets a
        // whole empty sector before the first record. With 300 sectors this gives location 300 and
        // length + 2048.
        patch(image, root + 2, bytesLE(data.length / 2048));
        patch(image, root + 10, bytesLE(length + 2048));
        Images.mount(image, true, false);
        assertTrue(new MediaFile(VOLUME + "/dir/" + LONG).isFile());
        // dir/many's 40 records reach past one sector, so each one found shows that reading
        // continues past sector padding.
        for (int i = 0; i < 40; i++) {
            assertTrue(new MediaFile(VOLUME + "/dir/many/entry number " + i + " with a name of some length").isFile());
        }
    }

    /** Directories held in the entry itself (inicb) or by short or long allocation descriptors. */
    @Test
    public void udfAllocationDescriptorsAreFollowed() throws Exception {
        // Each pass builds a fresh 512-byte-block image with a different allocation descriptor
        // form and repeats every check in checkFiles.
        for (String ad : new String[] {"--ad=inicb", "--ad=short", "--ad=long"}) {
            checkFiles(udf(512, "--noefe", ad), false, 8);
        }
    }

    /**
     * A UDF stream opened again reads the new file, not the old one's cached sector or extents; on
     * a node without a file entry (at the space bitmap) or whose size passes its entry's extents,
     * it reads no more than the entry holds.
     */
    @Test
    public void udfStreamReadsNoMoreThanItsEntry() throws Exception {
        Images.mount(udf(512, "--noefe"), false, false);
        // As in isoReadOfNoBytes, this reaches through the partition's handle to dir's
        // UdfFileSystem so it can drive ExtentStream directly.
        UdfFileSystem dir = (UdfFileSystem) new MediaFile(VOLUME).partition.getHandle().getFileSystem().openPath("dir").getFileSystem();
        FileInfo small = dir.findNodeByName("small.txt");
        // The two altered copies differ only in entryLocation or size, so any change in how they
        // read comes from those fields alone.
        FileInfo none = (FileInfo) small.clone();
        none.entryLocation = 0;
        FileInfo grown = (FileInfo) small.clone();
        grown.size = 9000;
        // One stream is opened on three nodes in turn, and each open must drop the sector and
        // extents cached from the one before.
        ExtentStream stream = (ExtentStream) dir.openStream(small).getStream();
        byte[] data = new byte[100];
        // small.txt gives its 4 bytes. The same stream reopened on LONG must then return LONG's
        // first 100 bytes, not small.txt's cached sector.
        assertEquals(4, stream.read(data, 0, 4).getValueInt());
        stream.open(dir, dir.findNodeByName(LONG));
        assertEquals(100, stream.read(data, 0, 100).getValueInt());
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(Images.pattern(9000, 1).toPath()), 100), data);
        stream.open(dir, none);
        // A node with no file entry reads as status 12, both on a reused stream and on a fresh
        // ExtentStream.
        assertEquals(12, stream.read(data, 0, 100).getStatus());
        assertEquals(12, new ExtentStream().open(dir, none).getStream().read(data, 0, 100).getStatus());
        stream.open(dir, grown);
        // Offset 512 lies past the one block that small.txt's extents cover, so the read there
        // gets status 12 even though size claims 9000.
        stream.seek(512);
        assertEquals(12, stream.read(data, 0, 100).getStatus());
    }

    /**
     * A UDF 2.50 metadata partition (second partition map) holding the file set descriptor and the
     * root: its metadata file maps metadata block 0 to physical block 0 and blocks 1.. to 0.., so
     * each lookup crosses from the first extent (one block long) into the second.
     */
    @Test
    public void udfMetadataPartitionMapsBlocks() throws Exception {
        File image = udf(512, "--noefe");
        byte[] data = Files.readAllBytes(image.toPath());
        // Sector 256 holds the anchor volume descriptor pointer. Its offset 20 is the main volume
        // descriptor sequence's location in blocks, turned here into a byte offset with 512-byte
        // blocks.
        int sequence = intLE(data, 256 * 512 + 20) * 512;
        int volume = sequence;
        // Steps block by block to tag identifier 6, the logical volume descriptor; the next loop
        // finds 5, the partition descriptor. Only the low byte of each tag identifier is compared.
        while (data[volume] != 6) {
            volume += 512;
        }
        int partition = sequence;
        while (data[partition] != 5) {
            partition += 512;
        }
        // Partition start and length in blocks, at offsets 188 and 192. The metadata file's entry
        // goes in the partition's last block, length - 1.
        int start = intLE(data, partition + 188);
        int metadataFile = intLE(data, partition + 192) - 1;
        // The file set descriptor's block, from the long_ad at offset 248 of the logical volume
        // descriptor, which holds the location at 252 and the partition reference at 256.
        int fileSet = intLE(data, volume + 252);
        // A type 2 partition map 64 bytes long, with its identifier at 5 and the metadata file
        // location at 40. It goes at 446, right after the 6-byte type 1 map that opens the map
        // table at 440.
        byte[] map = new byte[64];
        map[0] = 2;
        map[1] = 64;
        System.arraycopy("*UDF Metadata Partition".getBytes(), 0, map, 5, 23);
        System.arraycopy(bytesLE(metadataFile), 0, map, 40, 4);
        patch(image, volume + 446, map);
        // Sets two partition maps. The file set descriptor moves to partition 1 and one block
        // further on, since metadata block n + 1 maps to physical block n.
        patch(image, volume + 268, (byte) 2);
        patch(image, volume + 252, bytesLE(fileSet + 1));
        patch(image, volume + 256, (byte) 1);
        // The root directory ICB sits at offset 400 of the file set descriptor, with its location
        // at 404 and partition reference at 408; it is moved the same way.
        int root = (start + fileSet) * 512 + 400;
        patch(image, root + 4, bytesLE(intLE(data, root + 4) + 1));
        patch(image, root + 8, (byte) 1);
        // A file entry: tag identifier 261 (bytes 5 and 1), descriptor version 2, file type 250
        // (metadata file) in the ICB tag, and 16 bytes of short allocation descriptors from 176.
        byte[] entry = new byte[192];
        entry[0] = (byte) 261;
        entry[1] = 1;
        entry[2] = 2;
        entry[27] = (byte) 250;
        entry[172] = 16;
        // The first extent is 512 bytes at block 0, so metadata block 0 is physical block 0. The
        // second is metadataFile blocks, again from block 0, so metadata block 1 is physical 0, 2
        // is 1, and so on.
        System.arraycopy(bytesLE(512), 0, entry, 176, 4);
        System.arraycopy(bytesLE(metadataFile * 512), 0, entry, 184, 4);
        // Tag checksum at byte 4: the sum of tag bytes 0..15 except byte 4, kept to one byte by
        // the byte addition.
        for (int i = 0; i < 16; i++) {
            entry[4] += i == 4 ? 0 : entry[i];
        }
        // Written at the partition's last block, where the new map says the metadata file is.
        patch(image, (start + metadataFile) * 512L, entry);
        checkFiles(image, false, 8);
    }
}
