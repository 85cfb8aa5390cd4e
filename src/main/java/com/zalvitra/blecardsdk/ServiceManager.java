/*
 * Owns the GATT connection to one paired device and the channels that use it. initService
 * registers the card channel and connects; the GattEventHandler built in the constructor then
 * drives discovery and notification setup and reports progress through the Callback. Channels
 * reach the connection only through this class's helpers; findService, setNotification and
 * writeCharacteristic return null or false when the handle or an argument is missing. getBleReader
 * and close act on the state that initService creates.
 */
package com.zalvitra.blecardsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ServiceManager {
    /**
     * Package-visible so the event handler and the discovery task can share this state directly.
     */
    BluetoothGatt gatt;
    private BluetoothDevice device;
    private Context context;
    boolean servicesInitPending;
    private final BluetoothGattCallback gattCallback;
    List<CharacteristicChannel> channels;
    /**
     * Set false just before each descriptor write request and back to true by onDescriptorWrite;
     * lock guards it together with descriptorWriteCount.
     */
    boolean descriptorWritten = true;
    final Object lock = new Object();
    private CardChannel defaultChannel;
    ServiceManager.Callback callback;
    int descriptorWriteCount = 0;

    public ServiceManager(Context context, BluetoothDevice pairedDevice) {
        this.servicesInitPending = false;
        this.gattCallback = new GattEventHandler(this);
        this.context = context;
        this.device = pairedDevice;
        this.channels = new ArrayList();
    }

    final BluetoothGattService findService(UUID serviceUuid) {
        return this.gatt != null && serviceUuid != null ? this.gatt.getService(serviceUuid) : null;
    }

    /**
     * Holds lock from clearing the flag through the wait, so onDescriptorWrite can run only once
     * wait releases it; a timeout or interrupt returns the flag as it stands, false if no
     * acknowledgement came.
     */
    final boolean enableNotificationAndWait(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        synchronized(this.lock) {
            if(characteristic != null && descriptor != null) {
                this.gatt.setCharacteristicNotification(characteristic, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.descriptorWritten = false;
                this.gatt.writeDescriptor(descriptor);

                // Wait once for onDescriptorWrite, at most two seconds
                if(!this.descriptorWritten) {
                    try {
                        this.lock.wait(2000L);
                    } catch (InterruptedException ignored) {
                        ;
                    }
                }

                return this.descriptorWritten;
            } else {
                return false;
            }
        }
    }

    final boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return this.gatt != null && characteristic != null ? this.gatt.setCharacteristicNotification(characteristic, enable) : false;
    }

    final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if(this.gatt != null && characteristic != null && data != null) {
            characteristic.setValue(data);
            return this.gatt.writeCharacteristic(characteristic);
        } else {
            return false;
        }
    }

    /**
     * Disables notifications on every registered channel before closing the GATT handle.
     */
    public void close() {
        Iterator iterator = this.channels.iterator();

        while(iterator.hasNext()) {
            CharacteristicChannel channel = (CharacteristicChannel)iterator.next();
            channel.disableNotify();
        }

        if(this.gatt != null) {
            this.gatt.close();
        }

    }

    /**
     * Each call returns a new BleReader over the card channel, which stays null until initService
     * has run.
     */
    public BleReader getBleReader() {
        return new BleReader(this.defaultChannel);
    }

    /**
     * The card channel is added only on the first call, so repeated calls do not register
     * duplicates. Each call still opens a new GATT connection with autoConnect off, after closing
     * the previous one.
     */
    public void initService() {
        if(this.defaultChannel == null) {
            this.defaultChannel = new CardChannel(this);
            this.channels.add(this.defaultChannel);
        }

        if(this.gatt != null) {
            this.gatt.close();
        }

        this.gatt = this.device.connectGatt(this.context, false, this.gattCallback);

    }

    public void setCallback(ServiceManager.Callback callback) {
        this.callback = callback;
    }

    /**
     * onServiceInited(true) comes from onDescriptorWrite and false from ServiceDiscoveryTask;
     * every default does nothing.
     */
    public abstract static class Callback {
        public void onDeviceConnected() {
        }

        public void onDeviceDisconnected() {
        }

        public void onServiceInited(boolean isSuccess) {
        }
    }
}
