// Stand-in for the sensor SDK (not obtainable): data offset. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorDataOffset {
    DataOffset0, DataOffset1, DataOffset2, DataOffset3, DataOffset4;

    public int index() {
        return ordinal();
    }

    public static SensorDataOffset indexOf(int index) {
        return values()[index];
    }
}
