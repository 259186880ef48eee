// Stand-in for the sensor SDK (not obtainable): NeuroEEG file system report.
package com.garvirix.neuro.types;

public class NeuroEEGFSStatus {
    private final SensorFSStatus status;

    public NeuroEEGFSStatus(SensorFSStatus status) {
        this.status = status;
    }

    public SensorFSStatus getStatus() {
        return status;
    }
}
