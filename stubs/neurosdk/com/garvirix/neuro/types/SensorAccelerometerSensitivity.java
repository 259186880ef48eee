// Stand-in for the sensor SDK (not obtainable): accelerometer range. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorAccelerometerSensitivity {
    AccSens2g, AccSens4g, AccSens8g, AccSens16g;

    public int index() {
        return ordinal();
    }

    public static SensorAccelerometerSensitivity indexOf(int index) {
        return values()[index];
    }
}
