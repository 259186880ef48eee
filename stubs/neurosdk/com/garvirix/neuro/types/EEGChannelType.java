// Stand-in for the sensor SDK (not obtainable): EEG channel kind. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum EEGChannelType {
    Single, Differential;

    public int index() {
        return ordinal();
    }
}
