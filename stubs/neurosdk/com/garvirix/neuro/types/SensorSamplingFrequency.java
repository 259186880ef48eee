// Stand-in for the sensor SDK (not obtainable): sampling frequencies. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorSamplingFrequency {
    FrequencyHz10(10), FrequencyHz20(20), FrequencyHz100(100), FrequencyHz125(125),
    FrequencyHz250(250), FrequencyHz500(500), FrequencyHz1000(1000);

    private final int hz;

    SensorSamplingFrequency(int hz) {
        this.hz = hz;
    }

    public int hz() {
        return hz;
    }

    public int index() {
        return ordinal();
    }

    public static SensorSamplingFrequency indexOf(int index) {
        return values()[index];
    }
}
