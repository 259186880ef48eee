// Stand-in for the sensor SDK (not obtainable): ADC input. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorADCInput {
    Electrodes, Short, Test, Resistance;

    public int index() {
        return ordinal();
    }

    public static SensorADCInput indexOf(int index) {
        return values()[index];
    }
}
