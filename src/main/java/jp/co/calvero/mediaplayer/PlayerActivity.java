/*
 * Shows one list view that showList fills with the names of the scanner's entries, followed by the
 * file names PlayerApiReceiver holds. The list is rebuilt whole on each device or file-list
 * callback. onCreate works in a fixed order: the intent flag, the SMB library, the scanner, the
 * permission receiver, then the first scan, so a receiver is registered before any scan runs.
 */
package jp.co.calvero.mediaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

import app.media.fs.MediaFile;

/**
 * The player's screen: a plain list of the volumes the USB scan finds (and the SMB root), then the
 * file names the usbmounter app sends.
 */
public class PlayerActivity extends Activity {
    /**
     * The same action goes to the scanner and to the receiver's filter; if the two differ,
     * permission answers never reach the receiver.
     */
    static final String ACTION_USB_PERMISSION = "jp.co.calvero.mediaplayer.USB_PERMISSION";

    /**
     * UsbStorageHelper copies this flag in its constructor, so it must be set before any helper is
     * built from this activity.
     */
    boolean useExplicitIntent;
    UsbDeviceScanner scanner;
    private ArrayAdapter<String> list;

    /** The answer to a permission request; the scan runs again once every device is answered. */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // requestNextPermission returns true once the answered device was the last in its
            // queue or the queue is empty; otherwise it has already asked for the next device, and
            // the scan waits for that answer.
            if (scanner.usbHelper.requestNextPermission(device)) {
                scanner.scanDevice();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView view = new ListView(this);
        view.setAdapter(list);
        setContentView(view);
        // The permission intent names this package: a mutable PendingIntent needs an explicit one.
        useExplicitIntent = true;
        MediaFile.setSmbLibrary(new File(getFilesDir(), "jcifs.jar"), getCodeCacheDir());
        scanner = new UsbDeviceScanner(this, ACTION_USB_PERMISSION);
        // Not exported, so only broadcasts sent from within the app reach this receiver.
        registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), RECEIVER_NOT_EXPORTED);
        scanner.scanDevice();
        PlayerApiReceiver.start(this, false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(permissionReceiver);
        MediaFile.clearCache();
        super.onDestroy();
    }

    void onDevicesLoaded() {
        showList();
    }

    void onFileListReceived() {
        showList();
    }

    private void showList() {
        // Clearing first keeps repeated callbacks from appending duplicates; the adapter redraws
        // the view on each change.
        list.clear();
        for (UsbDeviceScanner.ScanEntry entry : scanner.entries) {
            list.add(entry.media.getName());
        }
        list.addAll(PlayerApiReceiver.getFileNames());
    }
}
