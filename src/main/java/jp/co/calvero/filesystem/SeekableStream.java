/*
 * Byte stream with a length, a movable position and reads at an offset.
 */
package jp.co.calvero.filesystem;

public interface SeekableStream {
    long length();

    void seek(long position);

    long position();

    Result read(byte[] buff, int offset, int length);
}
