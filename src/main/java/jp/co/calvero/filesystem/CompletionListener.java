/*
 * Callback interface that reports a drive and whether an operation succeeded.
 */
package jp.co.calvero.filesystem;

public interface CompletionListener {
	void onComplete(MediaDrive drive, Void flag, boolean succeeded);
}
