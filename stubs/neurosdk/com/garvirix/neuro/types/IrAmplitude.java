// Stand-in for the sensor SDK (not obtainable): infrared LED level of the FPG sensor. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum IrAmplitude {
    Amp0, Amp1, Amp2, Amp3;

    public int index() {
        return ordinal();
    }

    public static IrAmplitude indexOf(int index) {
        return values()[index];
    }
}
