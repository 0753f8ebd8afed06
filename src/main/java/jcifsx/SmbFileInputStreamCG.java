/*
 * Adapts one jcifs SmbFileInputStream, passed in as an untyped handle, to FileStreamOperations.
 * Most methods cast the handle and forward to the matching InputStream call, so end of file gives
 * -1 as InputStream defines it. available instead reads two private fields of the jcifs stream by
 * reflection. @SneakyThrows lets checked exceptions pass without being declared.
 */
package jcifsx;

import app.ops.FileStreamOperations;
import java.lang.reflect.Field;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import lombok.SneakyThrows;

/**
 * FileStreamOperations over jcifs' SmbFileInputStream, the handle. Failures leave as the
 * IOException jcifs throws.
 */
public class SmbFileInputStreamCG implements FileStreamOperations {

    /** Reads one byte. */
    @Override
    @SneakyThrows
    public int read(Object handle) {
        return ((SmbFileInputStream) handle).read();
    }

    @Override
    @SneakyThrows
    public int readInto(Object handle, byte[] buffer) {
        return ((SmbFileInputStream) handle).read(buffer);
    }

    @Override
    @SneakyThrows
    public long skip(Object handle, long count) {
        return ((SmbFileInputStream) handle).skip(count);
    }

    @Override
    @SneakyThrows
    public void closeHandle(Object handle) {
        ((SmbFileInputStream) handle).close();
    }

    /**
     * The bytes left in the file, as a local file stream gives them; jcifs' own available() is 0
     * for files. Its stream keeps the file and the position in the fields file and fp.
     */
    @Override
    @SneakyThrows
    public int available(Object handle) {
        // A missing field, for example under another jcifs layout, throws NoSuchFieldException out
        // of this method through @SneakyThrows.
        Field file = SmbFileInputStream.class.getDeclaredField("file");
        Field fp = SmbFileInputStream.class.getDeclaredField("fp");
        file.setAccessible(true);
        fp.setAccessible(true);
        // Bytes left = file length - read position; for a 10000-byte file read to 4000, this gives
        // 6000.
        long left = ((SmbFile) file.get(handle)).length() - fp.getLong(handle);
        // Clamped because available() returns an int; a 3 GiB remainder gives Integer.MAX_VALUE.
        return left > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) left;
    }

    @Override
    @SneakyThrows
    public int readRange(Object handle, byte[] buffer, int offset, int length) {
        return ((SmbFileInputStream) handle).read(buffer, offset, length);
    }
}
