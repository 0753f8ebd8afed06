/*
 * Stream reads, skips, availability and close, on a handle passed as a plain Object.
 */
package app.ops;

public interface FileStreamOperations {

    int read(Object handle);

    int readInto(Object handle, byte[] buffer);

    long skip(Object handle, long count);

    void closeHandle(Object handle);

    int available(Object handle);

    int readRange(Object handle, byte[] buffer, int offset, int length);
}
