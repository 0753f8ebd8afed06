/*
 * Stand-in for the usbmounter app (jp.co.calvero.usbmounter), another program that these machines
 * don't have: it answers the player's get_filelist broadcast, chunk by chunk, from a list of names
 * it is given. It is a shadow of ContextImpl, because Robolectric hands an explicit broadcast to
 * every receiver whose filter takes its action, so the player's own PlayerApiReceiver would get the
 * requests too; here, as on a device, a broadcast for the usbmounter app reaches only that app.
 * Tests and the start name it in @Config(shadows = UsbMounter.class).
 */
package standin;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class UsbMounter extends ShadowContextImpl {
    private static final String PACKAGE = "jp.co.calvero.usbmounter";
    private static List<String> names;
    private static int chunkSize;
    private static final List<Integer> requests = new ArrayList<>();

    /** Serves these names in chunks of the given size; with null the app answers without a list. */
    public static void serve(List<String> names, int chunkSize) {
        UsbMounter.names = names;
        UsbMounter.chunkSize = chunkSize;
        requests.clear();
    }

    /** The chunk indices asked for so far. */
    public static List<Integer> requests() {
        return requests;
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
            super.sendBroadcast(intent);
            return;
        }
        int index = intent.getIntExtra("KEY_FILELIST_INDEX", 0);
        requests.add(index);
        Intent reply = new Intent(intent.getAction());
        reply.setClassName(intent.getStringExtra("KEY_PACKAGE_NAME"), intent.getStringExtra("KEY_CLASS_NAME"));
        if (names != null) {
            int from = Math.min(index * chunkSize, names.size());
            int to = Math.min(from + chunkSize, names.size());
            reply.putStringArrayListExtra("KEY_FILELIST_LIST", new ArrayList<>(names.subList(from, to)));
            reply.putExtra("KEY_FILELIST_INDEX", index);
            reply.putExtra("KEY_FILELIST_CONTINUE", to < names.size());
        }
        super.sendBroadcast(reply);
    }
}
