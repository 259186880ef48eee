// Stand-in for the sensor SDK (not obtainable): BrainBit2 amplifier settings, one entry per channel.
package com.garvirix.neuro.types;

public class BrainBit2AmplifierParam {
    private final int[] chSignalMode;
    private final boolean[] chResistUse;
    private final int[] chGain;
    private final int current;

    public BrainBit2AmplifierParam(int[] chSignalMode, boolean[] chResistUse, int[] chGain, int current) {
        this.chSignalMode = chSignalMode;
        this.chResistUse = chResistUse;
        this.chGain = chGain;
        this.current = current;
    }

    public int[] getRawChSignalMode() {
        return chSignalMode;
    }

    public boolean[] getChResistUse() {
        return chResistUse;
    }

    public int[] getRawChGain() {
        return chGain;
    }

    public int getRawCurrent() {
        return current;
    }
}
