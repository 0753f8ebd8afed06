/*
 * Supplies a FileSystem together with its cluster size.
 */
package jp.co.calvero.filesystem;

public interface FileSystemProvider {

    FileSystem getFileSystem();

    int getClusterSize();
}
