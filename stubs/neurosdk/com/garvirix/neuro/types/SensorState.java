// Stand-in for the sensor SDK (not obtainable): a sensor's connection state. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorState {
    StateInRange, StateOutOfRange;

    public int index() {
        return ordinal();
    }
}
