// Stand-in for the sensor SDK (not obtainable): NeuroEEG amplifier settings, frequency and
// reference mode given as indices, channel modes and gains one entry per channel.
package com.garvirix.neuro.types;

public class NeuroEEGAmplifierParam {
    private final boolean referentResistMesureAllow;
    private final SensorSamplingFrequency frequency;
    private final EEGRefMode referentMode;
    private final int[] channelMode;
    private final int[] channelGain;

    public NeuroEEGAmplifierParam(boolean referentResistMesureAllow, int frequency, int referentMode,
                                  int[] channelMode, int[] channelGain) {
        this.referentResistMesureAllow = referentResistMesureAllow;
        this.frequency = SensorSamplingFrequency.indexOf(frequency);
        this.referentMode = EEGRefMode.indexOf(referentMode);
        this.channelMode = channelMode;
        this.channelGain = channelGain;
    }

    public boolean getReferentResistMesureAllow() {
        return referentResistMesureAllow;
    }

    public SensorSamplingFrequency getFrequency() {
        return frequency;
    }

    public EEGRefMode getReferentMode() {
        return referentMode;
    }

    public int[] getRawChannelMode() {
        return channelMode;
    }

    public int[] getRawChannelGain() {
        return channelGain;
    }
}
