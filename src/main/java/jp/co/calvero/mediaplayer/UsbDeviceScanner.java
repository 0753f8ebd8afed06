/*
 * Builds a list of storage partitions through the MediaFile library, mounting USB storage first
 * when the USB helper cannot initialise. scanDevice clears the list and asks the helper to
 * initialise. If that fails, startMount either mounts on a worker thread behind a modal spinner or
 * reloads the native library directly. Both paths end in notifyMounted, which clears the list and
 * posts a message to ScanHandler. ScanHandler then rebuilds the entries from the partition paths,
 * dismisses the spinner when told to, and notifies the owning PlayerActivity.
 */
package jp.co.calvero.mediaplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.media.fs.MediaFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UsbDeviceScanner {
    	/**
    	 * Filled only by loadEntries, which drops entries whose full path matches an existing one
    	 * case-insensitively; scanDevice and notifyMounted clear it.
    	 */
    	public List<ScanEntry> entries = new ArrayList<ScanEntry>();
    	public class ScanEntry {
        	public MediaFile media;
    	} 	

    	private ProgressDialog progressDialog;
    	Thread thread;
    	private Context context;
    	String permissionAction;
    	/**
    	 * Created without a Looper, so messages run on the looper of the thread that constructs
    	 * the scanner.
    	 */
    	ScanHandler handler = new ScanHandler(this);
    	
    	private static class ScanHandler extends Handler {
    	    /**
    	     * The weak reference lets the scanner be collected while messages are still queued; a
    	     * message arriving after that is ignored.
    	     */
    	    private final WeakReference<UsbDeviceScanner> owner;
    	    public ScanHandler(UsbDeviceScanner instance) {
    	        owner = new WeakReference<UsbDeviceScanner>(instance);
    	    }
    	    @Override public void handleMessage(Message msg) {
    	        UsbDeviceScanner instance = owner.get();
    	        if (instance == null) {
    	            return;
    	        }
    			// An arg1 of 2 rebuilds the entries and refreshes the UI, and 3 shows the
    			// unknown-partition dialog; any other value does nothing.
    			switch (msg.arg1)
    			{
    			case 2:
    				instance.loadEntries(true);
    				// arg2 is 1 only after a successful worker mount, while the spinner is still
    				// showing; the failure path already dismissed it and the no-device path never
    				// showed one.
    				if (msg.arg2 == 1) {
    					instance.progressDialog.dismiss();
    				}
    				instance.refreshUi();
    				break;
    			case 3:
    				instance.showUnknownPartitionDialog();
    				break;
    			}
    	    }
    	}
    	
    	public UsbStorageHelper usbHelper;

        public UsbDeviceScanner(Context context, String permissionAction) {
        	this.context = context;
        	this.permissionAction = permissionAction;
            
            // usbHelper stays null below API level 12, so countUsbDevices, scanDevice and
            // startMount would throw a NullPointerException there.
            if (android.os.Build.VERSION.SDK_INT >= 12) {
               	UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            	usbHelper = new UsbStorageHelper(this.context, manager);
            }
            // Credentials are registered before the native library is loaded; startMount's
            // no-device branch repeats the same load call.
            MediaFile.setCredentials(new app.media.fs.ConnectInfo[] {
            		new app.media.fs.ConnectInfo("", "", "", ""),
            });
            MediaFile.loadNativeLibrary(null, true, "", false);
        }
        
    @SuppressLint("DefaultLocale")
    private void queueEntry(MediaFile media, int playerType, boolean isAdCheck)
    {
        addEntryWithFlags(media, true, playerType, isAdCheck);
    }

    // 同じフルパスのエントリが既にあれば追加しない
    private void addEntry(MediaFile media, boolean isDir, int playerType, int theNewEntry, boolean isAdCheck)
    {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).media.getFullPath().compareToIgnoreCase(media.getFullPath()) == 0) {
            	return;
            }
        }
       	ScanEntry en = new ScanEntry();
       	en.media = media;
    	String val = media.getName().toLowerCase();
    	val = media.getPathString().toLowerCase();
    	entries.add(en);
    }
    
    private void addEntryWithFlags(MediaFile media, boolean isDir, int playerType, boolean isAdCheck)
    {
        addEntry(media, isDir, playerType, 0, isAdCheck);
    }
    
    void logEvent(String info) {
    }
    
    /**
     * Maps each partition's media type to a player type: 2, 3 or 4 gives 1, 5 gives 2, 6 gives 3,
     * 8 gives 4, 9 gives 5, and anything else gives 0. For example, a type-6 partition is queued
     * with player type 3.
     */
    void loadEntries(boolean isAdCheck)
    {
        for (int i = 0; i < MediaFile.getPartitionPaths().length; i++) {
        	MediaFile m = new MediaFile(MediaFile.getPartitionPaths()[i]);

        	int playerType;
        	switch (m.getMediaType()) {
        	case 2:
            case 3:
            case 4:
            	playerType = 1;
            	break;
        	case 5:
            	playerType = 2;
            	break;
        	case 6:
            	playerType = 3;
            	break;
        	case 8:
            	playerType = 4;
            	break;
        	case 9:
            	playerType = 5;
            	break;
            default:
            	playerType = 0;
            	break;
        	}
        	queueEntry(m, playerType, isAdCheck);
        }
    }
    
    /**
     * Requires context to be a PlayerActivity, otherwise the cast throws ClassCastException.
     */
    void refreshUi() {
		((PlayerActivity)context).onDevicesLoaded();
    }
    
    /**
     * Collects into a fresh local list on each call, so earlier results are never counted.
     */
    public int countUsbDevices() {
    	ArrayList<UsbStorageHelper.UsbDeviceInfo> devs = new ArrayList<UsbStorageHelper.UsbDeviceInfo>();
    	usbHelper.collectUsbDevices(devs, false);
        return devs.size();
    }

    // 対象のUSBデバイスがあれば別スレッドでマウントし、なければライブラリを初期化して結果を通知する
    @SuppressLint("NewApi")
	void startMount() {
    	logEvent("initFSLibraryAtThead");
        // A mount is attempted when the helper holds any file-system device or any device still
        // lacking permission.
        if (usbHelper.fileSystemDevices.size() > 0 || usbHelper.m_NoPermissionUsbDevList.size() > 0) {
        	progressDialog = new ProgressDialog(context);
    		progressDialog.setTitle(R.string.txt_usbdevice_mount);
    		progressDialog.setMessage(context.getResources().getString(R.string.txt_usbdevice_mounting));
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setCancelable(false);
    		progressDialog.setCanceledOnTouchOutside(false);
    		progressDialog.show();

    		thread = new Thread(
    				new Runnable() {
					    @Override
					    public void run() {
					    	boolean b;
					    	// On failure the spinner is dismissed here, and passing false keeps
					    	// the handler from dismissing it again.
					    	if (usbHelper.initFileSystemWithOptions(false).initialized) {
					    		b = true;
					    	} else {
					    		progressDialog.dismiss();
					    		b = false;
					    	}
					    	notifyMounted(b);
					    }
    		});
    		thread.start();
    		} else {
    		MediaFile.loadNativeLibrary(null, true, "", false);
    		notifyMounted(false);
        }
    }
    
    /**
     * Clears the entries immediately on the caller's thread, possibly the worker, then posts arg1
     * 2 so the handler rebuilds them.
     */
    @SuppressLint("NewApi")
	void notifyMounted(boolean needToDismiss) {
		entries.clear();
    	Message message = new Message();
    	message.arg1 = 2; 
    	message.arg2 = needToDismiss ? 1 : 0; 
    	handler.sendMessage(message);
    }

    void showUnknownPartitionDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setCancelable(false);
    	builder.setTitle(R.string.application_name);
    	builder.setMessage(R.string.txt_mlfs_unknown_partition);
    	// setCancelable(false) leaves this button as the only way to close the dialog.
    	builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
    		
    	});
    	builder.show();
    }
    
    public void scanDevice() {
    	logEvent("scanDevice");
		entries.clear();
        mountIfNeeded();
    }

    /**
     * If initFileSystem already reports initialised, nothing is posted, so the entries stay empty
     * until a later notifyMounted.
     */
    void mountIfNeeded() {
    	usbHelper.setPermissionAction(permissionAction);
    	if (usbHelper.initFileSystem().initialized == false) {
    		startMount();
    	}
    	return;
    }
}
