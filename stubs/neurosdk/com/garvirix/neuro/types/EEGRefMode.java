// Stand-in for the sensor SDK (not obtainable): NeuroEEG reference electrode mode. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum EEGRefMode {
    HeadTop, A1A2;

    public int index() {
        return ordinal();
    }

    public static EEGRefMode indexOf(int index) {
        return values()[index];
    }
}
