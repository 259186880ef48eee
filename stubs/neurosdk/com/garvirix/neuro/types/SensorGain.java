// Stand-in for the sensor SDK (not obtainable): amplifier gain. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorGain {
    Gain1, Gain2, Gain4, Gain6, Gain8, Gain12;

    public int index() {
        return ordinal();
    }

    public static SensorGain indexOf(int index) {
        return values()[index];
    }
}
