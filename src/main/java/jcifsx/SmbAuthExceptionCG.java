/*
 * Casts the argument to jcifs' SmbException and returns its NT status; any other class throws
 * ClassCastException.
 */
package jcifsx;

import app.ops.AuthExceptionHandler;
import jcifs.smb.SmbException;

/**
 * Maps jcifs' SmbAuthException to its NT status code.
 */
public class SmbAuthExceptionCG implements AuthExceptionHandler {

    @Override
    public int mapErrorCode(Object smbAuthException) {
        return ((SmbException) smbAuthException).getNtStatus();
    }
}
