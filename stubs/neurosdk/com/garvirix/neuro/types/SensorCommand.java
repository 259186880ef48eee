// Stand-in for the sensor SDK (not obtainable): the commands execCommand takes. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorCommand {
    CommandStartSignal, CommandStopSignal, CommandStartResist, CommandStopResist, CommandStartMEMS, CommandStopMEMS, CommandStartFPG, CommandStopFPG, CommandStartSignalAndResist, CommandStopSignalAndResist, CommandCalibrateMEMS, CommandFileSystemStreamClose, CommandFileSystemDisable;

    public int index() {
        return ordinal();
    }

    public static SensorCommand indexOf(int index) {
        return values()[index];
    }
}
