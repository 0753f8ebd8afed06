/*
 * Checks that a caller-supplied StreamOpener becomes a volume under ROOT/WEB0 whose files read
 * through MediaFile and ShareInputStream.
 */
package app.media.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import jp.co.calvero.filesystem.StreamOpener;

public class WebSourceTest {
    private static final String ROOT = "/mnt/media";

    /** The caller's part: a source over named byte arrays. */
    private static StreamOpener source(Map<String, byte[]> files) {
        // Returns null for an unknown path, which MediaFile reports as a missing file. Otherwise
        // it returns a file whose size is the array length and whose openAt starts offset bytes
        // in.
        return path -> {
            byte[] data = files.get(path);
            if (data == null) {
                return null;
            }
            StreamOpener.OpenedFile file = new StreamOpener.OpenedFile() {
                @Override
                public InputStream open() {
                    return new ByteArrayInputStream(data);
                }

                @Override
                public InputStream openAt(long offset) {
                    // The cast cannot lose bits for an offset within the array, whose length is an
                    // int.
                    return new ByteArrayInputStream(data, (int) offset, data.length - (int) offset);
                }
            };
            file.size = data.length;
            return file;
        };
    }

    @Test
    public void sourceFilesReadThroughMediaFile() throws Exception {
        byte[] movie = new byte[3000];
        for (int i = 0; i < movie.length; i++) {
            movie[i] = (byte) (i * 7 + i / 256);
        }
        StreamOpener opener = source(Map.of("/movie.ts", movie, "/a.txt", new byte[] {1, 2}));
        // With one opener, its files appear under WEB0: /mnt/media/WEB0/movie.ts reaches the
        // opener as /movie.ts.
        MediaFile.initDevices(null, new StreamOpener[] {opener}, false, ROOT, false);

        MediaFile file = new MediaFile(ROOT + "/WEB0/movie.ts");
        assertTrue(file.exists());
        assertTrue(file.isFile());
        assertEquals(3000, file.length());
        assertEquals(10, file.getMediaType());
        try (ShareInputStream in = new ShareInputStream(file)) {
            assertArrayEquals(movie, in.readAllBytes());
        }
        try (ShareInputStream in = new ShareInputStream(file)) {
            byte[] head = new byte[100];
            assertEquals(100, in.read(head));
            assertEquals(1000, in.skip(1000));
            // After 100 bytes read and 1000 skipped the position is 1100, so 3000 - 1100 = 1900
            // bytes remain.
            assertEquals(1900, in.available());
            assertArrayEquals(Arrays.copyOfRange(movie, 1100, 3000), in.readAllBytes());
        }
        assertFalse(new MediaFile(ROOT + "/WEB0/missing.ts").exists());
    }
}
