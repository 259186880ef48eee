// Stand-in for the sensor SDK (not obtainable): external switch input. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorExternalSwitchInput {
    ExtSwInElectrodes, ExtSwInUSB, ExtSwInRespiration;

    public int index() {
        return ordinal();
    }

    public static SensorExternalSwitchInput indexOf(int index) {
        return values()[index];
    }
}
