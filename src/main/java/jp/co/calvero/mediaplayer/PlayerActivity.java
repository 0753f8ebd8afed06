package jp.co.calvero.mediaplayer;

import android.app.Activity;

/**
 * SKELETON: the player's activity.
 */
public class PlayerActivity extends Activity {
    boolean useExplicitIntent;

    void onDevicesLoaded() {
    }

    void onFileListReceived() {
    }
}
