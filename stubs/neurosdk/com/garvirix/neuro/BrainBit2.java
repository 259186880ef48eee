// Stand-in for the sensor SDK (not obtainable): a simulated BrainBit2 (also Flex and Pro) with
// four EEG channels, streaming signal, resistance, FPG and MEMS data, with amplifier settings.
package com.garvirix.neuro;

import com.garvirix.neuro.types.BrainBit2AmplifierParam;
import com.garvirix.neuro.types.EEGChannelId;
import com.garvirix.neuro.types.EEGChannelInfo;
import com.garvirix.neuro.types.FPGData;
import com.garvirix.neuro.types.IrAmplitude;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.RedAmplitude;
import com.garvirix.neuro.types.ResistRefChannelsData;
import com.garvirix.neuro.types.SensorAmpMode;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;
import com.garvirix.neuro.types.SensorParameter;
import com.garvirix.neuro.types.SensorSamplingFrequency;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class BrainBit2 extends Sensor {
    private static final EEGChannelId[] CHANNELS = {EEGChannelId.T3, EEGChannelId.T4, EEGChannelId.O1, EEGChannelId.O2};

    public Consumer<SignalChannelsData[]> signalDataReceived;
    public Consumer<ResistRefChannelsData[]> resistDataReceived;
    public Consumer<FPGData[]> fpgDataReceived;
    public Consumer<MEMSData[]> memsDataReceived;
    public Consumer<SensorAmpMode> sensorAmpModeChanged;

    private volatile IrAmplitude irAmplitude = IrAmplitude.Amp1;
    private volatile RedAmplitude redAmplitude = RedAmplitude.Amp1;
    private BrainBit2AmplifierParam amplifierParam;

    BrainBit2(SensorInfo info) {
        super(info, CHANNELS.length, SensorParamAccess.ParamAccessRead);
        int[] gains = new int[CHANNELS.length];
        Arrays.fill(gains, gain.index());
        amplifierParam = new BrainBit2AmplifierParam(new int[CHANNELS.length], new boolean[CHANNELS.length], gains, 0);
        stream(SensorFeature.FeatureSignal, SensorCommand.CommandStartSignal, SensorCommand.CommandStopSignal,
                first -> fire(signalDataReceived, batch(first, SignalChannelsData[]::new, this::signalPack)));
        stream(SensorFeature.FeatureResist, SensorCommand.CommandStartResist, SensorCommand.CommandStopResist,
                first -> fire(resistDataReceived, batch(first, ResistRefChannelsData[]::new, this::resistRefPack)));
        stream(SensorFeature.FeatureMEMS, SensorCommand.CommandStartMEMS, SensorCommand.CommandStopMEMS,
                first -> fire(memsDataReceived, batch(first, MEMSData[]::new, Sensor::memsPack)));
        stream(SensorFeature.FeatureFPG, SensorCommand.CommandStartFPG, SensorCommand.CommandStopFPG,
                first -> fire(fpgDataReceived, batch(first, FPGData[]::new, n -> fpgPack(n, irAmplitude, redAmplitude))));
        parameter(SensorParameter.ParameterIrAmplitude, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterRedAmplitude, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterAmplifierParam, SensorParamAccess.ParamAccessReadWrite);
    }

    @Override
    protected void onAmpModeChanged(SensorAmpMode mode) {
        fire(sensorAmpModeChanged, mode);
    }

    public SensorSamplingFrequency getSamplingFrequencyMEMS() {
        return SensorSamplingFrequency.FrequencyHz100;
    }

    public SensorSamplingFrequency getSamplingFrequencyFPG() {
        return SensorSamplingFrequency.FrequencyHz100;
    }

    public SensorSamplingFrequency getSamplingFrequencyResist() {
        return SensorSamplingFrequency.FrequencyHz250;
    }

    public IrAmplitude getIrAmplitude() {
        return irAmplitude;
    }

    public void setIrAmplitude(IrAmplitude amplitude) {
        irAmplitude = amplitude;
    }

    public RedAmplitude getRedAmplitude() {
        return redAmplitude;
    }

    public void setRedAmplitude(RedAmplitude amplitude) {
        redAmplitude = amplitude;
    }

    public SensorAmpMode getAmpMode() {
        return ampMode();
    }

    /** Pings the device; it must be connected. */
    public void pingNeuroSmart(byte requestType) {
        requireConnected();
    }

    public List<EEGChannelInfo> getSupportedChannels() {
        return channels(CHANNELS);
    }

    public BrainBit2AmplifierParam getAmplifierParam() {
        return amplifierParam;
    }

    public void setAmplifierParam(BrainBit2AmplifierParam param) {
        amplifierParam = param;
    }
}
