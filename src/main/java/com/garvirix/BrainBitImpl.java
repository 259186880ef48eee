/*
 * Wraps a BrainBit sensor for the React Native bridge, turning its signal and resistance packets
 * into JS events tagged with the sensor's GUID. The constructor sets the inherited sensor, guid
 * and reactContext fields and then registers handlers that read those fields when they fire.
 * addCallbacks and removeCallbacks each run the base version first and then set or clear this
 * class's two handlers.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.BrainBit;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.ResistRefChannelsData;
import com.garvirix.neuro.types.SignalChannelsData;

/**
 * Bridge wrapper for a BrainBit sensor. It adds signal and resistance events on top of the base
 * state and battery events.
 */
public class BrainBitImpl extends AFullSensor {

    /**
     * The sensor must be a BrainBit (or a BrainBitBlack) or the casts below throw.
     */
    public BrainBitImpl(
            Sensor sensor,
            String guid,
            ReactApplicationContext reactContext) {
        this.sensor = sensor;
        this.guid = guid;
        this.reactContext = reactContext;
        addCallbacks();
    }

    @Override
    protected void addCallbacks() {
        super.addCallbacks();
        ((BrainBit)sensor).signalDataReceived = (pack) -> {
            // Each event is a map holding GUID and a data array with one entry per packet, so an
            // empty batch still sends an event with an empty array.
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (SignalChannelsData p : pack) {
                WritableMap d = Arguments.createMap();
                // The same conversion serves the Callibri signal handler, so both signal events
                // carry one per-packet shape.
                Utils.ConvertSignalChannelsData(p, d);
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.BRAINBIT_SIGNAL_RECEIVED_EVENT_NAME.raw(), params);
        };
        ((BrainBit)sensor).resistDataReceived = (pack) -> {
            // Resistance events use the same GUID plus data layout as signal events.
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (ResistRefChannelsData p : pack){
                WritableMap d = Arguments.createMap();
                // Resistance packets are converted inline into PackNum with Samples and Referents
                // arrays.
                d.putInt("PackNum", p.getPackNum());
                d.putArray("Samples", Arguments.fromArray(p.getSamples()));
                d.putArray("Referents", Arguments.fromArray(p.getReferents()));
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.BRAINBIT_RESIST_RECEIVED_EVENT_NAME.raw(), params);
        };
    }

    @Override
    protected void removeCallbacks(){
        // Base handlers are cleared first; setting these two to null stops signal and resistance
        // events from reaching JS.
        super.removeCallbacks();
        ((BrainBit)sensor).signalDataReceived = null;
        ((BrainBit)sensor).resistDataReceived = null;
    }

    @Override
    protected String getSensorName() {
        return "BrainBit";
    }
}
