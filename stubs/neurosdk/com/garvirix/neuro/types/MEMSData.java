// Stand-in for the sensor SDK (not obtainable): one MEMS packet.
package com.garvirix.neuro.types;

public class MEMSData {
    private final int packNum;
    private final Point3D accelerometer;
    private final Point3D gyroscope;

    public MEMSData(int packNum, Point3D accelerometer, Point3D gyroscope) {
        this.packNum = packNum;
        this.accelerometer = accelerometer;
        this.gyroscope = gyroscope;
    }

    public int getPackNum() {
        return packNum;
    }

    public Point3D getAccelerometer() {
        return accelerometer;
    }

    public Point3D getGyroscope() {
        return gyroscope;
    }
}
