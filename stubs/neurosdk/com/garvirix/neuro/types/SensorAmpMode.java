// Stand-in for the sensor SDK (not obtainable): amplifier mode, following the streams that run. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorAmpMode {
    PowerDown, Idle, Signal, Resist, SignalResist;

    public int index() {
        return ordinal();
    }
}
