// Stand-in for the sensor SDK (not obtainable): EEG electrode positions. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum EEGChannelId {
    Fp1, Fp2, T3, T4, C3, C4, O1, O2;

    public int index() {
        return ordinal();
    }
}
