/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2.source;

/** The track groups a renderer can play from. */
public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] trackGroups;

    /**
     * Unlike ExoPlayer's, equal contents don't make these equal.
     */
    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
