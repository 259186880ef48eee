// Stand-in for the sensor SDK (not obtainable): firmware mode. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorFirmwareMode {
    ModeBootloader, ModeApplication;

    public int index() {
        return ordinal();
    }

    public static SensorFirmwareMode indexOf(int index) {
        return values()[index];
    }
}
