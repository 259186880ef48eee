// Stand-in for the sensor SDK (not obtainable): one EEG channel of a sensor.
package com.garvirix.neuro.types;

public class EEGChannelInfo {
    private final EEGChannelId id;
    private final EEGChannelType chType;
    private final String name;
    private final int num;

    public EEGChannelInfo(EEGChannelId id, EEGChannelType chType, String name, int num) {
        this.id = id;
        this.chType = chType;
        this.name = name;
        this.num = num;
    }

    public EEGChannelId getId() {
        return id;
    }

    public EEGChannelType getChType() {
        return chType;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }
}
