/*
 * Stand-in for the system's USB permission dialog, which Robolectric doesn't have; it is not the
 * app's code. A shadow of UsbManager (over Robolectric's own): requestPermission keeps the request
 * as the open dialog, answer() gives the user's answer, granting through UsbStick.grant, and sends
 * the app's PendingIntent with the device and the answer, as the system does. openDevice gives no
 * connection to a device the app has no permission for, as on a device. Tests and the start name
 * it in @Config(shadows = {UsbStick.class, UsbPermissionDialog.class}).
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    private static UsbDevice device;
    private static PendingIntent answerIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Every request stays open until answer() is called, even for a device that already has
        // permission; for such a device Android sends the PendingIntent at once with the
        // permission granted.
        UsbPermissionDialog.device = device;
        UsbPermissionDialog.answerIntent = pi;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }

    /** The device the open dialog asks about, or null when no dialog is open. */
    public static UsbDevice asking() {
        return device;
    }

    /** The user's answer to the open dialog. */
    public static void answer(boolean granted) throws PendingIntent.CanceledException {
        UsbDevice asked = device;
        PendingIntent intent = answerIntent;
        device = null;
        answerIntent = null;
        if (granted) {
            UsbStick.grant(asked);
        }
        Intent result = new Intent();
        result.putExtra(UsbManager.EXTRA_DEVICE, asked);
        result.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        intent.send(RuntimeEnvironment.getApplication(), 0, result);
    }
}
