// Stand-in for the sensor SDK (not obtainable): one FPG packet.
package com.garvirix.neuro.types;

public class FPGData {
    private final int packNum;
    private final double irAmplitude;
    private final double redAmplitude;

    public FPGData(int packNum, double irAmplitude, double redAmplitude) {
        this.packNum = packNum;
        this.irAmplitude = irAmplitude;
        this.redAmplitude = redAmplitude;
    }

    public int getPackNum() {
        return packNum;
    }

    public double getIrAmplitude() {
        return irAmplitude;
    }

    public double getRedAmplitude() {
        return redAmplitude;
    }
}
