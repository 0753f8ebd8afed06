/* Stand-in for the ExoPlayer class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps, per renderer, whether it is disabled and the selection override given for its track groups. */
public class MappingTrackSelector {
    /**
     * ExoPlayer's MappingTrackSelector is abstract; this one is concrete.
     */
    private final Set<Integer> disabledRenderers = new HashSet<>();
    private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();

    /** A choice of tracks within one group, and the factory that selects among them. */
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
            for (int t : tracks) {
                if (t == track) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Unlike ExoPlayer, no setter here calls invalidate; changes are only stored.
     */
    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (disabled) {
            disabledRenderers.add(rendererIndex);
        } else {
            disabledRenderers.remove(rendererIndex);
        }
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return disabledRenderers.contains(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        selectionOverrides.computeIfAbsent(rendererIndex, r -> new HashMap<>()).put(groups, override);
    }

    /** The override given for these groups of the renderer, or null. */
    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides == null ? null : overrides.get(groups);
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        selectionOverrides.remove(rendererIndex);
    }
}
