/*
 * Fetches a file list in chunks from a receiver in another package. start clears the static state
 * and requests index 0. Each reply to onReceive appends its names and asks for the next index
 * while the reply's continue flag is set. The last chunk sets the done flag and notifies the
 * activity. All state is static, so every receiver instance shares one listing.
 */
package jp.co.calvero.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class PlayerApiReceiver extends BroadcastReceiver {
    /**
     * getFileNames returns this list itself, so callers see names appear as chunks arrive.
     */
    private static ArrayList<String> fileNames = new ArrayList<String>();
    /**
     * onReceive casts this to PlayerActivity, so start must be called with that activity before
     * any reply arrives.
     */
    static Context appContext;
    static boolean shouldInitialize = false;
    public static boolean fileListDone;

    private static void requestFileList(Context context, int index) {
        Intent intent = new Intent();
        intent.setClassName("jp.co.calvero.usbmounter", "jp.co.calvero.usbmounter.MLUSBApiReceiver");
        intent.setAction("jp.co.calvero.usbmounter.action.mediaapi_get_filelist");
        intent.putExtra("KEY_FILELIST_INDEX", index);
        intent.putExtra("KEY_PACKAGE_NAME", context.getPackageName());
        intent.putExtra("KEY_CLASS_NAME", "jp.co.calvero.mediaplayer.PlayerApiReceiver");
        // Sent with every chunk request, not only index 0, carrying the value passed to start.
        intent.putExtra("key_mlfs_should_be_initialize", shouldInitialize);
        context.sendBroadcast(intent);
    }

    public static void start(Context context, boolean initialize) {

        appContext = context;
        // Cleared before requesting index 0, so a restart does not add to an old listing nor
        // count as done before the new one ends.
        fileNames.clear();
        setFileListDone(false);
        shouldInitialize = initialize;
        requestFileList(context, 0);
    }

    void log(String s) {
    }

    public static ArrayList<String> getFileNames() {
        return fileNames;
    }

    /**
     * Synchronized on the class so reads and writes of the done flag do not overlap; with set
     * false it only reads.
     */
    private static synchronized boolean updateFileListDone(boolean set, boolean value) {
        if (set) {
            fileListDone = value;
        }
        return fileListDone;
    }
    public static boolean setFileListDone(boolean value) {
        return updateFileListDone(true, value);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        log("onReceive: action:" + action);

        if (action.equals("jp.co.calvero.usbmounter.action.mediaapi_get_filelist")) {
            ArrayList<String> list = intent.getStringArrayListExtra("KEY_FILELIST_LIST");
            // A reply with no list notifies the activity without marking the listing done.
            if (list == null) {
                ((PlayerActivity) appContext).onFileListReceived();
                return;
            }
            for (int i = 0; i < list.size(); i ++) {
                fileNames.add(list.get(i));
            }
            boolean backupState = intent.getBooleanExtra("key_mlusb_mounter_autobackup_executing", false);
            boolean googlecastState = intent.getBooleanExtra("key_mlusb_mounter_googlecast_executing", false);
            boolean cont = intent.getBooleanExtra("KEY_FILELIST_CONTINUE", false);
            if (cont) {
                // more entries remain; request the next chunk
                int i = intent.getIntExtra("KEY_FILELIST_INDEX", 0);
                requestFileList(appContext, i + 1);
            } else {
                setFileListDone(true);
                ((PlayerActivity) appContext).onFileListReceived();
            }

        }
    }
}
