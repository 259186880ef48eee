// Stand-in for the sensor SDK (not obtainable): Callibri stimulator settings.
package com.garvirix.neuro.types;

public class CallibriStimulationParams {
    private final int current;
    private final int pulseWidth;
    private final int frequency;
    private final int stimulusDuration;

    public CallibriStimulationParams(int current, int pulseWidth, int frequency, int stimulusDuration) {
        this.current = current;
        this.pulseWidth = pulseWidth;
        this.frequency = frequency;
        this.stimulusDuration = stimulusDuration;
    }

    public int getCurrent() {
        return current;
    }

    public int getPulseWidth() {
        return pulseWidth;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getStimulusDuration() {
        return stimulusDuration;
    }
}
