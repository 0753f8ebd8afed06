/*
 * Helpers shared by the filesystem tests: they create image and data files in the temp directory,
 * run external tools on them, and mount an image as the app would, by attaching it with UsbStick
 * and handing its transport to MediaFile.loadNativeLibrary. mount and unmount come in pairs, and
 * readAll reads through the same stream class the app uses.
 */
package jp.co.calvero.filesystem;

import android.hardware.usb.UsbDevice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import app.media.fs.MediaFile;
import app.media.fs.ShareInputStream;
import standin.UsbStick;

/** Test images made with Debian's tools, and their mounting through the USB stick stand-in. */
public final class Images {
    /**
     * Mount root; USB partition paths start with ROOT + "/USB#".
     */
    public static final String ROOT = "/mnt/media";

    private Images() {
    }

    /** A file of zeros of the given size in MiB. */
    public static File blank(int mib) throws IOException {
        File file = File.createTempFile("image", ".img");
        file.deleteOnExit();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Only the length is set; nothing is written here, and the formatting tools write what
            // they need.
            raf.setLength(mib * 1024L * 1024L);
        }
        return file;
    }

    /** Runs a command and fails with its output when it fails; input, if given, goes to its stdin. */
    public static String run(String input, String... command) throws IOException, InterruptedException {
        // Error output is merged into the normal output, so a failure message shows both.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // MTOOLS_SKIP_CHECK=1 makes mtools skip its sanity checks of the image; the other tools
        // ignore it.
        builder.environment().put("MTOOLS_SKIP_CHECK", "1");
        Process process = builder.start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        }
        // stdin is closed in every case, so a tool that reads it sees end of input instead of
        // waiting.
        process.getOutputStream().close();
        // The output is read to its end before waitFor, so a tool with a lot of output cannot
        // block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }

    /** A file of the given size whose bytes follow a pattern that differs per seed. */
    public static File pattern(int size, int seed) throws IOException {
        File file = File.createTempFile("data", ".bin");
        file.deleteOnExit();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 31 alone repeats every 256 bytes (bytes 0 and 256 both equal seed); the i / 509
            // term adds one more every 509 bytes, and the seed makes each file differ, so
            // misplaced blocks show up.
            data[i] = (byte) (i * 31 + i / 509 + seed);
        }
        java.nio.file.Files.write(file.toPath(), data);
        return file;
    }

    /** The file's bytes, read through a ShareInputStream in reads of the given size. */
    public static byte[] readAll(MediaFile file, int chunk) throws IOException {
        try (ShareInputStream in = new ShareInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] bytes = new byte[chunk];
            // The loop stops at the first read returning 0 or -1; chunk sizes that don't divide
            // the file exercise a short last read.
            for (int n; (n = in.read(bytes, 0, chunk)) > 0; ) {
                out.write(bytes, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Plugs a stick holding the image in, with permission, and returns its transport. */
    public static UsbBotDev plug(File image, boolean disc) throws IOException {
        UsbDevice device = UsbStick.attach(image, disc, true);
        return new UsbBotDev(RuntimeEnvironment.getApplication(), device);
    }

    /**
     * Mounts the image as the app does (MediaFile.loadNativeLibrary over the stick's transport) and
     * returns the partition paths of its volumes (without an SMB root that an earlier test made
     * ready).
     */
    public static String[] mount(File image, boolean disc, boolean webPaths) throws IOException {
        // Both statics are set on every mount, so no test depends on what an earlier one left.
        UsbBotDev.debugEnabled = false;
        Settings.enabled = true;
        // A single transport from a freshly plugged stick; webPaths is passed through and decides
        // whether the returned paths carry the filesystem type.
        MediaFile.loadNativeLibrary(new EntryFilter[] {plug(image, disc)}, true, ROOT, webPaths);
        return java.util.Arrays.stream(MediaFile.getPartitionPaths()).filter(p -> p.startsWith(ROOT + "/USB#")).toArray(String[]::new);
    }

    /** Releases what the mounts made and unplugs the sticks. */
    public static void unmount() throws IOException {
        MediaFile.clearCache();
        UsbStick.detachAll();
    }
}
