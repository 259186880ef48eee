// Stand-in for the sensor SDK (not obtainable): limb the motion assistant watches. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum CallibriMotionAssistantLimb {
    RightLeg, LeftLeg, RightArm, LeftArm;

    public int index() {
        return ordinal();
    }

    public static CallibriMotionAssistantLimb indexOf(int index) {
        return values()[index];
    }
}
