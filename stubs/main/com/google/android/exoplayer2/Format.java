/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2;

/** The format of one track. */
public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final int bitrate;

    /**
     * Real ExoPlayer has no such public constructor.
     */
    public Format(String id, String sampleMimeType, int bitrate) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
    }
}
