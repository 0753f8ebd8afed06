/*
 * Existence, length and file-or-directory queries on an SMB file held as Object.
 */
package app.ops;

public interface SmbFileOperations {

    boolean exists(Object smbFile);

    long length(Object smbFile);

    boolean isFile(Object smbFile);
}
