/*
 * Directory-level operations: open nodes or paths, open streams, walk siblings, acquire and
 * release.
 */
package jp.co.calvero.filesystem;

public interface FileSystem {
	Result openNode(FileMetadata metadata);

    void acquire();

    Result openPath(String path);

    Result openStream(FileMetadata metadata);
    
	FileMetadata nextSibling(FileMetadata metadata);
	
    FileMetadata getRoot();

    void release();
}
