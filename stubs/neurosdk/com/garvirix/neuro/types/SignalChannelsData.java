// Stand-in for the sensor SDK (not obtainable): one signal packet, a sample per channel.
package com.garvirix.neuro.types;

public class SignalChannelsData {
    private final int packNum;
    private final int marker;
    private final double[] samples;

    public SignalChannelsData(int packNum, int marker, double[] samples) {
        this.packNum = packNum;
        this.marker = marker;
        this.samples = samples;
    }

    public int getPackNum() {
        return packNum;
    }

    public int getMarker() {
        return marker;
    }

    public double[] getSamples() {
        return samples;
    }
}
