/*
 * Static helpers for the bridge. sendEvent pushes a payload to JavaScript listeners through the
 * device event emitter, the Convert methods copy sensor data objects into a WritableMap under
 * fixed keys, and the ConvertReactTo methods turn bridge arrays into Java primitive arrays. None
 * of them keep state between calls.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvirix.neuro.types.FPGData;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.ArrayList;

public class Utils {
    /**
     * Protected, so classes in this package can use the same key strings.
     */
    protected static final String DATA_ID = "data";
    protected static final String GUID_ID = "GUID";

    /**
     * Looks up the RCTDeviceEventEmitter JavaScript module on each call and emits params unchanged
     * under eventName.
     */
    public static void sendEvent(ReactContext reactContext,
                                 String eventName,
                                 Object params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Writes into the caller's map rather than returning a new one, so the caller decides where
     * the map goes.
     */
    static void ConvertSignalChannelsData(final SignalChannelsData data, WritableMap map)
    {
        map.putInt("PackNum", data.getPackNum());
        map.putInt("Marker", data.getMarker());
        map.putArray("Samples", Arguments.fromArray(data.getSamples()));
    }
    static void ConvertFPGData(final FPGData data, WritableMap map)
    {
        map.putInt("PackNum", data.getPackNum());
        map.putDouble("IrAmplitude", data.getIrAmplitude());
        map.putDouble("RedAmplitude", data.getRedAmplitude());
    }
    static void ConvertMEMSData(final MEMSData data, WritableMap map)
    {
        // The result nests the sensors as PackNum, Accelerometer {X, Y, Z} and Gyroscope {X, Y,
        // Z}.
        WritableMap acc = Arguments.createMap();
        acc.putDouble("X", data.getAccelerometer().getX());
        acc.putDouble("Y", data.getAccelerometer().getY());
        acc.putDouble("Z", data.getAccelerometer().getZ());

        WritableMap gyro = Arguments.createMap();
        gyro.putDouble("X", data.getGyroscope().getX());
        gyro.putDouble("Y", data.getGyroscope().getY());
        gyro.putDouble("Z", data.getGyroscope().getZ());

        map.putInt("PackNum", data.getPackNum());
        map.putMap("Accelerometer", acc);
        map.putMap("Gyroscope", gyro);
    }

    static int[] ConvertReactToIntArray(final ReadableArray data)
    {
        int[] intArray = new int[data.size()];

        // Arguments.toList stores whole numbers as Integer and fractional ones as Double, so [1,
        // 2.0] gives {1, 2}, while 1.5 makes the Integer cast throw ClassCastException.
        ArrayList dataList = Arguments.toList(data);
        for (int i = 0; i < intArray.length; i++)
            intArray[i] = (Integer)dataList.get(i);
        return intArray;
    }
    static boolean[] ConvertReactToBoolArray(final ReadableArray data)
    {
        boolean[] boolArray = new boolean[data.size()];

        // A non-boolean element fails the cast, and a null element fails when unboxed.
        ArrayList dataList = Arguments.toList(data);
        for (int i = 0; i < boolArray.length; i++)
            boolArray[i] = (Boolean)dataList.get(i);
        return boolArray;
    }


}
