/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Tracks of one content in several formats (e.g. bitrates), between which a player can adapt. */
public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    /**
     * ExoPlayer rejects an empty list here; this stub accepts one.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
