/*
 * Receives the Android GATT callbacks for a ServiceManager and routes them. Characteristic changes
 * and write completions go to the first registered channel whose UUID matches. Connection changes
 * go to the manager's callback, and descriptor write acknowledgements release the thread blocked
 * in enableNotificationAndWait. After a successful service discovery it starts a
 * ServiceDiscoveryTask to enable notifications on the channels. All state it touches lives in the
 * manager.
 */
package com.zalvitra.blecardsdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.Iterator;
import java.util.UUID;

final class GattEventHandler extends BluetoothGattCallback {
    private ServiceManager manager;
    GattEventHandler(ServiceManager manager) {
        this.manager = manager;
    }

    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        // Stops at the first channel that claims the UUID, so a notification reaches at most one
        // listener; with no match it is dropped.
        Iterator iterator = this.manager.channels.iterator();

        while(iterator.hasNext()) {
            CharacteristicChannel channel = (CharacteristicChannel)iterator.next();
            if(channel.dispatchNotify(uuid, value)) {
                break;
            }
        }
    }

    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        Iterator iterator = this.manager.channels.iterator();

        while(iterator.hasNext()) {
            CharacteristicChannel channel = (CharacteristicChannel)iterator.next();
            if(channel.dispatchWriteComplete(uuid)) {
                break;
            }
        }

    }

    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Service discovery starts only after a connect.
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            if(this.manager.callback != null) {
                this.manager.callback.onDeviceConnected();
            }

            if(this.manager.gatt != null) {
                // Discovery runs on the manager's stored handle rather than on the gatt parameter.
                this.manager.gatt.discoverServices();
            }
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED && this.manager.callback != null) {
            this.manager.callback.onDeviceDisconnected();
        }

    }

    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized(this.manager.lock) {
            // The flag is set and notifyAll is called under the same lock the waiter holds, so the
            // acknowledgement cannot slip in between the write request and the wait.
            this.manager.descriptorWritten = true;
            ++this.manager.descriptorWriteCount;
            // Because the count is reset each time it reaches one, the first descriptor
            // acknowledgement during pending setup reports success and clears the pending flag.
            if(this.manager.descriptorWriteCount == 1) {
                this.manager.descriptorWriteCount = 0;
                if(this.manager.servicesInitPending && this.manager.callback != null) {
                    this.manager.callback.onServiceInited(true);
                }

                this.manager.servicesInitPending = false;
            }

            this.manager.lock.notifyAll();
        }
    }

    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Setup runs on its own thread because it blocks on each descriptor write, so this
        // callback thread stays free to deliver onDescriptorWrite.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            (new Thread(new ServiceDiscoveryTask(this.manager))).start();
        }

    }

}
