/*
 * Attaches disk images as USB sticks through the UsbStick shadow, starts PlayerActivity, and
 * checks which volumes its scanner lists and how the progress and permission dialogs behave. start
 * answers the file-list request with nothing. finishScan runs the main looper, waits for the
 * scanner thread and runs the looper again. listed, also used by FileListTest, reads the
 * ListView's items. Mount state lives in Images, so tearDown unmounts after each test.
 */
package jp.co.calvero.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.calvero.filesystem.Images;
import standin.UsbMounter;
import standin.UsbPermissionDialog;
import standin.UsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStick.class, UsbPermissionDialog.class, UsbMounter.class})
public class ScanTest {
    @After
    public void tearDown() throws Exception {
        Images.unmount();
    }

    /** A 16 MiB disk with an MBR and two FAT volumes: FAT16 (6 MiB), then FAT12. */
    static File twoFatVolumes() throws Exception {
        File image = Images.blank(16);
        // An MBR whose partition 1 starts at sector 2048 and is 12288 sectors long (6 MiB of
        // 512-byte sectors), type 6. Partition 2 runs from sector 14336 = 2048 + 12288 to the end,
        // type 1.
        Images.run("label: dos\n2048,12288,6\n14336,,1\n", "sfdisk", "-q", image.getPath());
        // mkfs.fat takes the offset in sectors and the size in KiB. 6144 KiB fills partition 1,
        // and 9216 KiB is what remains of 16 MiB after 7 MiB (14336 sectors).
        Images.run(null, "mkfs.fat", "-F", "16", "-s", "1", "--offset", "2048", image.getPath(), "6144");
        Images.run(null, "mkfs.fat", "-F", "12", "--offset", "14336", image.getPath(), "9216");
        return image;
    }

    /** Starts the player with the usbmounter app serving nothing. */
    static PlayerActivity start() {
        // A reply with no list ends the file listing after one request, which leaves only the scan
        // running.
        UsbMounter.serve(null, 1);
        return Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    /** Lets the running scan end and its results reach the screen. */
    static void finishScan(PlayerActivity player) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The scan runs on its own thread and its results come back through the main looper, so
        // the looper is idled again after the join. The null check covers the case where no thread
        // was started.
        if (player.scanner.thread != null) {
            player.scanner.thread.join(60000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen lists. */
    static List<String> listed(PlayerActivity player) {
        // The list is the first child of the activity's content view, and its items are strings.
        ListView view = (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            items.add((String) view.getItemAtPosition(i));
        }
        return items;
    }

    @Test
    public void twoFatVolumesAreListedInOrderAfterTheProgressDialogCloses() throws Exception {
        UsbStick.attach(twoFatVolumes(), false, true);
        PlayerActivity player = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        finishScan(player);
        assertFalse(dialog.isShowing());
        // Partitions appear in disk order, before SMB.
        assertEquals(Arrays.asList("USB#0.L0.Part0", "USB#0.L0.Part1", "SMB"), listed(player));
    }

    @Test
    public void withoutStickNoVolumeIsListedAndNoDialogStays() throws Exception {
        PlayerActivity player = start();
        finishScan(player);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no stick there may be no progress dialog at all, or one that has already closed.
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(Arrays.asList("SMB"), listed(player));
    }

    @Test
    public void stickWithoutPermissionIsAskedForItFirst() throws Exception {
        File image = Images.blank(8);
        Images.run(null, "mkfs.fat", "-F", "16", "-s", "2", image.getPath());
        UsbDevice device = UsbStick.attach(image, false, false);
        PlayerActivity player = start();
        finishScan(player);
        // Without permission, the first scan asks for this device and lists no volume. Granting it
        // runs a scan that lists the volume and clears the request.
        assertEquals(device, UsbPermissionDialog.asking());
        assertEquals(Arrays.asList("SMB"), listed(player));
        UsbPermissionDialog.answer(true);
        finishScan(player);
        assertNull(UsbPermissionDialog.asking());
        assertEquals(Arrays.asList("USB#0.L0.Part0", "SMB"), listed(player));
    }

    @Test
    public void countEntriesCountsTheAttachedMassStorageDevices() throws Exception {
        UsbStick.attach(Images.blank(1), false, true);
        UsbStick.attach(Images.blank(1), false, false);
        PlayerActivity player = start();
        finishScan(player);
        // Both sticks are counted, including the one without permission.
        assertEquals(2, player.scanner.countUsbDevices());
    }

    // The rules the scan rests on.

    /**
     * Every media type gets an entry (the player type it maps to is not kept), and a path already
     * listed is not added again.
     */
    @Test
    public void entriesKeepEachMediaTypeOnceForEachPath() throws Exception {
        UsbStick.attach(twoFatVolumes(), false, true);
        PlayerActivity player = start();
        finishScan(player);
        // Entries are loaded a second time after the scan, and the list is still exactly three
        // types, 3, 2 and 7, so entries already present aren't added twice.
        player.scanner.loadEntries(true);
        List<Integer> types = new ArrayList<>();
        for (UsbDeviceScanner.ScanEntry entry : player.scanner.entries) {
            types.add(entry.media.getMediaType());
        }
        assertEquals(Arrays.asList(3, 2, 7), types);
    }
}
