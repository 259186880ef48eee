/*
 * Keeps each open scanner in a map under a random GUID string and drives its lifecycle for
 * JavaScript. createScanner registers a scanner, and startScan wires the scanner's sensorsChanged
 * callback to a React event and starts it. stopScan and closeScanner undo that, and getSensors
 * returns a snapshot. Each Promise-based method that takes a GUID looks it up first, and rejects
 * if the GUID is unknown or the scanner call throws. Sensor descriptions reach JS through one
 * shared conversion to a map.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.Scanner;
import com.garvirix.neuro.types.SensorFamily;
import com.garvirix.neuro.types.SensorInfo;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class ScannerHolder {
    /**
     * Shared by all methods. An entry exists from a successful createScanner until a successful
     * closeScanner.
     */
    private final HashMap<String, Scanner> _scanners = new HashMap<>();

    private ReactApplicationContext _reactContext;

    public ScannerHolder(ReactApplicationContext reactContext) {
        _reactContext = reactContext;
    }

    public void createScanner(ReadableArray filters, Promise outPromise) {
        if (filters == null || filters.size() == 0) {
            outPromise.reject("createScanner", "filters is null");
            return;
        }

        // Each numeric filter becomes a SensorFamily through indexOf in the same order, so an
        // input of [3, 7] yields a two-element filter array.
        SensorFamily[] sensorsFilter = new SensorFamily[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            sensorsFilter[i] = SensorFamily.indexOf(filters.getInt(i));
        }
        String guid = UUID.randomUUID().toString();
        // The GUID is stored only if the Scanner constructor succeeds, so a failed create leaves
        // nothing in the map.
        try {
            Scanner scanner = new Scanner(sensorsFilter);
            _scanners.put(guid, scanner);

            outPromise.resolve(guid);
        } catch (Exception e) {
            outPromise.reject("Error while scanner create: ", e.getLocalizedMessage());
        }
    }

    public void closeScanner(String scannerGUID, Promise outPromise) {
        try {
            // requireNonNull turns an unknown GUID into an exception, which the catch block turns
            // into a rejection.
            Scanner scanner = Objects.requireNonNull(_scanners.get(scannerGUID));
            // Clearing the callback before close stops further list-changed events from a scanner
            // that is being torn down. The entry is removed only after close returns, so if close
            // throws, the scanner stays in the map.
            scanner.sensorsChanged = null;
            scanner.close();
            _scanners.remove(scannerGUID);

            outPromise.resolve("success");
        } catch (Exception e) {
            outPromise.reject("closeScanner", e.getLocalizedMessage());
        }
    }

    /**
     * Returns null for an unknown GUID instead of throwing, unlike the Promise-based methods.
     */
    public Scanner getScanner(String GUID) {
        if (_scanners.containsKey(GUID)) {
            return _scanners.get(GUID);
        } else {
            return null;
        }
    }

    public void startScan(String scannerGUID, Promise outPromise) {
        try {
            Scanner scanner = Objects.requireNonNull(_scanners.get(scannerGUID));
            // The callback is set before start so that sensors found immediately are still
            // reported; a second startScan replaces it. Each event carries this scanner's GUID,
            // plus the full list it was given under the key data.
            scanner.sensorsChanged = (scanner1, sensors) -> {
                WritableMap outMap = Arguments.createMap();
                outMap.putString("GUID", scannerGUID);
                WritableArray array = Arguments.createArray();
                for (SensorInfo sensorInfo : sensors
                ) {
                    array.pushMap(sensorInfoToWritableMap(sensorInfo));
                }
                outMap.putArray("data", array);

                Utils.sendEvent(_reactContext, Constants.SENSOR_LIST_CHANGED_EVENT_NAME.raw(), outMap);
            };
            scanner.start();

            outPromise.resolve("success");
        } catch (Exception e) {
            outPromise.reject("startScan", e.getLocalizedMessage());
        }
    }

    public void stopScan(String scannerGUID, Promise outPromise) {
        try {
            Scanner scanner = Objects.requireNonNull(_scanners.get(scannerGUID));
            // The scanner stays registered after stopping, so it can be started again or closed
            // later.
            scanner.stop();
            scanner.sensorsChanged = null;

            outPromise.resolve("success");
        } catch (Exception e) {
            outPromise.reject("stopScan", e.getLocalizedMessage());
        }
    }

    public void getSensors(String scannerGUID, Promise outPromise) {
        try {
            Scanner scanner = Objects.requireNonNull(_scanners.get(scannerGUID));

            WritableArray outArray = Arguments.createArray();
            // Builds the same map shape as the list-changed events, from whatever the scanner
            // currently holds.
            for (SensorInfo sensorInfo : scanner.getSensors()
            ) {
                outArray.pushMap(sensorInfoToWritableMap(sensorInfo));
            }

            outPromise.resolve(outArray);
        } catch (Exception e) {
            outPromise.reject("getSensors", e.getLocalizedMessage());
        }
    }

    /**
     * The family is written as its integer index rather than an enum value, because the map only
     * holds JS-compatible primitives.
     */
    private WritableMap sensorInfoToWritableMap(SensorInfo sensorInfo) {
        WritableMap infoMap = Arguments.createMap();
        infoMap.putString("Name", sensorInfo.getName());
        infoMap.putString("Address", sensorInfo.getAddress());
        infoMap.putString("SerialNumber", sensorInfo.getSerialNumber());
        infoMap.putInt("SensModel", sensorInfo.getSensModel());
        infoMap.putInt("SensFamily", sensorInfo.getSensFamily().index());
        infoMap.putBoolean("PairingRequired", sensorInfo.getPairingRequired());
        infoMap.putInt("RSSI", sensorInfo.getRSSI());
        return infoMap;
    }
}
