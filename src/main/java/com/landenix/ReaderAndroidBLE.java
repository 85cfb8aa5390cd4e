/*
 * Implements the Reader transport over Bluetooth Low Energy GATT, using wait/notify handshakes
 * between caller threads and the GATT callback. openReader(device) connects and blocks until the
 * callback reports that service discovery is done. It then looks up one service with a write and a
 * read characteristic, enables notifications on both, and calls the inherited openReader().
 * writeBlueTooth splits a frame into 20-byte packets and waits for each write acknowledgment.
 * Bytes notified on the read characteristic accumulate in a queue that readBlueTooth polls.
 * closeReader disconnects and waits for the callback to confirm.
 */
package com.landenix;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public class ReaderAndroidBLE extends Reader {
    private final static String TAG = "ReaderAndroidBLE";
    private final static String INTERFACE_BLUETOOTH = "BluetoothBLE";
    private BluetoothGatt mBluetoothGatt;
    /**
     * Monitor for the connect handshake: openReader and closeReader wait on it, and the connection
     * and discovery callbacks set miConnectStatus and notify under it.
     */
    private Object mLockConnectStatus = new Object();
    private int miConnectStatus = 0; // 0 no connect,1 success connect
    /**
     * Monitor for the write handshake. onCharacteristicWrite stores 1 for success or 0 for failure
     * in miWriteStatus, and writeOnePacket resets it to 0 after reading a 1, so each packet needs
     * its own acknowledgment.
     */
    private Object mLockWriteStatus = new Object();
    private int miWriteStatus = 0;
    /**
     * Holds notified bytes in arrival order, up to 2048. ArrayBlockingQueue.add throws
     * IllegalStateException once that many are pending.
     */
    private final ArrayBlockingQueue<Byte> m_dataQueue = new ArrayBlockingQueue<Byte>(2048);
    /**
     * Set only by the Context constructor; openReader(device) throws if it is null, so instances
     * built with the other constructors cannot open by device.
     */
    private Context mContext;
    /* 服务 */
    private BluetoothGattService bluetoothGattService;
    /* 写特征值 */
    private BluetoothGattCharacteristic gattCharacteristicWrite;
    /* 读特征值 */
    private BluetoothGattCharacteristic gattCharacteristicRead;

    /**
     * UUID.toString yields lowercase text, and onCharacteristicChanged compares UUID_READ_DATA by
     * string, so these values must stay lowercase to match.
     */
    private String UUID_SERVICE_DATA = "00000001-1212-efde-1523-785feabcd123";
    private String UUID_WRITE_DATA = "00000002-1212-efde-1523-785feabcd123";
    private String UUID_READ_DATA = "00000003-1212-efde-1523-785feabcd123";

    /**
     * Set to 1 when discovery succeeds and to 0 only on a reported disconnect; closeReader reads
     * it to decide whether the disconnect went through.
     */
    private int gattOperatType = 0; // 1 服务已发现，0 已断开

    public ReaderAndroidBLE() {
        super(INTERFACE_BLUETOOTH, "");
    }

    public ReaderAndroidBLE(Context context) {
        super(INTERFACE_BLUETOOTH, "");
        mContext = context;
    }

    public ReaderAndroidBLE(String interfaceName, String version)
    {
        super(interfaceName, version);
    }


    // 通知是否已连接
    private BluetoothGattCallback mCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "status = " + status);
            Log.i(TAG, "newState = " + newState);
            synchronized (mLockConnectStatus) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "BluetoothProfile.STATE_CONNECTED");
                        try {
                            // The 200 ms pause and discoverServices run while the lock is held. No
                            // notify happens on connect; the waiter is woken later by
                            // onServicesDiscovered.
                            Thread.sleep(200);
                            boolean bResult = gatt.discoverServices();
                            if (!bResult) {
                                Log.i(TAG, "discoverServices failed.");
                                // If discovery cannot be started, disconnecting leads to a
                                // disconnected callback, which wakes openReader with status 0.
                                gatt.disconnect();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (newState == BluetoothProfile.STATE_CONNECTING) {
                            Log.w(TAG, "BluetoothProfile.STATE_CONNECTING");
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.w(TAG, "BluetoothProfile.STATE_DISCONNECTED");
                            gattOperatType = 0;
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                            Log.w(TAG, "BluetoothProfile.STATE_DISCONNECTING");
                        }
                        // Every successful-status state other than connected resets the status and
                        // wakes any waiter, so a pending openReader or closeReader sees failure or
                        // completion.
                        miConnectStatus = 0;
                        mLockConnectStatus.notify();
                    }
                } else {
                    // A failed status closes and drops the handle and wakes the waiter;
                    // gattOperatType is left unchanged here, so closeReader still returns -2 in
                    // this case.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        miConnectStatus = 0;
                    }
                    mLockConnectStatus.notify();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "in onServicesDiscovered: " + status);
            synchronized (mLockConnectStatus) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Status 1 is the only value openReader accepts as connected, so the link
                    // counts as usable only after discovery, not on connect.
                    miConnectStatus = 1;
                    Log.i(TAG, "onServicesDiscovered");
                    gattOperatType = 1;
                } else {
                    Log.i(TAG, "no onServicesDiscovered,close BluetoothGatt");
                    miConnectStatus = 0;
                    // After a failed discovery the link is dropped, and the waiter is woken by the
                    // notify below with status 0.
                    mBluetoothGatt.disconnect();
                }
                mLockConnectStatus.notify();
            }
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "onMtuChanged");
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (mLockWriteStatus) {
                // The value read here is the packet just sent; it is logged before the status is
                // recorded.
                byte[] temp = characteristic.getValue();
                Log.w(TAG, "onCharacteristicWrite: " + Utils.bytesToHexString(temp, 0, temp.length));
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    miWriteStatus = 1;
                } else {
                    miWriteStatus = 0;
                }
                mLockWriteStatus.notify();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Wakes setCharacteristicNotification, which waits for each descriptor write.
            synchronized (mLockWriteStatus) {
                mLockWriteStatus.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from the read characteristic are queued; notifications from the
            // write characteristic, which are also enabled, are ignored.
            if (characteristic.getUuid().toString().equals(UUID_READ_DATA)) {
                byte[] temp = characteristic.getValue();
                Log.w(TAG, "CharacteristicChanged: " + Utils.bytesToHexString(temp, 0, temp.length));
                for (int i = 0; i < temp.length; i++) {
                    m_dataQueue.add(temp[i]);
                }
            }
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };

    public int openReader(BluetoothDevice device) throws Exception {
        if (mContext == null || device == null) {
            // The message comes from the inherited getErrDescription with codes -1 and 1.
            throw new Exception(this.getErrDescription(-1, 1));
        }
        // A leftover handle is closed and followed by a 500 ms pause before reconnecting; the
        // field is then overwritten by connectGatt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            Log.w(TAG, "mBluetoothGatt is not null.");
            Thread.sleep(500);
        }
        // autoConnect is false, so this is a direct connection attempt to the given device.
        mBluetoothGatt = device.connectGatt(mContext, false, mCallback);
        Log.d(TAG, "Trying to create a new connection.");
        synchronized (mLockConnectStatus) {
            // wait returns on notify or after 5000 ms; the outcome is read from miConnectStatus,
            // not from how wait returned.
            mLockConnectStatus.wait(5000);
            if (miConnectStatus == 1) {
                // 连接成功，获取服务和特征值
                try {
                    Thread.sleep(100);
                    // If the service or a characteristic is absent, a null leads to a
                    // NullPointerException, which the catch turns into a disconnect and a rethrown
                    // message.
                    bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(UUID_SERVICE_DATA));
                    Thread.sleep(100);
                    gattCharacteristicWrite = bluetoothGattService.getCharacteristic(UUID.fromString(UUID_WRITE_DATA));
                    gattCharacteristicRead = bluetoothGattService.getCharacteristic(UUID.fromString(UUID_READ_DATA));
                    Thread.sleep(100);
                    // Notifications are enabled on both characteristics so that replies reach
                    // onCharacteristicChanged. The sleeps space out the GATT operations, which run
                    // one at a time; each descriptor write is waited for.
                    setCharacteristicNotification(gattCharacteristicWrite, true);
                    setCharacteristicNotification(gattCharacteristicRead, true);
                    Thread.sleep(200);
                    // Calls the inherited no-argument openReader; any exception it throws also
                    // disconnects the link.
                    openReader();
                } catch (Exception e) {
                    mBluetoothGatt.disconnect();
                    Log.w(TAG, e.getMessage());
                    throw new Exception(e.getMessage());
                }
            } else {
                // Here miConnectStatus is 0, so the thrown message ends in 0; the handle is fully
                // released so the next openReader starts clean.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    miConnectStatus = 0;
                }
                throw new Exception("蓝牙连接状态出现问题: " + miConnectStatus);
            }
        }
        return 0;
    }

    @Override
    public int closeReader() {
        int iRet = 0;
        // With no connection there is nothing to close, so it reports success.
        if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt is null.");
            return 0;
        }

        synchronized (mLockConnectStatus) {
            try {
                mBluetoothGatt.disconnect();
                // Waits at most 5 s for the disconnected callback. If gattOperatType is still
                // non-zero afterwards, the disconnect was not confirmed and -2 is returned; an
                // interrupt gives -6.
                mLockConnectStatus.wait(5000);
                if (gattOperatType != 0) {
                    iRet = -2;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                iRet = -6;
            }
        }
        return iRet;
    }

    /**
     * Sends a fixed command frame, waits 500 ms for it to go out, then disconnects. The write
     * result is not checked; without a link it does nothing.
     */
    public void ShutOffReader() {
        if (mBluetoothGatt == null) {
            return;
        }
        byte[] temp2 = new byte[9];
        temp2[0] = 0x02;
        temp2[1] = 0x00;
        temp2[2] = 0x04;
        temp2[3] = 0x00;
        temp2[4] = 0x1B;
        temp2[5] = 0x00;
        temp2[6] = 0x02;
        temp2[7] = (byte) 0xAD;
        temp2[8] = 0x03;
        gattCharacteristicWrite.setValue(temp2);
        mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Waits up to timeoutMs milliseconds for the write callback. It returns 0 on
     * acknowledgment, -56 on a failed or timed-out write, and -5 if the write could not be queued.
     */
    private int writeOnePacket(byte[] data, int timeoutMs) {
        int iRet = -5;

        try {
            // The 20 ms pause spaces out consecutive packet writes.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        gattCharacteristicWrite.setValue(data);
        synchronized (mLockWriteStatus) {
            // writeCharacteristic returns false when the write cannot be queued, which gives -5
            // without waiting.
            if (mBluetoothGatt.writeCharacteristic(gattCharacteristicWrite)) {
                try {
                    mLockWriteStatus.wait(timeoutMs);
                    if (miWriteStatus != 0) {
                        iRet = 0;
                        miWriteStatus = 0;
                    } else {
                        // A timeout leaves miWriteStatus at 0, so a missing acknowledgment and a
                        // failed one both give -56.
                        iRet = -56;
                    }
                } catch (Exception ex) {
                }
            } else {
                iRet = -5;
            }
        }
        return iRet;
    }

    public int writeBlueTooth(byte[] buffer, int timeoutMs) {
        // -4 means there is no open connection.
        if (mBluetoothGatt == null) {
            return -4;
        }
        // Clearing before sending means a following readBlueTooth sees only bytes notified after
        // this point.
        m_dataQueue.clear();
        int iRet = -5;
        byte[] temp2 = new byte[20];
        int length = 0;
        int len2 = 0;
        // Ceiling division by the 20-byte packet size. For example, 45 bytes give 3 packets of 20,
        // 20 and 5; an empty buffer gives 0 packets and returns -5.
        if (buffer.length % 20 != 0) {
            len2 = buffer.length / 20 + 1;
        } else {
            len2 = buffer.length / 20;
        }
        for (int i = 0; i < len2; i++) {
            if (i == len2 - 1) {
                length = buffer.length - i * 20;
                byte[] temp3 = new byte[length];
                System.arraycopy(buffer, i * 20, temp3, 0, length);
                iRet = writeOnePacket(temp3, timeoutMs);
            } else {
                // temp2 is reused for each full packet; this works because writeOnePacket waits
                // for that packet's callback before the next copy overwrites it.
                System.arraycopy(buffer, i * 20, temp2, 0, 20);
                iRet = writeOnePacket(temp2, timeoutMs);
            }
            // Stops at the first failed packet and returns its code; otherwise returns 0 from the
            // last packet.
            if (iRet < 0) {
                return iRet;
            }
        }
        return iRet;
    }

    public byte[] readBlueTooth(int nLen, int timeoutMs) {
        byte[] pbtDatas = null;
        // Short timeouts are lengthened: 50 ms becomes 250 ms, while 100 ms and above are used as
        // given.
        if (timeoutMs < 100) {
            timeoutMs += 200;
        }

        // Polls every 10 ms and counts down by sleeps, not by measured time. On timeout it returns
        // null and leaves any partial bytes queued; with nLen 0 it returns an empty array at once.
        while (timeoutMs > 0) {
            if (m_dataQueue.size() >= nLen) {
                pbtDatas = new byte[nLen];
                for (int i = 0; i < nLen; i++) {
                    // At least nLen bytes are queued at this point, so poll yields a byte each
                    // time as long as this is the only reader.
                    pbtDatas[i] = m_dataQueue.poll();
                }
                break;
            }
            timeoutMs -= 10;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return pbtDatas;
    }

    // 注册监听改变
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // Enables local delivery to onCharacteristicChanged; the descriptor writes below also tell
        // the device to send.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        List<BluetoothGattDescriptor> descriptorList
                = characteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptorList) {
            // Every descriptor of the characteristic gets the enable-notification value, not only
            // the configuration descriptor.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // GATT runs one operation at a time: the next write waits for onDescriptorWrite, at most 1 s.
            synchronized (mLockWriteStatus) {
                // If the write cannot be queued, there is no wait and the loop moves to the next
                // descriptor.
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    try {
                        mLockWriteStatus.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
