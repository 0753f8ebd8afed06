package jp.co.calvero.mediaplayer;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.Arrays;

final class TrackSelectionController implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final TrackSelection.Factory fixedFactory = new FixedTrackSelection.Factory();
    private static final TrackSelection.Factory randomFactory = new RandomTrackSelection.Factory();

    private MappingTrackSelector selector;
    private int rendererIndex;
    private TrackGroupArray trackGroups;
    private boolean[] multiTrackGroups;
    private TrackSelection.Factory adaptiveFactory;

    private boolean rendererDisabled;
    private SelectionOverride selectionOverride;
    private CheckedTextView defaultView;
    private CheckedTextView offView;
    private CheckedTextView randomView;
    private CheckedTextView[][] trackViews;

    private static int[] appendTrack(SelectionOverride override, int trackIndex) {
        int[] tracks = override.tracks;
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        tracks[tracks.length - 1] = trackIndex;
        return tracks;
    }

    private static int[] removeTrack(SelectionOverride override, int trackIndex) {
        int[] tracks = new int[override.length - 1];
        int trackCount = 0;
        for (int i = 0; i < tracks.length + 1; i++) {
            int track = override.tracks[i];
            if (track != trackIndex) {
                tracks[trackCount++] = track;
            }
        }
        return tracks;
    }

    private void setOverride(int groupIndex, int[] tracks, boolean enableRandomAdaptation) {
        TrackSelection.Factory factory;
        if (tracks.length == 1) {
            factory = fixedFactory;
        } else {
            if (enableRandomAdaptation) {
                factory = randomFactory;
            } else {
                factory = adaptiveFactory;
            }
        }
        selectionOverride = new SelectionOverride(factory, groupIndex, tracks);
    }


    // Internal methods.

    private void updateViews() {
        defaultView.setChecked(rendererDisabled);
        offView.setChecked(!rendererDisabled && selectionOverride == null);
        for (int i = 0; i < trackViews.length; i++) {
            for (int j = 0; j < trackViews[i].length; j++) {
                trackViews[i][j].setChecked(selectionOverride != null
                        && selectionOverride.groupIndex == i
                        && selectionOverride.containsTrack(j));
            }
        }
        if (randomView != null) {
            boolean randomViewEnabled = !rendererDisabled
                    && selectionOverride != null
                    && selectionOverride.length > 1;
            randomView.setEnabled(randomViewEnabled);
            randomView.setFocusable(randomViewEnabled);
            if (randomViewEnabled) {
                boolean adaptiveSelection = !rendererDisabled
                        && selectionOverride != null
                        && selectionOverride.factory instanceof RandomTrackSelection.Factory;
                randomView.setChecked(adaptiveSelection);
            }
        }
    }

    // DialogInterface.OnClickListener implementation.

    @Override
    public void onClick(DialogInterface dialog, int which) {
        selector.setRendererDisabled(rendererIndex, rendererDisabled);
        if (selectionOverride != null) {
            selector.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        } else {
            selector.clearSelectionOverrides(rendererIndex);
        }

    }

    // View.OnClickListener implementation.

    @Override
    public void onClick(View view) {
        if (view == defaultView) {
            rendererDisabled = true;
            selectionOverride = null;
        } else if (view == offView) {
            rendererDisabled = false;
            selectionOverride = null;
        } else if (view == randomView) {
            setOverride(selectionOverride.groupIndex, selectionOverride.tracks, !randomView.isChecked());
        } else {
            rendererDisabled = false;
            @SuppressWarnings("unchecked")
            Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
            int groupIndex = tag.first;
            int trackIndex = tag.second;
            if (!multiTrackGroups[groupIndex]
                    || selectionOverride == null
                    || selectionOverride.groupIndex != groupIndex) {
                // Start new selection override.
                selectionOverride = new SelectionOverride(fixedFactory, groupIndex, trackIndex);
            } else {
                // Add or remove from an existing override.
                boolean isEnabled = ((CheckedTextView) view).isChecked();
                int overrideLength = selectionOverride.length;
                if (isEnabled) {
                    // Remove from existing override.
                    if (overrideLength == 1) {
                        // Remove the group altogether.
                        selectionOverride = null;
                        rendererDisabled = true;
                    } else {
                        setOverride(groupIndex, removeTrack(selectionOverride, trackIndex),
                                randomView.isChecked());
                    }
                } else {
                    // Add to existing override.
                    setOverride(groupIndex, appendTrack(selectionOverride, trackIndex),
                            randomView.isChecked());
                }
            }
        }
        // Update the views with the new state.
        updateViews();
    }
}
