/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public class MappingTrackSelector {
    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }

        public boolean containsTrack(int track) {
            throw new UnsupportedOperationException();
        }
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        throw new UnsupportedOperationException();
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        throw new UnsupportedOperationException();
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        throw new UnsupportedOperationException();
    }
}
