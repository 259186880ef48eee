// Stand-in for the sensor SDK (not obtainable): stimulator and motion assistant state. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum CallibriStimulatorState {
    Disabled, Enabled;

    public int index() {
        return ordinal();
    }
}
