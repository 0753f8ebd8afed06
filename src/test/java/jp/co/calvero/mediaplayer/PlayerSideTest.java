/*
 * Drives TrackSelectionController's track dialog for renderer 0 and reads what reaches
 * MappingTrackSelector when OK is pressed, plus one check of the DataSource factories that
 * DemoApplication builds. openDialog shows a fresh dialog before each test. click finds a row by
 * its tag, a Pair of group and track index, or else by its text. applied presses OK and returns
 * the override stored for the shared groups. The selector and groups belong to each test instance,
 * so every test starts with no override and no renderer disabled.
 */
package jp.co.calvero.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerSideTest {
    /**
     * An empty factory used only as a marker; the tests check by identity whether a multi-track
     * choice was given this adaptive factory.
     */
    private final TrackSelection.Factory adaptive = new TrackSelection.Factory() {
    };
    private final MappingTrackSelector selector = new MappingTrackSelector();
    /**
     * Group 0 offers three video tracks to choose from and group 1 a single one. This one instance
     * is also the key under which overrides are read back.
     */
    private final TrackGroupArray groups = new TrackGroupArray(
            new TrackGroup(new Format("360p", "video/avc", 800000), new Format("720p", "video/avc", 2400000),
                    new Format("1080p", "video/avc", 4800000)),
            new TrackGroup(new Format("sd", "video/mp4v-es", 600000)));
    private AlertDialog dialog;

    /** Opens the dialog for renderer 0, as a player does after preparing media. */
    @Before
    public void openDialog() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new TrackSelectionController(selector, adaptive).showSelectionDialog(activity, "Video", groups, 0);
        // The dialog just shown; later clicks and the OK press act on it.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(Object tagOrText) {
        View decor = dialog.getWindow().getDecorView();
        // Track rows are tagged Pair(group, track). Rows such as Disabled or Default carry no such
        // tag, so they are found by text and the first match is clicked.
        View row = decor.findViewWithTag(tagOrText);
        if (row == null) {
            ArrayList<View> found = new ArrayList<>();
            decor.findViewsWithText(found, (CharSequence) tagOrText, View.FIND_VIEWS_WITH_TEXT);
            row = found.get(0);
        }
        row.performClick();
    }

    private SelectionOverride applied() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up with the same groups object passed to the dialog; null means no override is
        // set.
        return selector.getSelectionOverride(0, groups);
    }

    @Test
    public void okHandsTheChosenTracksToTheSelector() {
        assertTrue(dialog.isShowing());
        // Choosing tracks 0 and 2 of group 0 gives an override holding both, in that order, with
        // the adaptive factory because more than one track is chosen.
        click(Pair.create(0, 0));
        click(Pair.create(0, 2));
        SelectionOverride override = applied();
        assertFalse(selector.getRendererDisabled(0));
        assertEquals(0, override.groupIndex);
        assertArrayEquals(new int[] {0, 2}, override.tracks);
        assertSame(adaptive, override.factory);
    }

    @Test
    public void dataSourceFactoriesCarryTheUserAgentAndTheMeter() {
        DemoApplication app = (DemoApplication) RuntimeEnvironment.getApplication();
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter();
        DataSource.Factory factory = app.createDataSourceFactory(meter);
        // The factory's private fields are read by name. The HTTP factory inside it must carry the
        // expected user agent and the same meter object as the outer factory.
        Object http = ReflectionHelpers.getField(factory, "baseDataSourceFactory");
        assertTrue(http instanceof DefaultHttpDataSourceFactory);
        assertEquals("MLMediaPlayer/1.0 (Linux;Android 15) ExoPlayerLib", ReflectionHelpers.getField(http, "userAgent"));
        assertSame(meter, ReflectionHelpers.getField(http, "listener"));
        assertSame(meter, ReflectionHelpers.getField(factory, "listener"));
    }

    // The rules the dialog rests on.

    @Test
    public void tracksAreAddedAndRemovedWithinOneGroupAndTheLastRemovalDisables() {
        // Adding 0, adding 1 and removing 0 leaves only track 1, which gets a FixedTrackSelection
        // factory instead of the adaptive one.
        click(Pair.create(0, 0));
        click(Pair.create(0, 1));
        click(Pair.create(0, 0));
        SelectionOverride override = applied();
        assertArrayEquals(new int[] {1}, override.tracks);
        assertTrue(override.factory instanceof FixedTrackSelection.Factory);
        // Choosing a track of group 1 moves the override to that group instead of adding to group
        // 0.
        click(Pair.create(1, 0));
        assertEquals(1, applied().groupIndex);
        // Choosing track 1 of group 0 again and then removing it leaves no tracks: no override,
        // and the renderer is disabled.
        click(Pair.create(0, 1));
        click(Pair.create(0, 1));
        assertNull(applied());
        assertTrue(selector.getRendererDisabled(0));
    }

    @Test
    public void randomAdaptationTogglesBetweenRandomAndAdaptive() {
        click(Pair.create(0, 1));
        click(Pair.create(0, 2));
        // With two tracks chosen, the toggle row is found by its text; a second click brings back
        // the adaptive factory.
        click("Enable random adaptation");
        assertTrue(applied().factory instanceof RandomTrackSelection.Factory);
        click("Enable random adaptation");
        assertSame(adaptive, applied().factory);
    }

    @Test
    public void disabledAndDefaultRowsDisableTheRendererOrClearItsOverride() {
        click(Pair.create(0, 1));
        // Disabled drops the chosen track and disables the renderer. Default below enables it
        // again, also with no override.
        click("Disabled");
        assertNull(applied());
        assertTrue(selector.getRendererDisabled(0));
        click("Default");
        assertNull(applied());
        assertFalse(selector.getRendererDisabled(0));
    }
}
