/*
 * The README's example of the player side: it opens the track dialog for a video renderer with two
 * track groups, as a player does once its media is prepared, picks two tracks of the first group,
 * turns on random adaptation, presses OK and prints what the track selector then holds.
 * Run: mvn -q test -Dtest=TrackChoice -DredirectTestOutput=false
 * (named so that surefire runs it only on request).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.calvero.mediaplayer.TrackSelectionController;

@RunWith(RobolectricTestRunner.class)
public class TrackChoice {
    @Test
    public void choose() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MappingTrackSelector selector = new MappingTrackSelector();
        TrackSelection.Factory adaptive = new TrackSelection.Factory() {
            @Override
            public String toString() {
                return "the player's adaptive selection";
            }
        };
        TrackGroupArray video = new TrackGroupArray(
                new TrackGroup(new Format("360p", "video/avc", 800000), new Format("720p", "video/avc", 2400000),
                        new Format("1080p", "video/avc", 4800000)),
                new TrackGroup(new Format("camera 2", "video/avc", 1200000)));
        new TrackSelectionController(selector, adaptive).showSelectionDialog(activity, "Video", video, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        print("The dialog:", decor);
        decor.findViewWithTag(Pair.create(0, 1)).performClick();
        decor.findViewWithTag(Pair.create(0, 2)).performClick();
        ViewGroup rows = (ViewGroup) decor.findViewWithTag(Pair.create(0, 0)).getParent();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        print("After picking 720p and 1080p and turning on random adaptation:", decor);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectionOverride override = selector.getSelectionOverride(0, video);
        System.out.println("After OK the selector holds for renderer 0: disabled " + selector.getRendererDisabled(0)
                + ", override of group " + override.groupIndex + ", tracks " + Arrays.toString(override.tracks)
                + ", selected by " + (override.factory == adaptive ? adaptive : override.factory.getClass().getName()));
    }

    private static void print(String heading, View decor) {
        System.out.println(heading);
        ViewGroup rows = (ViewGroup) decor.findViewWithTag(Pair.create(0, 0)).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) rows.getChildAt(i);
            System.out.println("  [" + (row.isChecked() ? "x" : " ") + "] " + row.getText() + (row.isEnabled() ? "" : " (off)"));
        }
    }
}
