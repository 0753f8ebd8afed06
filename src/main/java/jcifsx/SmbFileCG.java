/*
 * Each method casts its Object argument to jcifs' SmbFile and forwards the call unchanged.
 * @SneakyThrows lets the checked exceptions of those calls leave without being declared or
 * wrapped.
 */
package jcifsx;

import app.ops.SmbFileOperations;
import jcifs.smb.SmbFile;
import lombok.SneakyThrows;

/**
 * SmbFileOperations over jcifs' SmbFile. An SmbException (such as SmbAuthException) leaves
 * unchanged, so that MediaFile can tell it by its class.
 */
public class SmbFileCG implements SmbFileOperations {

    @Override
    @SneakyThrows
    public boolean exists(Object smbFile) {
        // Throws ClassCastException when the argument is not an SmbFile.
        return ((SmbFile) smbFile).exists();
    }

    @Override
    @SneakyThrows
    public long length(Object smbFile) {
        return ((SmbFile) smbFile).length();
    }

    @Override
    @SneakyThrows
    public boolean isFile(Object smbFile) {
        return ((SmbFile) smbFile).isFile();
    }
}
