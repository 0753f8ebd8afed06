/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    /**
     * Declares no createDataSource, unlike ExoPlayer's DataSource.Factory.
     */
    interface Factory {
    }
}
