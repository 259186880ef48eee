// Stand-in for the sensor SDK (not obtainable): a simulated NeuroEEG with eight EEG channels,
// streaming signal, resistance or both together, with amplifier settings, a survey id and a file
// system that CommandFileSystemDisable turns off.
package com.garvirix.neuro;

import com.garvirix.neuro.types.EEGChannelId;
import com.garvirix.neuro.types.EEGChannelInfo;
import com.garvirix.neuro.types.EEGRefMode;
import com.garvirix.neuro.types.NeuroEEGAmplifierParam;
import com.garvirix.neuro.types.NeuroEEGFSStatus;
import com.garvirix.neuro.types.ResistChannelsData;
import com.garvirix.neuro.types.SensorAmpMode;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorFSStatus;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;
import com.garvirix.neuro.types.SensorParameter;
import com.garvirix.neuro.types.SensorSamplingFrequency;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class NeuroEEG extends Sensor {
    private static final EEGChannelId[] CHANNELS = {EEGChannelId.Fp1, EEGChannelId.Fp2, EEGChannelId.T3,
            EEGChannelId.T4, EEGChannelId.C3, EEGChannelId.C4, EEGChannelId.O1, EEGChannelId.O2};

    public Consumer<SensorAmpMode> ampModeChanged;
    public Consumer<SignalChannelsData[]> signalDataReceived;
    public Consumer<ResistChannelsData[]> resistDataReceived;
    public BiConsumer<SignalChannelsData[], ResistChannelsData[]> signalResistReceived;

    private int surveyId;
    private SensorFSStatus fsStatus = SensorFSStatus.OK;
    private NeuroEEGAmplifierParam amplifierParam;

    NeuroEEG(SensorInfo info) {
        super(info, CHANNELS.length, SensorParamAccess.ParamAccessRead);
        int[] gains = new int[CHANNELS.length];
        Arrays.fill(gains, gain.index());
        amplifierParam = new NeuroEEGAmplifierParam(false, samplingFrequency.index(), EEGRefMode.HeadTop.index(),
                new int[CHANNELS.length], gains);
        stream(SensorFeature.FeatureSignal, SensorCommand.CommandStartSignal, SensorCommand.CommandStopSignal,
                first -> fire(signalDataReceived, batch(first, SignalChannelsData[]::new, this::signalPack)));
        stream(SensorFeature.FeatureResist, SensorCommand.CommandStartResist, SensorCommand.CommandStopResist,
                first -> fire(resistDataReceived, batch(first, ResistChannelsData[]::new, this::resistPack)));
        stream(SensorFeature.FeatureSignal, SensorCommand.CommandStartSignalAndResist, SensorCommand.CommandStopSignalAndResist,
                first -> {
                    BiConsumer<SignalChannelsData[], ResistChannelsData[]> callback = signalResistReceived;
                    if (callback != null) callback.accept(batch(first, SignalChannelsData[]::new, this::signalPack),
                            batch(first, ResistChannelsData[]::new, this::resistPack));
                });
        commands.add(SensorCommand.CommandFileSystemStreamClose);
        commands.add(SensorCommand.CommandFileSystemDisable);
        parameter(SensorParameter.ParameterSurveyId, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterAmplifierParam, SensorParamAccess.ParamAccessReadWrite);
    }

    /** Electrode resistances in ohms: A1, A2, bias, then one per channel. */
    private ResistChannelsData resistPack(int n) {
        double[] refs = wave(n, 3, 500, 5e3);
        return new ResistChannelsData(n, refs[0], refs[1], refs[2], wave(n, CHANNELS.length, 500, 10e3));
    }

    /** No file stream is open in the simulation, so closing it changes nothing. */
    @Override
    protected void command(SensorCommand command) {
        if (command == SensorCommand.CommandFileSystemDisable) fsStatus = SensorFSStatus.Disabled;
    }

    @Override
    protected void onAmpModeChanged(SensorAmpMode mode) {
        fire(ampModeChanged, mode);
    }

    public NeuroEEGFSStatus getFSStatus() {
        return new NeuroEEGFSStatus(fsStatus);
    }

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

    public SensorAmpMode getAmpMode() {
        return ampMode();
    }

    public List<EEGChannelInfo> getSupportedChannels() {
        return channels(CHANNELS);
    }

    public NeuroEEGAmplifierParam getAmplifierParam() {
        return amplifierParam;
    }

    /** The amplifier's frequency is the sensor's sampling frequency. */
    public void setAmplifierParam(NeuroEEGAmplifierParam param) {
        amplifierParam = param;
        samplingFrequency = param.getFrequency();
    }

    public SensorSamplingFrequency getSamplingFrequencyResist() {
        return SensorSamplingFrequency.FrequencyHz250;
    }
}
