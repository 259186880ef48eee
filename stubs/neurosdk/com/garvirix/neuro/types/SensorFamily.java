// Stand-in for the sensor SDK (not obtainable): the sensor families a scanner filters on and a sensor belongs to. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorFamily {
    SensorUnknown, SensorLECallibri, SensorLEKolibri, SensorLEBrainBit, SensorLEBrainBitBlack, SensorLEBrainBit2, SensorLEBrainBitPro, SensorLEBrainBitFlex, SensorLENeuroEEG;

    public int index() {
        return ordinal();
    }

    public static SensorFamily indexOf(int index) {
        return values()[index];
    }
}
