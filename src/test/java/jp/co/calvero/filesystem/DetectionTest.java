/*
 * Builds disk images with sfdisk and mkfs.fat, mounts them through Images.mount and checks which
 * volume paths come back. The paths are USB plus a volume index counted from 0 in probe order. An
 * image without a recognised volume yields an empty array. tearDown unmounts after each test, and
 * tests that mount twice unmount in between.
 */
package jp.co.calvero.filesystem;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.UsbStick;

/** Detection of the volumes on a USB stick, through UsbBotDev, the stand-in, MediaDrive and FsDetector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class DetectionTest {
    private static final String USB = Images.ROOT + "/USB#0.L0.Part";
    private static final String BASIC_DATA = "EBD0A0A2-B9E5-4433-87C0-68B6B72699C7";

    @After
    public void tearDown() throws Exception {
        Images.unmount();
    }

    /** An image of the given size with the sfdisk layout, and a FAT file system at each start. */
    private static File partitioned(int mib, String layout, int... starts) throws Exception {
        // mib is the image size in MiB, and layout is the script sfdisk reads; each start is a
        // sector number.
        File image = Images.blank(mib);
        Images.run(layout, "sfdisk", "-q", image.getPath());
        for (int start : starts) {
            // mkfs.fat takes --offset in 512-byte sectors and the trailing 2048 as a count of 1
            // KiB blocks, so each file system fills 2 MiB, exactly a 4096-sector partition.
            Images.run(null, "mkfs.fat", "--offset", Integer.toString(start), image.getPath(), "2048");
        }
        return image;
    }

    @Test
    public void findsEachVolumeOfEachLayout() throws Exception {
        File plain = Images.blank(8);
        // Without a partition table, the whole image is one FAT16 volume.
        Images.run(null, "mkfs.fat", "-F", "16", "-s", "2", plain.getPath());
        assertArrayEquals(new String[] {USB + "0"}, Images.mount(plain, false, false));
        Images.unmount();

        // The extended entry spans sectors 8192 to 28672. The entries starting at 10240 and 16384
        // lie inside it and become logical partitions, giving three FAT volumes in all.
        File mbr = partitioned(16, "label: dos\nstart=2048,size=4096,type=6\nstart=8192,size=20480,type=5\n"
                + "start=10240,size=4096,type=6\nstart=16384,size=4096,type=6\n", 2048, 10240, 16384);
        assertArrayEquals(new String[] {USB + "0", USB + "1", USB + "2"}, Images.mount(mbr, false, false));
        Images.unmount();

        File gpt = partitioned(16, "label: gpt\nstart=2048,size=4096,type=" + BASIC_DATA + "\nstart=8192,size=4096,type="
                + BASIC_DATA + "\n", 2048, 8192);
        assertArrayEquals(new String[] {USB + "0", USB + "1"}, Images.mount(gpt, false, false));
        Images.unmount();

        assertArrayEquals(new String[0], Images.mount(Images.blank(4), false, false));
    }

    @Test
    public void mbrChainIsFollowedOnlyFromTheFirstExtendedEntry() throws Exception {
        // A primary FAT after the extended entry in sector 0 is not probed; the logical one is.
        File image = partitioned(16, "label: dos\nstart=2048,size=8192,type=5\nstart=12288,size=4096,type=6\n"
                + "start=4096,size=4096,type=6\n", 4096, 12288);
        assertArrayEquals(new String[] {USB + "0"}, Images.mount(image, false, false));
    }

    @Test
    public void gptTakesOnlyBasicDataEntriesWithGoodChecksums() throws Exception {
        // The first entry carries a type other than BASIC_DATA, so only the second is taken,
        // numbered 0.
        File image = partitioned(16, "label: gpt\nstart=2048,size=4096,type=0FC63DAF-8483-4772-8E79-3D69D8E47DE4\n"
                + "start=8192,size=4096,type=" + BASIC_DATA + "\n", 2048, 8192);
        assertArrayEquals(new String[] {USB + "0"}, Images.mount(image, false, false));
        Images.unmount();

        // A changed entry no longer matches the entry array's checksum: nothing is mounted.
        try (RandomAccessFile raf = new RandomAccessFile(image, "rw")) {
            // With 512-byte sectors, the GPT entry array starts at sector 2, and byte 56 of an
            // entry begins its UTF-16 name, so only the first entry's name changes.
            raf.seek(2 * 512 + 56);
            raf.write('X');
        }
        // The backup array at the end of the image still matches, yet nothing is expected, so the
        // detector must not fall back to it.
        assertArrayEquals(new String[0], Images.mount(image, false, false));
    }
}
