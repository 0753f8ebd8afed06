package jp.co.calvero.filesystem;

/**
 * The disk callbacks that the NTFS-3G binding is mounted with.
 */
public interface Callbacks {
}
