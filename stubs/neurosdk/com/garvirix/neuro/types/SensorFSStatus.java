// Stand-in for the sensor SDK (not obtainable): NeuroEEG file system status.
package com.garvirix.neuro.types;

public enum SensorFSStatus {
    OK, Disabled;
}
