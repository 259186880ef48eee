/*
 * Lists the event names the bridge emits to JS, each constant holding the exact string a JS
 * listener subscribes to. Java code names an event by its constant and passes raw() to
 * Utils.sendEvent, as the sensor wrappers do, so renaming a constant leaves JS untouched. Changing
 * a string breaks the JS listeners that use it, with no error on either side.
 */
package com.garvirix;

/**
 * Names of the events this module sends to JavaScript through RCTDeviceEventEmitter. JS listens
 * under raw().
 */
public enum Constants {
    SENSOR_LIST_CHANGED_EVENT_NAME("sensorListChanged"),
    CONNECTION_CHANGED_EVENT_NAME("connectionChanged"),
    BATTERY_CHANGED_EVENT_NAME("batteryChanged"),
    BRAINBIT_SIGNAL_RECEIVED_EVENT_NAME("brainBitSignalReceived"),
    BRAINBIT_RESIST_RECEIVED_EVENT_NAME("brainBitResistReceived"),
    BRAINBIT2_SIGNAL_RECEIVED_EVENT_NAME("brainBit2SignalReceived"),
    BRAINBIT2_RESIST_RECEIVED_EVENT_NAME("brainBit2ResistReceived"),
    NEUROSMART_FPGDATA_CHANGED_EVENT_NAME("neuroSmartFPGDataChanged"),
    MEMSDATA_CHANGED_EVENT_NAME("memsDataChanged"),
    AMPMODE_CHANGED_EVENT_NAME("ampModeChanged"),
    CALLIBRI_SIGNAL_RECEIVED_EVENT_NAME("callibriSignalReceived"),
    NEURRO_EEG_SIGNAL_DATA_EVENT_NAME("neuroEEGSignalData"),
    NEURRO_EEG_RESIST_DATA_EVENT_NAME("neuroEEGResistData"),
    NEURRO_EEG_SIGNAL_RESIST_DATA_EVENT_NAME("neuroEEGSignalResistData");

    private final String raw;

    Constants(String raw) {
        this.raw = raw;
    }

    public String raw() {
        return raw;
    }
}
