package jcifsx;

import app.ops.FileStreamOperations;
import java.io.IOException;
import java.lang.reflect.Field;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * FileStreamOperations over jcifs' SmbFileInputStream, the handle. Failures leave as the
 * IOException jcifs throws.
 */
public class SmbFileInputStreamCG implements FileStreamOperations {

    /** Reads one byte. */
    @Override
    public int getHandle(Object file) {
        try {
            return ((SmbFileInputStream) file).read();
        } catch (IOException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public int readInto(Object handle, byte[] buffer) {
        try {
            return ((SmbFileInputStream) handle).read(buffer);
        } catch (IOException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public long skip(Object handle, long count) {
        try {
            return ((SmbFileInputStream) handle).skip(count);
        } catch (IOException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public void closeHandle(Object handle) {
        try {
            ((SmbFileInputStream) handle).close();
        } catch (IOException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * The bytes left in the file, as a local file stream gives them; jcifs' own available() is 0
     * for files. Its stream keeps the file and the position in the fields file and fp.
     */
    @Override
    public int available(Object handle) {
        try {
            Field file = SmbFileInputStream.class.getDeclaredField("file");
            Field fp = SmbFileInputStream.class.getDeclaredField("fp");
            file.setAccessible(true);
            fp.setAccessible(true);
            long left = ((SmbFile) file.get(handle)).length() - fp.getLong(handle);
            return left > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) left;
        } catch (IOException | ReflectiveOperationException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public int readRange(Object handle, byte[] buffer, int offset, int length) {
        try {
            return ((SmbFileInputStream) handle).read(buffer, offset, length);
        } catch (IOException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }
}
