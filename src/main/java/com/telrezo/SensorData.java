/*
 * Holds one stream of sensor data of a given notification type: format fields such as channel
 * count, mask, sample rate and resolution, packet counters, and the decoded samples kept as one
 * Vector of Sample per channel.
 */
package com.telrezo;

import java.util.Vector;

public class SensorData {
    /**
     * Values for dataType that identify the kind of notification data.
     */
    public static final int NTF_ACC_DATA = 1;
    public static final int NTF_GYO_DATA = 2;
    public static final int NTF_EEG = 0x10;
    public static final int NTF_ECG = 0x11;
    public static final int NTF_IMPEDANCE = 0x12;
    public static final int NTF_IMU = 0x13;
    public static final int NTF_ADS = 0x14;
    public static final int NTF_BRTH = 0x15;

    /**
     * One decoded value for one channel, with its raw and converted readings, position, timestamp
     * and a flag for lost samples.
     */
    public static class Sample {
        public int     channelIndex;
        public int     sampleIndex;
        public int     rawData;
        public float   data;
        public boolean isLost;
        public int     timeStampInMs;
        public float   impedance;
        public float   saturation;
    }

    public int                    dataType;
    public int                    channelCount;
    public long                   channelMask;
    public int                    sampleRate;
    public int                    resolutionBits;
    public int                    lastPackageCounter;
    public int                    lastPackageIndex;
    public int                    packageSampleCount;
    public int                    minPackageSampleCount;
    public double                 K;
    /**
     * Volatile so threads that read the whole sample set see a newly assigned or cleared
     * reference.
     */
    public volatile Vector<Vector<Sample>> channelSamples;
    public String                 deviceMac;
    public String                 deviceName;

    /**
     * Resets the packet counters and drops the samples instead of emptying them, so readers must
     * check channelSamples for null.
     */
    public void clear() {
        lastPackageCounter = 0;
        lastPackageIndex = 0;
        channelSamples = null;
    }
}
