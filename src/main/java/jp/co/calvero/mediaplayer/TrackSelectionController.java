/*
 * Builds a dialog of checkable rows for one renderer's track groups and keeps a working copy of
 * that renderer's disabled flag and selection override, which row clicks edit. The selector is
 * read when the dialog opens and written only when OK is pressed. showSelectionDialog must run
 * before any click handler, because the handlers use the fields it fills. After each click,
 * updateViews recomputes every check mark from the working state, so the rows hold no state of
 * their own.
 */
package jp.co.calvero.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.Arrays;

public final class TrackSelectionController implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final TrackSelection.Factory fixedFactory = new FixedTrackSelection.Factory();
    private static final TrackSelection.Factory randomFactory = new RandomTrackSelection.Factory();

    private MappingTrackSelector selector;
    private int rendererIndex;
    private TrackGroupArray trackGroups;
    /**
     * One entry per group. An entry is true when that group's rows toggle tracks in and out of a
     * shared override instead of replacing it. That can only happen when adaptiveFactory is
     * non-null.
     */
    private boolean[] multiTrackGroups;
    private TrackSelection.Factory adaptiveFactory;

    private boolean rendererDisabled;
    /**
     * The working override, where null means none. It is edited by clicks and reaches the selector
     * only in the OK handler.
     */
    private SelectionOverride selectionOverride;
    private CheckedTextView defaultView;
    private CheckedTextView offView;
    private CheckedTextView randomView;
    /**
     * Indexed [group][track], with the same shape as trackGroups, so updateViews can match each
     * row against the override's group and track indices.
     */
    private CheckedTextView[][] trackViews;

    /**
     * @param adaptiveFactory makes the selection among several tracks of one group, or null if the
     *     player does not adapt
     */
    public TrackSelectionController(MappingTrackSelector selector, TrackSelection.Factory adaptiveFactory) {
        this.selector = selector;
        this.adaptiveFactory = adaptiveFactory;
    }

    /**
     * Shows the choice of tracks for one renderer's track groups, starting from what the selector
     * holds; OK hands the choice to the selector.
     */
    public void showSelectionDialog(Activity activity, CharSequence title, TrackGroupArray trackGroups, int rendererIndex) {
        this.rendererIndex = rendererIndex;
        this.trackGroups = trackGroups;
        // Seeds the working state from the selector so the dialog opens showing the current
        // choice.
        rendererDisabled = selector.getRendererDisabled(rendererIndex);
        selectionOverride = selector.getSelectionOverride(rendererIndex, trackGroups);
        TypedValue checkMark = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, checkMark, true);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // defaultView disables the renderer and offView clears the override (see onClick).
        defaultView = addRow(root, activity.getString(R.string.selection_disabled), null, checkMark.resourceId);
        offView = addRow(root, activity.getString(R.string.selection_default), null, checkMark.resourceId);
        multiTrackGroups = new boolean[trackGroups.length];
        trackViews = new CheckedTextView[trackGroups.length][];
        boolean haveMultiTrackGroups = false;
        for (int i = 0; i < trackGroups.length; i++) {
            // A group allows several tracks at once only when it has more than one track and an
            // adaptive factory exists to drive them.
            multiTrackGroups[i] = adaptiveFactory != null && trackGroups.get(i).length > 1;
            haveMultiTrackGroups |= multiTrackGroups[i];
            trackViews[i] = new CheckedTextView[trackGroups.get(i).length];
            for (int j = 0; j < trackViews[i].length; j++) {
                Format format = trackGroups.get(i).getFormat(j);
                // The bitrate is divided with integer division, so 128000 becomes "128 kbit/s".
                String name = format.id + " (" + format.sampleMimeType + ", " + format.bitrate / 1000 + " kbit/s)";
                // The (group, track) tag lets onClick map a track row back to its indices.
                trackViews[i][j] = addRow(root, name, Pair.create(i, j), checkMark.resourceId);
            }
        }
        // The track rows read randomView whenever a group has several tracks.
        randomView = haveMultiTrackGroups
                ? addRow(root, activity.getString(R.string.selection_random), null, checkMark.resourceId) : null;
        // Check marks must be set from the seeded state before the dialog is shown.
        updateViews();
        new AlertDialog.Builder(activity).setTitle(title).setView(root)
                .setPositiveButton(R.string.txt_ok, this).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Every row shares this controller as its click listener. The special rows carry a null tag,
     * so onClick tells them apart by identity before it reads any tag.
     */
    private CheckedTextView addRow(LinearLayout root, CharSequence text, Object tag, int checkMark) {
        CheckedTextView view = new CheckedTextView(root.getContext());
        view.setText(text);
        view.setTag(tag);
        view.setCheckMarkDrawable(checkMark);
        view.setFocusable(true);
        view.setOnClickListener(this);
        root.addView(view);
        return view;
    }

    /**
     * Returns a copy that is one element longer, for example [0, 2] plus 3 gives [0, 2, 3]. This
     * code leaves the override's own array untouched.
     */
    private static int[] appendTrack(SelectionOverride override, int trackIndex) {
        int[] tracks = override.tracks;
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        tracks[tracks.length - 1] = trackIndex;
        return tracks;
    }

    /**
     * Requires trackIndex to appear exactly once in the override, because the loop reads every old
     * entry into an array one shorter. For example, [0, 2, 3] minus 2 gives [0, 3].
     */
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

    /**
     * A single track gets the fixed factory. Several tracks get the random factory when requested,
     * and adaptiveFactory otherwise. adaptiveFactory is non-null here, because multi-track
     * overrides only arise in groups whose multiTrackGroups entry is true.
     */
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
        // Every mark is derived from rendererDisabled and selectionOverride alone.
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
            // The random row is usable only while an override holds several tracks. Otherwise it
            // is disabled and its check mark is left unchanged.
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
        // The disabled flag is always written. The override is then either set or cleared, so
        // Cancel leaves the selector as it was.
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
            // This row is clickable only while enabled, so the override is non-null with several
            // tracks. Its current check is inverted: checked switches back to the adaptive
            // factory, and unchecked switches to random.
            setOverride(selectionOverride.groupIndex, selectionOverride.tracks, !randomView.isChecked());
        } else {
            rendererDisabled = false;
            @SuppressWarnings("unchecked")
            Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
            int groupIndex = tag.first;
            int trackIndex = tag.second;
            // The override is replaced by a single fixed track when the group cannot multi-select,
            // when there is no override, or when the override belongs to another group. For
            // example, clicking track 1 of group 2 while group 0 is overridden selects only (2,
            // 1).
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
                        // Removing the only track leaves nothing chosen, and the code records this
                        // by disabling the renderer, so that row becomes checked.
                        rendererDisabled = true;
                    } else {
                        // randomView is non-null here, because this branch needs a multi-track
                        // group, and such a group also caused randomView to be created. Its check
                        // carries the random choice over to the new track set.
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
