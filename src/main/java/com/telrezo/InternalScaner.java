/*
 * Runs Bluetooth LE scans filtered to one fixed service UUID and reports each device address at
 * most once per scan through ScanCallback; a Timer ends each scan after the requested timeout. It
 * also keeps one InternalProfile per address and routes every GATT event from a single
 * BluetoothService to the profile for that event's address. _scanTimer, _isScanning, scanCallback
 * and macDeviceScanned are shared between the caller's thread, the timer thread and platform scan
 * callbacks. Each start clears the seen-address list, and a stop cancels the timer and ends the
 * platform scan with the same cached callback object.
 */
package com.telrezo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 扫描器
 */
public class InternalScaner {

    /**
     * Receives the results of one scan: one onScanResult per newly seen device address, or
     * onScanFailed with a platform error code or -1000 when the scan could not start.
     */
    public interface ScanCallback {

        void onScanResult(BluetoothDevice bluetoothDevice, int rssi);

        void onScanFailed(int errorCode);
    }

    /**
     * Set from the result of starting a scan and cleared by stopScan; volatile because the timer
     * thread and platform callbacks read and write it.
     */
    private volatile boolean _isScanning;
    /**
     * Holds the timer that will end the current scan, or the 100 ms timer that reports a start
     * failure; null after stopScan or after that failure report has run.
     */
    private volatile Timer _scanTimer = new Timer();
    private volatile ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback scanCallback18;
    private android.bluetooth.le.ScanCallback scanCallback21;
    /**
     * Addresses already reported in the current scan; cleared at each start so a device seen in an
     * earlier scan is reported again.
     */
    private ArrayList<String> macDeviceScanned = new ArrayList<String>();

    private static final boolean allowDuplicates = false;

    private static InternalScaner instance;

    private BluetoothService _bluetoothService;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One profile per MAC address, filled lazily by getSensor and kept for the life of the
     * singleton.
     */
    private final HashMap<String, InternalProfile> mSensors = new HashMap<>();


    /**
     * Requires BluetoothService.GlobalContext to be set before the first getInstance call; any
     * exception during setup is rethrown wrapped in a RuntimeException.
     */
    private InternalScaner() {
        try {
            mBluetoothManager = (BluetoothManager)BluetoothService.GlobalContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // 将所有GATT回调转发给对应地址的sensor
            _bluetoothService = new BluetoothService(new BluetoothService.BluetoothServiceCallback() {
                @Override
                public void onConnectionStateChange(String address, int newState) {
                    // Every forwarder goes through getSensor, so a GATT event for an address with
                    // no profile yet creates one and delivers the event to it.
                    getSensor(address).onConnectionStateChange(address, newState);
                }

                @Override
                public void onServicesDiscovered(String address, List<BluetoothGattService> services) {
                    getSensor(address).onServicesDiscovered(address, services);
                }

                @Override
                public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
                    getSensor(address).onCharacteristicRead(address, characteristic);
                }

                @Override
                public void onCharacteristicWrite(String address, String characteristicUuid, String serviceUuid, boolean writeCharacteristicResponse) {
                    getSensor(address).onCharacteristicWrite(address, characteristicUuid, serviceUuid, writeCharacteristicResponse);
                }

                @Override
                public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
                    getSensor(address).onCharacteristicChanged(address, characteristic);
                }

                @Override
                public void onDescriptorRead(String address, String characteristicUuid, String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value) {
                    getSensor(address).onDescriptorRead(address, characteristicUuid, descriptorUuid, serviceUuid, secondServiceUuid, value);
                }

                @Override
                public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
                    getSensor(address).onDescriptorWrite(address, descriptor, status);
                }

                @Override
                public void onReliableWriteCompleted(String address, int status) {
                    getSensor(address).onReliableWriteCompleted(address, status);
                }

                @Override
                public void onReadRemoteRssi(String address, int rssi) {
                    getSensor(address).onReadRemoteRssi(address, rssi);
                }

                @Override
                public void onMtuChanged(String address, int mtu) {
                    getSensor(address).onMtuChanged(address, mtu);
                }
            });
        } catch (final Exception e) {
            // Wrapping lets the exception leave a constructor that declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the scanner on first use; the instance and its profile map live for the rest of the
     * process.
     */
    public static InternalScaner getInstance() {
        if (instance == null) {
            instance = new InternalScaner();
        }

        return instance;
    }

    /**
     * 是否使能
     * @return true:使能  false:禁止
     */
    public boolean isEnable() {
        // Delegates to BluetoothService, which owns the adapter-state check.
        return _bluetoothService.isOn();
    }

    /**
     * 判断是否正在扫描
     * @return true:正在扫描  false:没在扫描
     */
    public boolean isScanning() {
        return _isScanning;
    }

    /**
     * 获取设备
     */
    public BluetoothDevice getDevice(String macAddress) {

        return mBluetoothAdapter.getRemoteDevice(macAddress);
    }

    /**
     * 获取sensor
     * @return  返回sensor
     */
    public InternalProfile getSensor(String macAddress) {
        if (mSensors.containsKey(macAddress))
            return mSensors.get(macAddress);

        final InternalProfile newSensorProfile = new InternalProfile(_bluetoothService, macAddress);

        mSensors.put(macAddress, newSensorProfile);

        return newSensorProfile;
    }

    /***
     * 获取所有sensor
     * @return  返回所有sensor的数组
     */
    public InternalProfile[] getSensors() {
        // Sizing the array to the map's value count lets toArray fill it in place instead of
        // allocating a second array.
        final InternalProfile[] sensorProfileArray = new InternalProfile[mSensors.values().size()];

        return mSensors.values().toArray(sensorProfileArray);
    }


    /**
     * 开始扫描
     * @param scanCallback 扫描回调接口
     * @return 开始成功  返回true  失败返回false
     */
    public boolean startScan(int timeoutInMS, final ScanCallback scanCallback) {
        if (timeoutInMS < 0) {
            timeoutInMS = 0;
        }
        // The filter list holds a single UUID, so its size, 1, is passed as the filter count
        // below.
        ArrayList serviceUuidStrings = new ArrayList(Arrays.asList(new String[]{"0000ffd0-0000-1000-8000-00805f9b34fb"}));
        // An earlier scan's stop timer is cancelled, so it cannot end this scan early.
        if (_scanTimer != null)
            _scanTimer.cancel();
        _isScanning = startScan(serviceUuidStrings, ScanSettings.SCAN_MODE_LOW_POWER, serviceUuidStrings.size(), scanCallback);

        if (_isScanning) {
            _scanTimer = new Timer();
            _scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopScan();
                }
            }, timeoutInMS);
        } else {
            // Kept in a local so the task can cancel its own timer, ending the timer thread after
            // the single report.
            final Timer failureTimer = new Timer();
            _scanTimer = failureTimer;
            _scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    failureTimer.cancel();
                    // Clearing the field marks that no stop or failure timer is pending.
                    _scanTimer = null;
                    if (scanCallback != null)
                        scanCallback.onScanFailed(-1000);
                }
            }, 100);
        }

        return _isScanning;
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // Reads the field once, so a timer task that nulls it concurrently cannot leave a null
        // between the check and the cancel.
        final Timer scanTimer = _scanTimer;
        if (scanTimer != null)
            scanTimer.cancel();
        _scanTimer = null;
        _isScanning = false;

        // Stops the platform scan even when no scan is running; the platform identifies the scan
        // by the callback object, which is why that object is cached.
        stopScan21();
    }


    /**
     * 开始扫描
     */
    private boolean startScan(List<String> serviceUuidList, int androidScanMode, int serviceUuidsCount, final ScanCallback scanCallback) {
        this.scanCallback = scanCallback;

        macDeviceScanned.clear();

        return startScan21(serviceUuidList, androidScanMode, serviceUuidsCount);
    }


    /**
     * LOLLIPOP之后的扫描回调
     */
    private android.bluetooth.le.ScanCallback getScanCallback21() {
        if (scanCallback21 == null)
            scanCallback21 = new android.bluetooth.le.ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Results with an address are passed on only the first time that address
                    // appears in the current scan.
                    if (result != null && result.getDevice() != null && result.getDevice().getAddress() != null) {

                        if (macDeviceScanned.contains(result.getDevice().getAddress())) {
                            return;
                        }

                        macDeviceScanned.add(result.getDevice().getAddress());
                    }

                    if (scanCallback != null)
                        scanCallback.onScanResult(result.getDevice(), result.getRssi());
                }


                // Batched results skip the seen-address check, so a device can appear here more
                // than once.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);

                    for (final ScanResult result : results) {
                        scanCallback.onScanResult(result.getDevice(), result.getRssi());
                    }
                }
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // Stopping first cancels the pending stop timer and clears _isScanning before
                    // the caller hears of the failure.
                    stopScan();

                    Log.i("Device discovered: ", "+++++++++++++++++++++++++++++++"+errorCode);

                    scanCallback.onScanFailed(errorCode);
                }
            };

        return scanCallback21;
    }

    /**
     * LOLLIPOP之后的开始扫描
     */
    private boolean startScan21(List<String> serviceUuidList, int androidScanMode, int serviceUuidsCount) throws IllegalStateException {
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null)
            return false;

        final List<ScanFilter> filterList = new ArrayList<>(serviceUuidsCount);

        for (int i = 0; i < serviceUuidsCount; i++) {
            String serviceUuidString = serviceUuidList.get(i);

            final ScanFilter filter = (new ScanFilter.Builder()).setServiceUuid(android.os.ParcelUuid.fromString(serviceUuidString)).build();

            filterList.add(filter);
        }

        // One scan mode applies to all filters; startScan passes SCAN_MODE_LOW_POWER.
        final ScanSettings scanSettings = (new android.bluetooth.le.ScanSettings.Builder()).setScanMode(androidScanMode).build();

        bluetoothLeScanner.startScan(filterList, scanSettings, getScanCallback21());

        return true;
    }

    /**
     * LOLLIPOP之后的停止扫描
     */
    private void stopScan21() {
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner != null)
            bluetoothLeScanner.stopScan(getScanCallback21());
    }


    /**
     * LOLLIPOP之前的扫描回调
     */
    private BluetoothAdapter.LeScanCallback getScanCallback18() {
        if (scanCallback18 == null)
            scanCallback18 = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {
                    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null) {

                        if (macDeviceScanned.contains(bluetoothDevice.getAddress())) {
                            return;
                        }

                        macDeviceScanned.add(bluetoothDevice.getAddress());

                    }

                    scanCallback.onScanResult(bluetoothDevice, rssi);
                }
            };

        return scanCallback18;
    }

    /**
     * LOLLIPOP之前的开始扫描
     */
    private boolean startScan18(final List<String> serviceUuidList) throws IllegalStateException {
        final UUID serviceUuids[] = new UUID[serviceUuidList.size()];
        for (int i = 0; i < serviceUuidList.size(); i++)
            serviceUuids[i] = UUID.fromString(serviceUuidList.get(i));
        return mBluetoothAdapter.startLeScan(serviceUuids, getScanCallback18());
    }

    /**
     * LOLLIPOP之前的停止扫描
     */
    private void stopScan18() {
        mBluetoothAdapter.stopLeScan(getScanCallback18());
    }

}
