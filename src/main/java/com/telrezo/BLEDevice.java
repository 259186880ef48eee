package com.telrezo;

/**
 * A device seen in a scan, and the connection states a sensor goes through.
 */
public class BLEDevice {

    /**
     * Invalid: never connected. Connected: the link is up, setup runs. Ready: the 0xFFD0 service
     * is found and its notifications are on, so commands can be sent.
     */
    public enum State {
        Invalid,
        Disconnected,
        Disconnecting,
        Connected,
        Ready
    }

    public String mac;
    public String name;
    public int rssi;
}
