/*
 * Finds attached USB devices with a mass-storage interface that uses the Bulk-Only Transport
 * protocol, asks for permission on them one device at a time, and then hands them to
 * MediaFile.loadNativeLibrary. initFileSystemWithOptions(true) records every such device, queues
 * the ones lacking permission in m_NoPermissionUsbDevList and asks for the first. Each permission
 * broadcast then goes to requestNextPermission, which asks for the next queued device until the
 * queue runs out. A later call with false sends no requests and loads the library over every
 * recorded device. setPermissionAction must run before any request, so that the broadcast carries
 * the action the receiver listens for.
 */
package jp.co.calvero.mediaplayer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media.fs.MediaFile;
import jp.co.calvero.filesystem.Settings;
import jp.co.calvero.filesystem.UsbBotDev;

public class UsbStorageHelper {

    UsbManager usbManager;

        Context context = null;


    boolean useUserPackage=false;

    public UsbStorageHelper(Context context, UsbManager usbManager) {
        this.usbManager = usbManager;
        this.context = context;
        // The constructor casts context to PlayerActivity, so passing any other Context throws
        // ClassCastException.
        useUserPackage = ((PlayerActivity) context).useExplicitIntent;
    }

    /**
     * permissionRequested is true when this call sent a permission request; initialized is true
     * only when the call went on to load the native library.
     */
    public class InitResult{
        public boolean permissionRequested=false;
        public boolean initialized =false;
    };

    public class UsbDeviceInfo{

    }

    void log(String msg) {

    }
    //-----------------------------------------------------------------------------------------------
    // 接続されているUSBデバイスのリストを作成
    //-----------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    public void collectUsbDevices(ArrayList<UsbDeviceInfo> usbDeviceList,boolean getSerialEnabled )
    {
        // Appends one entry per qualifying device and never clears usbDeviceList first, so a
        // reused list keeps its earlier entries; no permission is requested here.
        log("getUsbDeviceList");
        // 接続されているUSBデバイス一覧を取得
        HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
        // getDeviceList returns a HashMap, so devices come in no fixed order.
        for (UsbDevice dev : devList.values()) {
            log("VID:" + dev.getVendorId() + ", PID:" + dev.getProductId());
            // USBデバイスからインターフェースのリストを取得

            // * IFCLASS_MASS_STORAGEチェック
            int numUsbInterfaces = dev.getInterfaceCount();
            log("numUsbInterfaces:" + numUsbInterfaces);
            UsbInterface[] intfs = null;
            // Some devices report no interfaces. UsbBotDev.readInterfaces then supplies them, and
            // the loop below reads from that array instead of the device.
            if ( numUsbInterfaces == 0 )
            {
               intfs = UsbBotDev.readInterfaces(usbManager, dev);
               if ( intfs != null ) numUsbInterfaces = intfs.length;
            }

            // A device with no interfaces from either source cannot be mass storage and is
            // skipped.
            if ( numUsbInterfaces == 0 )
            {
               continue;
            }
            boolean bot_found =false;
            for ( int i1 = 0; i1 < numUsbInterfaces; i1++)
            {
                UsbInterface intf;
                if ( intfs != null )
                   intf = intfs[i1];
                else
                   intf = dev.getInterface(i1);

                // Class 8 with protocol 0x50 is mass storage over Bulk-Only Transport; the first
                // such interface is enough.
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && (intf.getInterfaceProtocol() == 0x0050)) {
                    bot_found = true;
                    // *
                    // MassStorageClassのデバイスの場合、
                    break;
                }
            }
            if(bot_found == false){
            }
            else {
                String vid = String.format("%04x", dev.getVendorId());
                String pid = String.format("%04x", dev.getProductId());
                // With getSerialEnabled, only devices that are already permitted and whose serial
                // number can be read are counted; the rest are left out, not asked for permission.
                if(getSerialEnabled){
                    // すでにパーミッションがあるケースは、getSerial()でシリアルが取得できたデバイスのみ追加
                    if (usbManager.hasPermission(dev)) {
                        UsbDeviceConnection uDevConnection = usbManager.openDevice(dev);
                        // openDevice returns null when the device cannot be opened; the connection
                        // is closed right after the serial is read.
                        if (uDevConnection != null) {
                            String serial = uDevConnection.getSerial();
                            uDevConnection.close();
                            if (serial != null) {
                                UsbDeviceInfo uDevPropInfo = new UsbDeviceInfo();
                                usbDeviceList
                                        .add(uDevPropInfo);
                            }
                        }
                    }
                }else {
                    UsbDeviceInfo uDevPropInfo = new UsbDeviceInfo();
                    usbDeviceList.add(uDevPropInfo);
                    log("usbDeviceList.add");
                }
            }
        }
    }

    /**
     * Devices lacking permission, in the scan order of initFileSystemWithOptions. The first has
     * already been asked, and requestNextPermission walks the rest.
     */
    public List<UsbDevice> m_NoPermissionUsbDevList= new ArrayList<UsbDevice>();
    /**
     * Action of the permission broadcast, set through setPermissionAction; it must match the
     * action the receiver filters on.
     */
    String permissionAction;
    /**
     * Called with the device a permission answer names; returns true when nothing is left to ask.
     * With [A, B, C] queued, the answer for A asks for B and returns false, and the answer for B
     * asks for C. The answer for C, at index 2 = size - 1, returns true. The grant itself is not
     * looked at; each answer only moves the queue on.
     */
    @SuppressLint("NewApi")
    boolean requestNextPermission(UsbDevice dev){

        log("initFATLibraryCallback");
        if(usbManager.hasPermission(dev))
            log("hasPermission");
        else
            log("not hasPermission");

        int devIndex=0;
        if(m_NoPermissionUsbDevList.size() != 0){
            //getDeviceIdを使って一致するUsbDeviceを探す
            //見つからない場合は先頭とみなす
            for(devIndex=0;devIndex!=m_NoPermissionUsbDevList.size();devIndex++){
                if(m_NoPermissionUsbDevList.get(devIndex).getDeviceId()==dev.getDeviceId()){
                    log("devIndex:"+devIndex);
                    break;
                }
            }
            // A device not found in the list counts as index 0, so its answer asks for the second
            // device.
            if(devIndex==m_NoPermissionUsbDevList.size()){
                devIndex=0;
            }
            //上記で作成したインデクスの次にデバイスがある場合、requestPermissionを実行
            if(devIndex!=m_NoPermissionUsbDevList.size()-1){
                log("more device");

                PendingIntent permissionIntent =null;
                if(useUserPackage){
                    Intent i =new Intent(permissionAction);
                    i.setPackage(context.getPackageName());
                    // FLAG_MUTABLE lets UsbManager add the device and grant extras to the
                    // broadcast, and a mutable PendingIntent needs the explicit package set on its
                    // intent.
                    permissionIntent = PendingIntent.getBroadcast(context, 0
                            ,i
                            ,PendingIntent.FLAG_MUTABLE);
                }else{
                    permissionIntent = PendingIntent.getBroadcast(context, 0
                            ,new Intent(permissionAction).setPackage(context.getPackageName())
                            ,PendingIntent.FLAG_MUTABLE);
                }
                // Only one request is outstanding at a time; the answer to it comes back into this
                // method.
                usbManager.requestPermission(m_NoPermissionUsbDevList.get(devIndex+1),permissionIntent);
                return false;
            }else{
                log("last device");
                return true;
            }
        }
        log("********** m_NoPermissionUsbDevList.size() == 0 **********");
        return true;
    }


    /**
     * Holds every Bulk-Only device whose UsbBotDev has a device, whether permitted or not. It is
     * rebuilt on each init call and passed in this order to the native load.
     */
    public ArrayList<UsbBotDev> fileSystemDevices = new ArrayList<UsbBotDev>();
    public InitResult initFileSystem(){
        // With requests allowed, the load branch never runs, so this call always reports
        // initialized false.
        return initFileSystemWithOptions(true);
    }
    /**
     * With allowRequest true, records devices and requests permission for the first one that lacks
     * it. With false, requests nothing and, when any device was recorded, loads the native library
     * over all of them.
     */
    @SuppressLint("NewApi")
    public InitResult initFileSystemWithOptions(boolean allowRequest){
        log("initFSLibrary");
        boolean m_bOkFATLibrary=true;
        InitResult r=new InitResult();

        // Both lists are rebuilt from scratch, so a rescan drops unplugged devices and restarts
        // the permission queue.
        m_NoPermissionUsbDevList.clear();
        fileSystemDevices.clear();
        // 接続されているUSBデバイス一覧を取得
        HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
        UsbDevice dev;
        UsbInterface[] intfs ;
        UsbInterface intf ;
        boolean requested=false;
        for ( UsbDevice _dev : devList.values() ) {
            dev=_dev;
            log("Usbdevice:"+dev);
            int numUsbInterfaces = dev.getInterfaceCount();
            intfs = null;
            if ( numUsbInterfaces == 0 )
            {
                intfs = UsbBotDev.readInterfaces(usbManager, dev);
                if ( intfs != null ) numUsbInterfaces = intfs.length;
            }

            if ( numUsbInterfaces == 0 )
            {
                continue;
            }
            boolean bot_found =false;
            for ( int i1 = 0; i1 < numUsbInterfaces; i1++)
            {
                if ( intfs != null )
                    intf = intfs[i1];
                else
                    intf = dev.getInterface(i1);
                if ( intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && (intf.getInterfaceProtocol() == 0x0050)) {
                    bot_found = true;
                    // *
                    // MassStorageClassのデバイスの場合、
                    break;
                }
            }
            if(bot_found == false){
            }
            else {
                UsbBotDev ubd=new UsbBotDev(context,dev);
                // A UsbBotDev without a device is dropped and never asked for.
                if(ubd.getDevice()!=null) {
                    fileSystemDevices.add(ubd);

                    if(usbManager.hasPermission(dev)==false && allowRequest){
                        m_NoPermissionUsbDevList.add(dev);
                        log("DeviceId:"+dev.getDeviceId());
                        // Only the first device lacking permission is asked here; the others wait
                        // in the queue for requestNextPermission.
                        if(!requested) {
                            log("requestPermission");
                            PendingIntent permissionIntent =null;
                            if(useUserPackage){
                                Intent i =new Intent(permissionAction);
                                i.setPackage(context.getPackageName());
                                permissionIntent = PendingIntent.getBroadcast(context, 0
                                        ,i
                                        ,PendingIntent.FLAG_MUTABLE);
                            }else{
                                permissionIntent = PendingIntent.getBroadcast(context, 0
                                        ,new Intent(permissionAction).setPackage(context.getPackageName())
                                        ,PendingIntent.FLAG_MUTABLE);
                            }
                            usbManager.requestPermission(dev, permissionIntent);
                            requested = true;
                            r.permissionRequested =true;
                        }
                    }
                }
            }
        }

        // Loading needs requests turned off, no request sent in this call, and at least one
        // device; every other case reports initialized false.
        if(allowRequest==false && requested==false && fileSystemDevices.size()!=0)
        {

            List<UsbBotDev> uIdx_goodDevs = new ArrayList<UsbBotDev>();
            UsbBotDev[]devs = new UsbBotDev[fileSystemDevices.size()];
            // The native side receives the devices in fileSystemDevices order, including any still
            // without permission.
            devs=fileSystemDevices.toArray(devs);
            log("File.init{");
            {

                Settings.enabled =true;
                MediaFile.loadNativeLibrary(devs,true,"",false);

            }
            log("}File.init");

            if(uIdx_goodDevs.size()!=0){
                for(int i=0;i!=uIdx_goodDevs.size();i++){
                    if(uIdx_goodDevs.get(i)!=null) {
                        log(i+" INIT VID:"+uIdx_goodDevs.get(i).getDevice().getVendorId());
                        log(i+" INIT PID:"+uIdx_goodDevs.get(i).getDevice().getProductId());
                    }
                }
            }
        }else{
            m_bOkFATLibrary =false;
        }
        // initialized becomes true whenever the load branch ran.
        r.initialized =m_bOkFATLibrary;
        return r;
    }

    /**
     * Must be set before either method builds a permission intent.
     */
    public void setPermissionAction(String permissionAction) {        this.permissionAction=permissionAction;
    }








}
