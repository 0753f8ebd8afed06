package jcifsx;

import app.ops.SmbFileOperations;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * SmbFileOperations over jcifs' SmbFile. An SmbException (such as SmbAuthException) leaves
 * unchanged, so that MediaFile can tell it by its class.
 */
public class SmbFileCG implements SmbFileOperations {

    @Override
    public boolean exists(Object smbFile) {
        try {
            return ((SmbFile) smbFile).exists();
        } catch (SmbException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public long length(Object smbFile) {
        try {
            return ((SmbFile) smbFile).length();
        } catch (SmbException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public boolean isFile(Object smbFile) {
        try {
            return ((SmbFile) smbFile).isFile();
        } catch (SmbException e) {
            throw SmbFileCG.<RuntimeException>sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
