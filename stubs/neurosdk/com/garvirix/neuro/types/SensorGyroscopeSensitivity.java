// Stand-in for the sensor SDK (not obtainable): gyroscope range. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorGyroscopeSensitivity {
    GyroSens250Grad, GyroSens500Grad, GyroSens1000Grad, GyroSens2000Grad;

    public int index() {
        return ordinal();
    }

    public static SensorGyroscopeSensitivity indexOf(int index) {
        return values()[index];
    }
}
