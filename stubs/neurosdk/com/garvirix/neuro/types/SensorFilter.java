// Stand-in for the sensor SDK (not obtainable): hardware filters. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorFilter {
    FilterHighPass1Hz, FilterHighPass5Hz, FilterLowPass30Hz, FilterLowPass100Hz, FilterNotch50Hz, FilterNotch60Hz;

    public int index() {
        return ordinal();
    }

    public static SensorFilter indexOf(int index) {
        return values()[index];
    }
}
