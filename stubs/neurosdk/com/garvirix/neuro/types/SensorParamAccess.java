// Stand-in for the sensor SDK (not obtainable): how a parameter can be used. Crosses the bridge as index().
package com.garvirix.neuro.types;

public enum SensorParamAccess {
    ParamAccessRead, ParamAccessReadWrite, ParamAccessReadNotify;

    public int index() {
        return ordinal();
    }
}
