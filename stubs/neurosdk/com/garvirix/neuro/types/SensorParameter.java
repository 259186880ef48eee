// Stand-in for the sensor SDK (not obtainable): a sensor's parameters. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorParameter {
    ParameterName, ParameterState, ParameterAddress, ParameterSerialNumber, ParameterBattPower, ParameterSamplingFrequency, ParameterGain, ParameterOffset, ParameterFirmwareMode, ParameterIrAmplitude, ParameterRedAmplitude, ParameterAmplifierParam, ParameterSurveyId, ParameterHardwareFilters, ParameterSignalType;

    public int index() {
        return ordinal();
    }

    public static SensorParameter indexOf(int index) {
        return values()[index];
    }
}
