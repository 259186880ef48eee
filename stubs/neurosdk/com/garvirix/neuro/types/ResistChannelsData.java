// Stand-in for the sensor SDK (not obtainable): one NeuroEEG resistance packet.
package com.garvirix.neuro.types;

public class ResistChannelsData {
    private final int packNum;
    private final double a1;
    private final double a2;
    private final double bias;
    private final double[] values;

    public ResistChannelsData(int packNum, double a1, double a2, double bias, double[] values) {
        this.packNum = packNum;
        this.a1 = a1;
        this.a2 = a2;
        this.bias = bias;
        this.values = values;
    }

    public int getPackNum() {
        return packNum;
    }

    public double getA1() {
        return a1;
    }

    public double getA2() {
        return a2;
    }

    public double getBias() {
        return bias;
    }

    public double[] getValues() {
        return values;
    }
}
