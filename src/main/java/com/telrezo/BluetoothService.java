/*
 * Wraps Android's GATT client for any number of devices, keyed by address. connect creates one
 * BluetoothGatt per address and keeps it; the other per-device requests look the address up first
 * and return false, or do nothing, when connect has not stored one. All GATT objects share one
 * BluetoothGattCallback, which turns each event into a call on the single BluetoothServiceCallback
 * with the device address first, so that listener can route events to the right device.
 * GlobalContext has to be set before isOn or connect, which fetch the adapter through it on every
 * call.
 */
package com.telrezo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one BluetoothGatt per address and forwards every GATT callback, keyed by address, to one
 * BluetoothServiceCallback.
 */
public class BluetoothService {

    /**
     * Set by the caller before InternalScaner is first used.
     */
    public static Context GlobalContext;

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE into it is how a BLE client asks a peripheral to notify.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each method matches a GATT event, with the address in place of the BluetoothGatt; the status
     * reaches it only in onDescriptorWrite and onReliableWriteCompleted, and as a success flag in
     * onCharacteristicWrite, while the other events drop it.
     */
    public interface BluetoothServiceCallback {
        void onConnectionStateChange(String address, int newState);

        void onServicesDiscovered(String address, List<BluetoothGattService> services);

        void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(String address, String characteristicUuid, String serviceUuid, boolean writeCharacteristicResponse);

        void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(String address, String characteristicUuid, String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value);

        void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status);

        void onReliableWriteCompleted(String address, int status);

        void onReadRemoteRssi(String address, int rssi);

        void onMtuChanged(String address, int mtu);
    }

    private final BluetoothServiceCallback callback;
    /**
     * Entries are added only by connect, after connectGatt returns a GATT, and nothing here
     * removes them, so a disconnected device keeps its entry and a later connect reuses it.
     */
    private final ConcurrentHashMap<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();

    /**
     * One instance serves every GATT opened by connect; gatt.getDevice().getAddress() tells the
     * listener which device each event belongs to.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            callback.onConnectionStateChange(gatt.getDevice().getAddress(), newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(gatt.getDevice().getAddress(), gatt.getServices());
        }

        // Below SDK 33 the characteristic carries the value; from SDK 33 on it comes as an
        // argument and is set on the characteristic before it is forwarded.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristic.setValue(value);
            onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
                    characteristic.getService().getUuid().toString(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
        }

        // Same pattern as the read pair above: from SDK 33 the value comes as an argument and is
        // stored on the characteristic first, so the listener can read it with getValue on every
        // SDK level.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The older overload takes the value from the descriptor and goes through the newer
            // one, so both paths reach the listener the same way.
            onDescriptorRead(gatt, descriptor, status, descriptor.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            // A service included in another one is not looked up: secondServiceUuid stays null.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            callback.onDescriptorRead(gatt.getDevice().getAddress(), characteristic.getUuid().toString(),
                    descriptor.getUuid().toString(), characteristic.getService().getUuid().toString(), null, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(gatt.getDevice().getAddress(), descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            callback.onReliableWriteCompleted(gatt.getDevice().getAddress(), status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            callback.onReadRemoteRssi(gatt.getDevice().getAddress(), rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            callback.onMtuChanged(gatt.getDevice().getAddress(), mtu);
        }
    };

    /**
     * Every GATT event calls the listener without a null check, so it must be non-null.
     */
    public BluetoothService(BluetoothServiceCallback callback) {
        this.callback = callback;
    }

    private BluetoothAdapter getAdapter() {
        // The adapter is looked up anew on each call; it is null when the system has no
        // BluetoothManager, and a null GlobalContext throws NullPointerException here.
        BluetoothManager manager = (BluetoothManager) GlobalContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isOn() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Opens the address's GATT on first use and reconnects the same one later.
     */
    public boolean connect(String address, boolean autoConnect) {
        BluetoothGatt gatt = gatts.get(address);
        // A stored GATT is reconnected through gatt.connect() without checking whether the adapter
        // is on; only a first connect checks that.
        if (gatt != null)
            return gatt.connect();

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled())
            return false;

        BluetoothDevice device = adapter.getRemoteDevice(address);
        // TRANSPORT_LE forces a Low Energy link on dual-mode devices; with autoConnect false
        // Android tries a direct connection, with true it waits for the device to show up.
        gatt = device.connectGatt(GlobalContext.getApplicationContext(), autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null)
            return false;

        // Stored only when connectGatt returned a GATT, so a failed first attempt leaves no entry
        // and the next connect starts from scratch.
        gatts.put(address, gatt);
        return true;
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null)
            gatt.disconnect();
    }

    public boolean requestMtu(String address, int mtu) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.requestMtu(mtu);
    }

    public boolean discoverServices(String address) {
        BluetoothGatt gatt = gatts.get(address);
        return gatt != null && gatt.discoverServices();
    }

    /**
     * Switches notifications on locally and in the characteristic's 0x2902 descriptor; the
     * descriptor write answers through onDescriptorWrite.
     */
    public boolean enableNotification(String address, BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gatts.get(address);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Short-circuiting sets the order: nothing changes locally unless both the GATT and the
        // 0x2902 descriptor exist, and the descriptor is written only after the local subscription
        // was accepted.
        if (gatt == null || descriptor == null || !gatt.setCharacteristicNotification(characteristic, true))
            return false;

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null)
            return false;

        characteristic.setValue(value);
        // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite fires once
        // the peripheral has acknowledged or rejected it.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(characteristic);
    }
}
