/*
 * Turns one-shot scans into repeated scanning rounds: each round collects devices into tempResult,
 * and a fixed-rate timer publishes the round as scanResult, gives a copy to the delegate and
 * starts the next round. bleDeviceHashMap keeps the latest BLEDevice for each MAC address seen,
 * and getSensor pairs it with the matching InternalProfile to build a cached SensorProfile.
 */
package com.telrezo;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SensorController {

    public interface SensorControllerDelegate {
        public void onSensorScanResult(final List<BLEDevice> scanResult);
    }


    //region ## Public properties ##
    public volatile SensorControllerDelegate delegate;
    private boolean _isScaning = false;
    private Timer scanTimer;
    /**
     * The last completed round, replaced by a new list at each timer tick.
     */
    private ArrayList<BLEDevice> scanResult= new ArrayList<BLEDevice>();
    /**
     * Devices collected during the current round; cleared before each round starts.
     */
    private ArrayList<BLEDevice> tempResult= new ArrayList<BLEDevice>();
    private HashMap<String,BLEDevice> bleDeviceHashMap = new HashMap<String,BLEDevice>();
    private HashMap<String,SensorProfile> sensorProfileMap = new HashMap<String, SensorProfile>();

    /**
     * Returns a copy, so callers cannot change the published list.
     */
    public List<BLEDevice> getScanResults() {
        return  new ArrayList<BLEDevice>(scanResult);
    }
    //endregion

    //region ## Public methods ##

    public boolean isEnable() {
        return InternalScaner.getInstance().isEnable();
    }

    public boolean isScaning() {
        return _isScaning;
    }


    private static SensorController instance;

    public static SensorController getInstance() {
        if (instance == null) {
            instance = new SensorController();
        }
        return instance;
    }

    public BLEDevice getDevice(String deviceMac) {
        return bleDeviceHashMap.get(deviceMac);
    }

    /**
     * Returns null for a null or empty MAC, or for a MAC that no scan has reported yet, since
     * building a SensorProfile needs the BLEDevice from bleDeviceHashMap; a created profile is
     * cached by MAC.
     */
    public SensorProfile getSensor(final String deviceMac) {
        if (deviceMac == null || deviceMac.isEmpty())
            return null;

        if (sensorProfileMap.containsKey(deviceMac))
            return sensorProfileMap.get(deviceMac);

        final InternalProfile internalProfile = InternalScaner.getInstance().getSensor(deviceMac);
        if (internalProfile == null)
            return null;

        final BLEDevice device = getDevice(deviceMac);
        if (device == null)
            return null;

        final SensorProfile sensor = new SensorProfile(deviceMac, internalProfile, device);

        sensorProfileMap.put(deviceMac, sensor);

        return sensor;
    }

    public List<SensorProfile> getSensors() {
        return new ArrayList<SensorProfile>(sensorProfileMap.values());
    }

    /**
     * The period is clamped to 6000–30000 ms, so startScan(2000) uses 6000. Each underlying scan
     * stops itself after the period, and the timer fires 100 ms later, first at 6100 ms and then
     * every 6100 ms, so a round has ended before it is published.
     */
    public boolean startScan(int periodInMS) {

        if (periodInMS < 6000) {
            periodInMS = 6000;
        } else if (periodInMS > 30000) {
            periodInMS = 30000;
        }


        final int finalPeriodInMS = periodInMS;
        InternalScaner.ScanCallback scanCallback = new InternalScaner.ScanCallback() {
            @Override
            public void onScanResult(final BluetoothDevice bluetoothDevice, int rssi) {
                BLEDevice device = new BLEDevice();
                device.mac = bluetoothDevice.getAddress();
                device.name = bluetoothDevice.getName();
                device.rssi = rssi;

                // InternalScaner reports each address once per round, so tempResult holds one
                // entry per device per round; the map entry is overwritten with the newest name
                // and RSSI.
                tempResult.add(device);
                bleDeviceHashMap.put(device.mac,device );
            }

            @Override
            public void onScanFailed(int errorCode) {
                stopScan();
            }
        };

        // Cancelling the old timer keeps two publish-and-restart tasks from running at once.
        if (scanTimer != null) {
            scanTimer.cancel();
        }

        scanTimer = new Timer();
        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                scanResult = new ArrayList<BLEDevice>(tempResult);

                // Read once into a local so a concurrent change to the delegate cannot null it
                // between the check and the call.
                final SensorControllerDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    final List<BLEDevice> backupScanResult = new ArrayList<BLEDevice>(scanResult);
                    // Catching here keeps a delegate exception from ending the timer thread, which
                    // would stop all later rounds.
                    try {
                        currentDelegate.onSensorScanResult(backupScanResult);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                // A new round starts only while scanning is still active; if it cannot start,
                // scanning stops, the timer is cancelled and no more rounds are published.
                if (_isScaning) {
                    tempResult.clear();
                    if (!InternalScaner.getInstance().startScan(finalPeriodInMS, scanCallback)) {
                        SensorController.this.stopScan();
                    }
                }
            }
        }, periodInMS + 100, periodInMS + 100);

        tempResult.clear();
        _isScaning = InternalScaner.getInstance().startScan(periodInMS,scanCallback);

        // If the first scan fails, stopScan cancels the timer just scheduled.
        if (!_isScaning) {
            stopScan();
        }

        return _isScaning;
    }

    public void stopScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // The guard skips InternalScaner.stopScan when no scan is running.
        if (_isScaning) {
            _isScaning = false;
            InternalScaner.getInstance().stopScan();
        }
    }


    //endregion

}
