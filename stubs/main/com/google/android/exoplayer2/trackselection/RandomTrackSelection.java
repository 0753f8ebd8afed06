/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2.trackselection;

public final class RandomTrackSelection {
    /**
     * Builds no selection, unlike ExoPlayer's factory, which creates random track selections.
     */
    public static final class Factory implements TrackSelection.Factory {
    }
}
