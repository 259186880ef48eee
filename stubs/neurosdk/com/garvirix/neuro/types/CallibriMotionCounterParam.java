// Stand-in for the sensor SDK (not obtainable): Callibri motion counter settings.
package com.garvirix.neuro.types;

public class CallibriMotionCounterParam {
    private final int insenseThresholdMG;
    private final int insenseThresholdSample;

    public CallibriMotionCounterParam(int insenseThresholdMG, int insenseThresholdSample) {
        this.insenseThresholdMG = insenseThresholdMG;
        this.insenseThresholdSample = insenseThresholdSample;
    }

    public int getInsenseThresholdMG() {
        return insenseThresholdMG;
    }

    public int getInsenseThresholdSample() {
        return insenseThresholdSample;
    }
}
