// Stand-in for the sensor SDK (not obtainable): a supported parameter and its access.
package com.garvirix.neuro.types;

public class ParameterInfo {
    private final SensorParameter param;
    private final SensorParamAccess paramAccess;

    public ParameterInfo(SensorParameter param, SensorParamAccess paramAccess) {
        this.param = param;
        this.paramAccess = paramAccess;
    }

    public SensorParameter getParam() {
        return param;
    }

    public SensorParamAccess getParamAccess() {
        return paramAccess;
    }
}
