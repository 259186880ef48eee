// Stand-in for the sensor SDK (not obtainable): the signal a Callibri records. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum CallibriSignalType {
    EEG, EMG, ECG, EDA, Breathing;

    public int index() {
        return ordinal();
    }

    public static CallibriSignalType indexOf(int index) {
        return values()[index];
    }
}
