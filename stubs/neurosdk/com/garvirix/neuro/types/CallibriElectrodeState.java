// Stand-in for the sensor SDK (not obtainable): Callibri electrode contact. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum CallibriElectrodeState {
    ElStNormal, ElStHighResistance, ElStDetached;

    public int index() {
        return ordinal();
    }
}
