// Stand-in for the sensor SDK (not obtainable): Callibri housing colour. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum CallibriColorType {
    Red, Yellow, Blue, White;

    public int index() {
        return ordinal();
    }
}
