// Stand-in for the sensor SDK (not obtainable): what a scanner reports about a sensor it found.
package com.garvirix.neuro.types;

public class SensorInfo {
    private final String name;
    private final String address;
    private final String serialNumber;
    private final int sensModel;
    private final SensorFamily sensFamily;
    private final boolean pairingRequired;
    private final int rssi;

    public SensorInfo(String name, String address, String serialNumber, int sensModel, SensorFamily sensFamily, boolean pairingRequired, int rssi) {
        this.name = name;
        this.address = address;
        this.serialNumber = serialNumber;
        this.sensModel = sensModel;
        this.sensFamily = sensFamily;
        this.pairingRequired = pairingRequired;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSensModel() {
        return sensModel;
    }

    public SensorFamily getSensFamily() {
        return sensFamily;
    }

    public boolean getPairingRequired() {
        return pairingRequired;
    }

    public int getRSSI() {
        return rssi;
    }
}
