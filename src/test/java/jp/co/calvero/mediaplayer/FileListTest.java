/*
 * Drives the file-list exchange with the usbmounter app, answered in chunks by the UsbMounter
 * shadow, and checks PlayerApiReceiver's done flag and the names the screen shows. startServing
 * sets what the shadow will answer before the activity starts, then idles the main looper so every
 * chunk request and reply is handled before the assertions.
 */
package jp.co.calvero.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.UsbMounter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbMounter.class)
public class FileListTest {
    private static final List<String> NAMES = Arrays.asList("a.mp4", "b.mp4", "c.mp3", "d.mkv", "e.jpg");

    private static PlayerActivity startServing(List<String> names, int chunkSize) {
        UsbMounter.serve(names, chunkSize);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void theWholeListArrivesChunkByChunkAndIsShownOnce() {
        PlayerActivity player = startServing(NAMES, 2);
        // Five names at two per chunk take three requests, 0, 1 and 2, the last one holding only
        // e.jpg.
        assertEquals(Arrays.asList(0, 1, 2), UsbMounter.requests());
        assertTrue(PlayerApiReceiver.fileListDone);
        assertEquals(Arrays.asList("SMB", "a.mp4", "b.mp4", "c.mp3", "d.mkv", "e.jpg"), ScanTest.listed(player));
    }

    // The rules the listing rests on.

    @Test
    public void aReplyWithoutListEndsTheListing() {
        PlayerActivity player = startServing(null, 2);
        // A reply with no list stops after the first request and leaves fileListDone false.
        assertEquals(Arrays.asList(0), UsbMounter.requests());
        assertFalse(PlayerApiReceiver.fileListDone);
        assertEquals(Arrays.asList("SMB"), ScanTest.listed(player));
    }

    @Test
    public void aRestartDropsTheOldListingAndIsNotDoneUntilTheNewOneEnds() {
        PlayerActivity player = startServing(NAMES, 3);
        UsbMounter.serve(Arrays.asList("x.mp4", "y.mp4"), 1);
        // Restarting clears the old names at once, before the looper runs; the new two-name list
        // then arrives in one-name chunks.
        PlayerApiReceiver.start(player, true);
        assertFalse(PlayerApiReceiver.fileListDone);
        assertTrue(PlayerApiReceiver.getFileNames().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayerApiReceiver.fileListDone);
        assertEquals(Arrays.asList("SMB", "x.mp4", "y.mp4"), ScanTest.listed(player));
    }
}
