// Stand-in for the sensor SDK (not obtainable): Callibri motion assistant settings.
package com.garvirix.neuro.types;

public class CallibriMotionAssistantParams {
    private final int gyroStart;
    private final int gyroStop;
    private final CallibriMotionAssistantLimb limb;
    private final int minPauseMs;

    public CallibriMotionAssistantParams(int gyroStart, int gyroStop, CallibriMotionAssistantLimb limb, int minPauseMs) {
        this.gyroStart = gyroStart;
        this.gyroStop = gyroStop;
        this.limb = limb;
        this.minPauseMs = minPauseMs;
    }

    public int getGyroStart() {
        return gyroStart;
    }

    public int getGyroStop() {
        return gyroStop;
    }

    public CallibriMotionAssistantLimb getLimb() {
        return limb;
    }

    public int getMinPauseMs() {
        return minPauseMs;
    }
}
