/*
 * The start: runs the app in Robolectric from its launcher, TvActivity, with a USB stick stand-in
 * holding the disk image named by -Dimage and the usbmounter stand-in serving the names given in
 * -Dfiles (comma-separated; none given, it answers without a list). The stick comes without
 * permission, so the app asks for it and the user's grant is given as through the system's dialog.
 * Prints the progress dialog while a scan runs and what the screen lists after each scan.
 * Run: mvn -q test -Dtest=AppStart -DredirectTestOutput=false -Dimage=/path/disk.img
 * (named so that surefire runs it only on request).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.calvero.mediaplayer.PlayerActivity;
import jp.co.calvero.mediaplayer.TvActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStick.class, UsbPermissionDialog.class, UsbMounter.class})
public class AppStart {
    @Test
    public void start() throws Exception {
        File image = new File(System.getProperty("image", ""));
        if (!image.isFile()) {
            throw new IllegalArgumentException("-Dimage=" + image + ": no such disk image");
        }
        String files = System.getProperty("files", "");
        UsbMounter.serve(files.isEmpty() ? null : Arrays.asList(files.split(",")), 2);
        UsbStick.attach(image, false, false);
        System.out.println("USB stick attached: " + image + " (no permission yet)");

        Activity launcher = Robolectric.buildActivity(TvActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("TvActivity started " + started.getComponent().getShortClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        awaitScan(player);
        while (UsbPermissionDialog.asking() != null) {
            System.out.println("Permission asked for " + UsbPermissionDialog.asking().getProductName() + "; the user grants it");
            UsbPermissionDialog.answer(true);
            awaitScan(player);
        }
    }

    private static int dialogsSeen;

    /** Prints the progress dialog the scan shows, lets the scan finish and prints what the screen lists. */
    private static void awaitScan(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            if (dialogs.get(dialogsSeen) instanceof ProgressDialog) {
                ProgressDialog dialog = (ProgressDialog) dialogs.get(dialogsSeen);
                System.out.println("Progress dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                for (int i = 0; i < 3000 && dialog.isShowing(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println(dialog.isShowing() ? "Progress dialog still open after 30 s" : "Progress dialog closed");
            }
        }
        ListView view = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            items.add(String.valueOf(view.getItemAtPosition(i)));
        }
        System.out.println("Screen lists: " + items);
    }
}
