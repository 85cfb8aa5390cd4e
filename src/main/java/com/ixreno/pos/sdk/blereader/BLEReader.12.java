/*
 * Manages a USB HID link to a reader and a Bluetooth GATT link with timed retries.
 * tryGetUsbPermission creates mUsbManager, registers the permission receiver and asks for
 * permission on every device with an HID interface, reporting through usb_callback.
 * enumerateDevice then picks the first matching permitted HID device, binds its interrupt
 * endpoints in assignEndpoint, claims it in openUSBDevice and starts a thread that passes incoming
 * bytes to onLowRecvData_Hid. sendHidDataHex writes on that shared connection, and disconnectHID
 * stops the thread, releases the interface and nulls every g_usb field. Two TimerTask classes
 * count runs in shared AtomicIntegers to time out OTA and service discovery; the service task
 * reconnects GATT until its retry limit.
 */
package com.ixreno.pos.sdk.blereader;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import com.ixreno.pos.sdk.utils.PosUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public class BLEReader {

    /**
     * Flag passed as the second argument of onServicesDiscovered when the service retries run out.
     */
    private boolean isServiceConnected = false;

    private Context mContext;
    private Application app;
    private IBLEReader_Callback callback=null;
    private USBThreadDataReceiver usbThreadDataReceiver;
    /**
     * Set to true, together with g_connected_timestamp_ms, only when ServiceTimerTask gives up and
     * a callback exists.
     */
    boolean b_need_check_timestamp = false;

    /**
     * Background reader that polls the shared g_usbHidConnection until stopThis sets isStopped; it
     * reads the outer class fields directly, so assignEndpoint and openUSBDevice must have set
     * them before start.
     */
    private class USBThreadDataReceiver extends Thread {
        /**
         * Volatile so the write made by stopThis on another thread is seen by the polling loop
         * without locking.
         */
        private volatile boolean isStopped;

        public USBThreadDataReceiver() {
        }

        @Override
        public void run() {
            try {
                LOG.i("BLEReader", "start USBThreadDataReceiver");
                // Exits at once if the endpoints were never bound, so a thread started before
                // openUSBDevice reads nothing.
                if(g_usbHidConnection==null || g_usbHidRead==null) {
                    LOG.w("BLEReader", "exit USBThreadDataReceiver, usbHidConnection or usbHidRead null");
                    return;
                }

                // One buffer, sized once from the read endpoint's max packet size, is reused for
                // every transfer; g_usbPacketSize must already be set by assignEndpoint.
                byte[] buffer=new byte[g_usbPacketSize];
                while (isStopped == false) {
                    // disconnectHID may null these fields while the loop runs; this re-check skips
                    // the transfer until the loop also sees isStopped.
                    if(g_usbHidConnection==null || g_usbHidRead==null) {
                        continue;
                    }

                    // Each transfer waits at most 100 ms, so isStopped is rechecked at least that
                    // often; a zero or negative return, meaning timeout or failure, is ignored and
                    // polling continues.
                    int recv_len = g_usbHidConnection.bulkTransfer( g_usbHidRead,  buffer,  g_usbPacketSize,  100);
                    if(recv_len>0){
                        LOG.d("BLEReader", "recvData_async_HID(): \n      __uc__ "+PosUtils.bcdToString(buffer, 0, recv_len));
                        // Only the first recv_len bytes are valid, and the same buffer is
                        // overwritten by the next packet, so the receiver must use or copy them
                        // before returning.
                        onLowRecvData_Hid(buffer, 0, recv_len);
                    }
                }
                LOG.w("BLEReader", "exit USBThreadDataReceiver, isStopped=true");
            }
            catch (Exception e) {
                e.printStackTrace();
                LOG.e("BLEReader", "exception: USBThreadDataReceiver "+e);
            }
        }



        /**
         * Only sets the flag; the thread ends after its current transfer returns, up to about 100
         * ms later, and the caller does not wait for that.
         */
        private void stopThis() {
            LOG.d("BLEReader", "stop USBThreadDataReceiver()");
            isStopped = true;
        }
    };

    /**
     * GATT callback, live connection handle and target device that ServiceTimerTask uses to drop
     * and redo the Bluetooth connection.
     */
    private BluetoothGattCallback 	 mGattCallback;
    private BluetoothGatt 			 mBluetoothGatt;
    private WDBluetoothDevice	 mDevice;

    /**
     * Max packet size of the read endpoint, set in assignEndpoint; it sizes the receive buffer and
     * the length of each read.
     */
    private int g_usbPacketSize;

    private UsbManager 		  	mUsbManager = null; // 权限管理

    private IUSBHelper_Callback usb_callback=null;	// usb 监听
    private UsbDevice g_usbDevice;  // 传递2个对象，并且在扫描中使用
    private UsbInterface g_usbHidInterface;

    /**
     * Interrupt OUT and IN endpoints of the claimed HID interface; device, connection, write and
     * read must all be non-null for isHidConnected to report true.
     */
    private UsbEndpoint g_usbHidWrite, g_usbHidRead;
    private UsbDeviceConnection g_usbHidConnection;

    private int config_Hid_send_interval_ms = 0;  // 0 is default
    /**
     * Time in milliseconds recorded when the service retries run out.
     */
    private long g_connected_timestamp_ms;

    /**
     * Limits compared against the counters that the timer tasks increment by one on each run.
     */
    private int OTA_ROUTINE_TIMEOUT_SECONDS;
    private int SERVICE_ROUTINE_TIMEOUT_SECONDS;
    private int SERVICE_MAX_RETRY_TIMES;
    /**
     * Counters shared between timer threads and the rest of the class; ServiceTimerTask resets
     * service_established_seconds to zero on each retry but keeps service_retry_times growing.
     */
    private AtomicInteger ota_established_seconds;
    private AtomicInteger service_established_seconds;
    private AtomicInteger service_retry_times;

    // 权限接收
    private final BroadcastReceiver mUsbPermissionActionReceiver;


    /**
     * 连接hid-ble设备，会存储 g_usbDevice 和 g_usbHidInterface
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int enumerateDevice() {
        // Returns 0 on success or a negative code for the failed step: -311 no manager, -312 no
        // devices, -313 nothing matched, -314 matching device without permission, -315 endpoints
        // missing, -316 open or claim failed. tryGetUsbPermission must run first so mUsbManager is
        // set.
        if (mUsbManager == null) {
            LOG.e("BLEReader", "err: usbManager is null");
            return -311;
        } else {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            if (deviceList.isEmpty()) {
                LOG.w("BLEReader", "warn: deviceList is empty");
                return -312;
            }
            // 遍历所有设备
            for (UsbDevice device : deviceList.values()) {
                LOG.i("BLEReader", "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId()+ " ,"
                        + device.getManufacturerName());
                // 核对设备的 PID 和 VID
                if (matchingPidVid(device.getProductId(), device.getVendorId())) {
                    LOG.d("BLEReader", "   pid and vid match, checking the permission");
                    // 有权限
                    if (mUsbManager.hasPermission(device)) {
                        LOG.d("BLEReader", "   has permission, checking the class");
                        // 存储 usb Device
                        g_usbDevice = device;
                        // 核对 device 的类型，需要为 HID类型
                        g_usbHidInterface = findHIDInterface(g_usbDevice);
                        if (g_usbHidInterface == null) {
                            LOG.w("BLEReader", "   not HID device, check next");
                        } else {
                            LOG.d("BLEReader", "  is HID device, checking the endpoint");
                            // 核对端口，需要同时拥有 接收和发送两种
                            if (!assignEndpoint()) {
                                return -315;
                            } else {


                                if (!openUSBDevice()) {
                                    return -316;
                                } else {
                                    LOG.d("BLEReader", "   start USBThreadDataReceiver");
                                    // The thread starts only after the interface is claimed,
                                    // because its run method exits at once while the connection or
                                    // read endpoint is null.
                                    usbThreadDataReceiver = new USBThreadDataReceiver();
                                    usbThreadDataReceiver.start();
                                    // 开始读数据。
                                    return 0;
                                }
                            }
                        }
                    } else {
                        LOG.w("BLEReader", "   hasn't permission");
                        return -314;
                    }
                } else {
                    // pid和vid不匹配
                    LOG.w("BLEReader", "   pid and vid unmatch, check next");
                }
            }
        }

        LOG.e("BLEReader", "err:can't find the matching device");
        return -313;
    }

    /**
     * 建立连接，需要把对应的收发 端点 绑定到 usb 设备对象上呢。
     */
    private boolean assignEndpoint() {
        LOG.d("BLEReader", "assignEndpoint()");

        // Keeps only interrupt endpoints; if several share a direction the last one wins, and each
        // IN endpoint also overwrites g_usbPacketSize.
        if (g_usbHidInterface == null) {
            LOG.e("BLEReader", "   g_usbHidInterface is null");
            return false;
        }

        // 查找收发端点
        g_usbHidWrite = null;
        g_usbHidRead = null;
        int n_endpoints = g_usbHidInterface.getEndpointCount();

        // usb端点生成句柄
        for (int i = 0; i < n_endpoints; i++) {
            UsbEndpoint ep = g_usbHidInterface.getEndpoint(i);
            // 如果不是中断类型，就跳过这个啊。
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                continue;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                LOG.d("BLEReader", "   set g_usbHidWrite");
                g_usbHidWrite = ep;
            } else {
                LOG.d("BLEReader", "   set g_usbHidRead");
                g_usbHidRead = ep;
                g_usbPacketSize = g_usbHidRead.getMaxPacketSize();
                LOG.d("BLEReader", "   set g_usbPacketSize=" + g_usbPacketSize);
            }
        }

        // Both directions are required; with either missing enumerateDevice returns -315.
        if (g_usbHidWrite == null || g_usbHidRead == null) {
            LOG.e("BLEReader", "   g_usbHidWrite or g_usbHidRead is null");
            return false;
        }
        return true;
    }

    /**
     * 关联 设备句柄 和 设备属性信息，写需要 二者都具备。
     * @return
     */
    private boolean openUSBDevice() {
        LOG.d("BLEReader", "openUSBDevice()");
        // Needs g_usbDevice and g_usbHidInterface from enumerateDevice; the connection is stored
        // in g_usbHidConnection only after the claim succeeds, so the reader thread never sees an
        // unclaimed connection.
        if(g_usbHidInterface == null) {
            return false;
        }
        else {
            UsbDeviceConnection usbHidConnection = null;

            // 权限部分
            if (mUsbManager.hasPermission(g_usbDevice)) {
                 // 上面查看了 VID 和 PID
                usbHidConnection = mUsbManager.openDevice(g_usbDevice);
            }


            if (usbHidConnection == null) {
                LOG.e("BLEReader", "   open failed (openDevice)");
                return false;
            }

            // 独占 HID 接口，关闭的时候需要释放接口
            if (usbHidConnection.claimInterface( g_usbHidInterface, true)) {
                g_usbHidConnection = usbHidConnection;
            } else {
                LOG.e("BLEReader", "   open failed (claimInterface)");
                // Closed here so the opened connection is not left behind when the claim fails.
                usbHidConnection.close();
                return false;
            }

            LOG.d("BLEReader", "   open successful");
        }

        return true;
    }



    /**
     * usb-HID提供断开连接用的
     */
    public boolean disconnectHID() {
        LOG.d("BLEReader", "disconnectHID()");
        // 前置条件

        if (mUsbManager == null ) {
            LOG.w("BLEReader", "   mUsbManager is null");
            return false;
        }

        if (mUsbManager.getDeviceList().isEmpty() ) {
            LOG.w("BLEReader", "   getDeviceList is null");
            return false;
        }

        if(g_usbDevice==null) {
            LOG.w("BLEReader", "   g_usbDevice is null");
            return false;
        }

        // 停止接收线程
        if(usbThreadDataReceiver != null) {
            usbThreadDataReceiver.stopThis();
            usbThreadDataReceiver = null;
        }

        // 开始断开了链接
        LOG.d("BLEReader", "   release usb resources");
        // 放弃接口，并且关闭链接。
        if (g_usbHidConnection != null) {
            // Release comes before close, undoing the claim made in openUSBDevice.
            g_usbHidConnection.releaseInterface(g_usbHidInterface);
            g_usbHidConnection.close();
        }

        // 句柄置空
        g_usbHidConnection = null;
        g_usbHidInterface = null;
        g_usbHidRead = null;
        g_usbHidWrite = null;
        g_usbDevice = null;

        // 反注册
        LOG.d("BLEReader", "   unregister USB broadReceiver");
        // Undoes the receiver registration made in tryGetUsbPermission.
        mContext.unregisterReceiver(mUsbPermissionActionReceiver);
        LOG.d("BLEReader", "USB connection closed");

        // Cached values are cleared only when isServiceConnected() reports false, so an active
        // Bluetooth session keeps them.
        if(!isServiceConnected())
            ClearCacheValue();
        return true;
    }

    /**
     * 判断链接的正确性
     * @return
     */
    public boolean isHidConnected() {
        LOG.d("BLEReader","isHidConnected()");

        boolean ret;

        // Does not query the device; it reports true while all four references set by
        // enumerateDevice remain, until disconnectHID clears them.
        ret = (g_usbDevice != null &&
                g_usbHidConnection != null &&
                g_usbHidWrite != null &&
                g_usbHidRead != null);

        LOG.d("BLEReader","ret="+ret);

        return ret;
    }

    /**
     * 设置hid发送间隔时间
     * @param internal_ms 时间长度
     */
    public void setHidSendInterval(int internal_ms){
        LOG.d("BLEReader","setHidSendInterval()");
        LOG.d("BLEReader","   internal_ms="+internal_ms);

        // Zero is accepted; a negative value such as -5 is logged and the previous setting is
        // kept.
        if(internal_ms>=0)
            config_Hid_send_interval_ms = internal_ms;
        else
            LOG.e("BLEReader","   err:invalid parameter");
    }

    /**
     * 获取hid发送间隔时间
     * @return 时间长度
     */
    public int getHidSendInterval(){
        LOG.d("BLEReader","getHidSendInterval()");
        LOG.d("BLEReader","   ret="+config_Hid_send_interval_ms);
        return config_Hid_send_interval_ms;
    }


    //region=== XX-HID方法

    /**
     * 检查usb，并且开启获取权限的操作
     * @param usb_callback 对应的权限任务，成功，和失败
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tryGetUsbPermission(IUSBHelper_Callback usb_callback){
        LOG.i("BLEReader","tryGetUsbPermission()");
        this.usb_callback = usb_callback;

        PendingIntent permissionIntent;

        // Creates mUsbManager, which enumerateDevice and disconnectHID depend on, so this must run
        // before either of them.
        Context ctx = this.app.getApplicationContext();
        mUsbManager = (UsbManager) this.app.getSystemService(Context.USB_SERVICE);

        // 注册接收权限回调的 广播
        IntentFilter permissionFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        // The filter and the PendingIntent use the same action string, so the system's answer to
        // requestPermission is delivered to mUsbPermissionActionReceiver.
        this.app.registerReceiver(mUsbPermissionActionReceiver, permissionFilter);
        permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(
                "com.android.example.USB_PERMISSION"), 0);



        // 对所有 HID 设备申请权限
        boolean b_found_hid = false;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int i = 0;
        while(deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            LOG.d("BLEReader","   #"+i);
            LOG.d("BLEReader","   ManufacturerName: " +usbDevice.getManufacturerName());
            LOG.d("BLEReader","   ProductName: " +usbDevice.getProductName());
            LOG.d("BLEReader","   DeviceName: " +usbDevice.getDeviceName());
            LOG.d("BLEReader","   PID: " +usbDevice.getProductId());
            LOG.d("BLEReader","   VID: " +usbDevice.getVendorId());
            LOG.d("BLEReader","   SerialNumber: "+usbDevice.getSerialNumber());

            // Overwritten for every device inspected, so after the loop it holds the result for
            // the last device; enumerateDevice sets it again for the device it opens.
            g_usbHidInterface = findHIDInterface(usbDevice);
            if(g_usbHidInterface==null)
            {
                LOG.w("BLEReader","   ** not HID device, ignore it");
            }
            else
            {

                b_found_hid = true;

                // A device already permitted gets the callback synchronously with status 0, once
                // per such device; any other gets an asynchronous system request answered through
                // the broadcast receiver.
                if(mUsbManager.hasPermission(usbDevice)) {
                    LOG.d("BLEReader","    ** has already got permission");
                    if(usb_callback!=null){
                        LOG.d("BLEReader","       do callback, status=0");
                        usb_callback.afterGetUsbPermission(0, usbDevice);
                    }
                }else{
                    LOG.w("BLEReader","    ** need request Permission");
                    mUsbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
            i++;
        }

        // With no HID interface on any device the callback gets -301 and a null device; no PID or
        // VID filter is applied here, so any HID device counts.
        if(b_found_hid==false){
            LOG.w("BLEReader","   ** not HID device found finally");

            if(usb_callback!=null){
                LOG.d("BLEReader","       do callback, status=-301");
                usb_callback.afterGetUsbPermission(-301, null);
            }
        }
    }

    /**
     * Returns the first interface whose class is HID, or null for a null device or one with no HID
     * interface; a device whose only HID interface is its second yields that interface.
     */
    private UsbInterface findHIDInterface(UsbDevice device) {
        LOG.d("BLEReader", "findInterface()");
        if (device == null) {
            return null;
        }
        LOG.d("BLEReader", "   interfaceCounts : " + device.getInterfaceCount());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            LOG.d("BLEReader", "   * "+ i + " : class=" + intf.getInterfaceClass());
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                LOG.d("BLEReader", "   found HID interface");
                return intf;
            }
        }

        LOG.w("BLEReader", "   can't found HID interface");
        return null;
    }

    /**
     * Returns -320 for null data, -321 when no link is open, otherwise the bulkTransfer result
     * after at most 250 ms, negative on failure; offset and size index into data, so offset 2 with
     * size 8 sends data[2] through data[9].
     */
    private int sendHidDataHex(byte[] data, int offset, int size) {
        LOG.d("BLEReader","sendHidDataHex()");

        // 数据错误了，或者，没有和usb建立链接
        if (data == null) {
            return -320;
        } else if (g_usbDevice == null || g_usbHidConnection == null || g_usbHidWrite == null) {
            return -321;
        } else {
            int result = g_usbHidConnection.bulkTransfer(g_usbHidWrite, data, offset, size, 250);
            LOG.d("BLEReader","   sent_len="+result);
            return result;
        }
    }


    /**
     * Builds a readable dump of every device, interface and endpoint; returns null when
     * mUsbManager is absent and a fixed message when no device is attached.
     */
    private String listUsbDevices() {
        LOG.d("BLEReader","listUsbDevices()");
        if (mUsbManager == null ) {
            LOG.e("BLEReader", "   mUsbManager is null");
            return null;
        } else {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

            int count = deviceList.size();
            if (count == 0) {
                return "no usb devices found";
            }

            // 这里 传递了 usbDevice，interface的信息
            String result = "";
            for (UsbDevice device : deviceList.values()) {
                result += "Name: " + device.getDeviceName() + "\nID: " + device.getDeviceId() + "\nProtocol: "
                        + device.getDeviceProtocol() + "\nClass: " + device.getDeviceClass() + "\nSubclass: "
                        + device.getDeviceSubclass() + "\nProduct ID: " + device.getProductId()
                        + "\nVendor ID: " + device.getVendorId() + "\nInterface count: "
                        + device.getInterfaceCount();
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    result += "\n  Interface " + i + "\n\tInterface ID: " + device.getInterface(i).getId()
                            + "\n\tClass: " + device.getInterface(i).getInterfaceClass() + "\n\tProtocol: "
                            + device.getInterface(i).getInterfaceProtocol() + "\n\tSubclass: "
                            + device.getInterface(i).getInterfaceSubclass() + "\n\tEndpoint count: "
                            + device.getInterface(i).getEndpointCount();
                    for (int j = 0; j < device.getInterface(i).getEndpointCount(); j++) {
                        result += "\n\t  Endpoint " + j + "\n\t\tAddress: "
                                + device.getInterface(i).getEndpoint(j).getAddress() + "\n\t\tAttributes: "
                                + device.getInterface(i).getEndpoint(j).getAttributes() + "\n\t\tDirection: "
                                + device.getInterface(i).getEndpoint(j).getDirection() + "\n\t\tNumber: "
                                + device.getInterface(i).getEndpoint(j).getEndpointNumber() + "\n\t\tInterval: "
                                + device.getInterface(i).getEndpoint(j).getInterval() + "\n\t\tType: "
                                + device.getInterface(i).getEndpoint(j).getType() + "\n\t\tMax packet size: "
                                + device.getInterface(i).getEndpoint(j).getMaxPacketSize();
                    }
                }
            }
            return result;
        }
    }
    //endregion



    private  int Convert_Address_AT88SC1608(int zone_type, int address_in_zone)
    {

        // Adds a fixed base offset for zone_type 0 to 11 to the in-zone address, and any other
        // type returns the address unchanged; for example zone_type 4 with address 3 gives 3 +
        // 0x0e = 17.
        int address_in_at88sc1608 = address_in_zone;
        switch(zone_type)
        {
            case 0:
                address_in_at88sc1608 += (0x00);
                break;
            case 1:
                address_in_at88sc1608 += (0x00+0x02);
                break;
            case 2:
                address_in_at88sc1608 += (0x00+0x0a);
                break;
            case 3:
                address_in_at88sc1608 += (0x00+0x0c);
                break;
            case 4:
                address_in_at88sc1608 += (0x00+0x0e);
                break;
            case 5:
                address_in_at88sc1608 += (0x00+0x16);
                break;
            case 6:
                address_in_at88sc1608 += (0x00+0x56);
                break;
            case 7:
                address_in_at88sc1608 += (0x00+0x5c);
                break;
            case 8:
                address_in_at88sc1608 += (0x00+0x9c);
                break;
            case 9:
                address_in_at88sc1608 += (0x00+0xa0);
                break;
            case 10:
                address_in_at88sc1608 += (0x00+0xb0);
                break;
            case 11:
                address_in_at88sc1608 += (0x00+0xc2);
                break;
            default:
                break;
        }
        return address_in_at88sc1608;
    }
    private void OTA_Doing_Read_Characteristic_After_Write()    {   }
    private void OTA_Process_repeat()   {   }



    /**
     * Maps a zone type and index to a short label; only types 1, 3 and 4 have labels and any other
     * pair gives an empty string, so (3, 9) gives "" while (3, 10) gives "FZ".
     */
    private String getZoneName(int zone_type, int zone_index)
    {
        String sZoneName="";
        if(zone_type == 4){
            switch(zone_index){
                case 0:
                    sZoneName="FZ";
                    break;
                case 1:
                    sZoneName="IZ";
                    break;
                case 2:
                    sZoneName="SC";
                    break;
                case 3:
                    sZoneName="SCAC";
                    break;
                case 4:
                    sZoneName="CPZ";
                    break;
                case 5:
                    sZoneName="AZ1";
                    break;
                case 6:
                    sZoneName="EZ1";
                    break;
                case 7:
                    sZoneName="AZ2";
                    break;
                case 8:
                    sZoneName="EZ2";
                    break;
                case 9:
                    sZoneName="EC";
                    break;
                case 10:
                    sZoneName="MTZ";
                    break;
                case 11:
                    sZoneName="FUSE";
                    break;
                default:
                    break;
            }
        }
        else if(zone_type == 1){
            switch(zone_index){
                case 0:
                    sZoneName="MZ";
                    break;
                case 1:
                    sZoneName="PZ";
                    break;
                case 2:
                    sZoneName="CZ";
                    break;
                default:
                    break;
            }
        }
        else if(zone_type == 3){
            switch(zone_index){
                case 0:
                    sZoneName="UZ0";
                    break;
                case 1:
                    sZoneName="UZ1";
                    break;
                case 2:
                    sZoneName="UZ2";
                    break;
                case 3:
                    sZoneName="UZ3";
                    break;
                case 4:
                    sZoneName="UZ4";
                    break;
                case 5:
                    sZoneName="UZ5";
                    break;
                case 6:
                    sZoneName="UZ6";
                    break;
                case 7:
                    sZoneName="UZ7";
                    break;
                case 8:
                    sZoneName="CZ";
                    break;
                case 10:
                    sZoneName="FZ";
                    break;
                default:
                    break;
            }
        }

        return sZoneName;
    }
    /**
     * Each run adds one to ota_established_seconds; once it reaches OTA_ROUTINE_TIMEOUT_SECONDS
     * every later run calls callback_ota with code 13 again, since the counter is not reset here.
     */
    private class OTATimerTask extends TimerTask
    {
        @Override
        public void run() {
            synchronized (this){
                ota_established_seconds.incrementAndGet();
                LOG.d("SYD_OTA", "OTA Timer Triggered, ota_established_seconds=" + ota_established_seconds);

                if(ota_established_seconds.get()<OTA_ROUTINE_TIMEOUT_SECONDS)
                    return;

                LOG.e("SYD_OTA", "OTA Routine timeout !!!" );

                callback_ota(13,"");
            }
        }
    }
    /**
     * Counts runs in service_established_seconds; at the limit it counts a retry, and while
     * retries remain it resets the count and reconnects. With SERVICE_MAX_RETRY_TIMES of 3, the
     * first and second timeouts reconnect and the third stops the timer and reports failure.
     */
    private class ServiceTimerTask extends TimerTask
    {
        @Override
        public void run() {
            synchronized (this){
                service_established_seconds.incrementAndGet();
                LOG.d("BLEReader","Service Timer Triggered, service_established_seconds=" + service_established_seconds + "/"+SERVICE_ROUTINE_TIMEOUT_SECONDS);

                if(service_established_seconds.get()<SERVICE_ROUTINE_TIMEOUT_SECONDS)
                    return;

                LOG.e("BLEReader","Service Routine timeout !!!");
                service_retry_times.incrementAndGet();
                LOG.d("BLEReader","service_retry_times=" + service_retry_times + "/"+SERVICE_MAX_RETRY_TIMES);

                if(service_retry_times.get()<SERVICE_MAX_RETRY_TIMES){
                    LOG.d("BLEReader","will retry connect");
                    service_established_seconds.set(0);
                    // The old link is dropped before connectGatt opens a new one with the same
                    // callback.
                    raw_disconnectGatt();

                    if (mDevice != null) {
                        LOG.i("BLEReader", "      ServiceTimerTask::auto connect(000)");
                        // autoConnect false asks for a direct connection attempt; the returned
                        // handle replaces mBluetoothGatt.
                        mBluetoothGatt = mDevice.device.connectGatt(mContext, false, mGattCallback);
                    }
                    else{
                        LOG.e("BLEReader", "      can't auto connect(000), mDevice is null");
                    }
                }else{
                    LOG.e("BLEReader","won't retry connect (reached max retry times)");
                    Service_StopTimer();
                    if(callback!=null) {
                        g_connected_timestamp_ms = System.currentTimeMillis();
                        b_need_check_timestamp = true;
                        LOG.d("BLEReader","aaa set conenct timestamp="+g_connected_timestamp_ms);
                        LOG.d("BLEReader","!!!! RetryTimeout, callback.onServicesDiscovered("+isServiceConnected+")");
                        // Status 30 is reported when retries run out; the second argument carries
                        // the current isServiceConnected flag.
                        callback.onServicesDiscovered(30, isServiceConnected); // failed
                    }
                }
            }
        }
    }

}
