// Stand-in for the sensor SDK (not obtainable): what a sensor can stream. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorFeature {
    FeatureSignal, FeatureResist, FeatureMEMS, FeatureFPG;

    public int index() {
        return ordinal();
    }

    public static SensorFeature indexOf(int index) {
        return values()[index];
    }
}
