// Stand-in for the sensor SDK (not obtainable): one resistance packet, a value per channel and per reference electrode.
package com.garvirix.neuro.types;

public class ResistRefChannelsData {
    private final int packNum;
    private final double[] samples;
    private final double[] referents;

    public ResistRefChannelsData(int packNum, double[] samples, double[] referents) {
        this.packNum = packNum;
        this.samples = samples;
        this.referents = referents;
    }

    public int getPackNum() {
        return packNum;
    }

    public double[] getSamples() {
        return samples;
    }

    public double[] getReferents() {
        return referents;
    }
}
