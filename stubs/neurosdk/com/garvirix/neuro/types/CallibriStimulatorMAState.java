// Stand-in for the sensor SDK (not obtainable): Callibri stimulator and motion assistant state.
package com.garvirix.neuro.types;

public class CallibriStimulatorMAState {
    private final CallibriStimulatorState stimulatorState;
    private final CallibriStimulatorState maState;

    public CallibriStimulatorMAState(CallibriStimulatorState stimulatorState, CallibriStimulatorState maState) {
        this.stimulatorState = stimulatorState;
        this.maState = maState;
    }

    public CallibriStimulatorState getStimulatorState() {
        return stimulatorState;
    }

    public CallibriStimulatorState getMAState() {
        return maState;
    }
}
