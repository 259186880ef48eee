// Stand-in for the sensor SDK (not obtainable): firmware, hardware and extension versions.
package com.garvirix.neuro.types;

public class SensorVersion {
    private final int fwMajor;
    private final int fwMinor;
    private final int fwPatch;
    private final int hwMajor;
    private final int hwMinor;
    private final int hwPatch;
    private final int extMajor;

    public SensorVersion(int fwMajor, int fwMinor, int fwPatch, int hwMajor, int hwMinor, int hwPatch, int extMajor) {
        this.fwMajor = fwMajor;
        this.fwMinor = fwMinor;
        this.fwPatch = fwPatch;
        this.hwMajor = hwMajor;
        this.hwMinor = hwMinor;
        this.hwPatch = hwPatch;
        this.extMajor = extMajor;
    }

    public int getFwMajor() {
        return fwMajor;
    }

    public int getFwMinor() {
        return fwMinor;
    }

    public int getFwPatch() {
        return fwPatch;
    }

    public int getHwMajor() {
        return hwMajor;
    }

    public int getHwMinor() {
        return hwMinor;
    }

    public int getHwPatch() {
        return hwPatch;
    }

    public int getExtMajor() {
        return extMajor;
    }
}
