// Stand-in for the sensor SDK (not obtainable): a simulated sensor. connect and disconnect change
// its state and call sensorStateChanged; connect reports the battery through batteryChanged. Each
// stream's start command starts a thread that computes packets with rising pack numbers and hands
// them to the family's data callback until the stream's stop command.
package com.garvirix.neuro;

import com.garvirix.neuro.types.EEGChannelId;
import com.garvirix.neuro.types.EEGChannelInfo;
import com.garvirix.neuro.types.EEGChannelType;
import com.garvirix.neuro.types.FPGData;
import com.garvirix.neuro.types.IrAmplitude;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.ParameterInfo;
import com.garvirix.neuro.types.Point3D;
import com.garvirix.neuro.types.RedAmplitude;
import com.garvirix.neuro.types.ResistRefChannelsData;
import com.garvirix.neuro.types.SensorAmpMode;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorDataOffset;
import com.garvirix.neuro.types.SensorFamily;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorFirmwareMode;
import com.garvirix.neuro.types.SensorGain;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;
import com.garvirix.neuro.types.SensorParameter;
import com.garvirix.neuro.types.SensorSamplingFrequency;
import com.garvirix.neuro.types.SensorState;
import com.garvirix.neuro.types.SensorVersion;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

public class Sensor {
    protected static final int PACKS_PER_BATCH = 5;
    private static final long BATCH_MS = 20;

    public Consumer<SensorState> sensorStateChanged;
    public Consumer<Integer> batteryChanged;

    private final SensorFamily family;
    private final String address;
    private final int channelsCount;
    private String name;
    private String serialNumber;
    private volatile SensorState state = SensorState.StateOutOfRange;
    private int battPower = 100;
    private SensorAmpMode ampMode = SensorAmpMode.PowerDown;
    protected volatile SensorSamplingFrequency samplingFrequency = SensorSamplingFrequency.FrequencyHz250;
    protected SensorGain gain = SensorGain.Gain6;
    protected SensorDataOffset dataOffset = SensorDataOffset.DataOffset0;
    protected SensorFirmwareMode firmwareMode = SensorFirmwareMode.ModeApplication;

    private final List<SensorFeature> features = new ArrayList<>();
    protected final List<SensorCommand> commands = new ArrayList<>();
    private final List<ParameterInfo> parameters = new ArrayList<>();
    private final Map<SensorCommand, IntConsumer> starts = new EnumMap<>(SensorCommand.class);
    private final Map<SensorCommand, SensorCommand> stops = new EnumMap<>(SensorCommand.class);
    private final Map<SensorCommand, Thread> running = new EnumMap<>(SensorCommand.class);

    /** settings: the access to sampling frequency, gain, offset and firmware mode. */
    Sensor(SensorInfo info, int channelsCount, SensorParamAccess settings) {
        family = info.getSensFamily();
        address = info.getAddress();
        name = info.getName();
        serialNumber = info.getSerialNumber();
        this.channelsCount = channelsCount;
        parameter(SensorParameter.ParameterName, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterState, SensorParamAccess.ParamAccessReadNotify);
        parameter(SensorParameter.ParameterAddress, SensorParamAccess.ParamAccessRead);
        parameter(SensorParameter.ParameterSerialNumber, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterBattPower, SensorParamAccess.ParamAccessReadNotify);
        parameter(SensorParameter.ParameterSamplingFrequency, settings);
        parameter(SensorParameter.ParameterGain, settings);
        parameter(SensorParameter.ParameterOffset, settings);
        parameter(SensorParameter.ParameterFirmwareMode, settings);
    }

    protected void parameter(SensorParameter parameter, SensorParamAccess access) {
        parameters.add(new ParameterInfo(parameter, access));
    }

    /** Registers a stream: its start command calls batch(first pack number) every BATCH_MS until its stop command. */
    protected void stream(SensorFeature feature, SensorCommand start, SensorCommand stop, IntConsumer batch) {
        if (!features.contains(feature)) features.add(feature);
        commands.add(start);
        commands.add(stop);
        starts.put(start, batch);
        stops.put(stop, start);
    }

    public synchronized void connect() {
        setState(SensorState.StateInRange);
        fire(batteryChanged, battPower);
    }

    public synchronized void disconnect() {
        for (SensorCommand start : new ArrayList<>(running.keySet())) stop(start);
        setState(SensorState.StateOutOfRange);
    }

    public void close() {
        disconnect();
    }

    private void setState(SensorState newState) {
        if (state == newState) return;
        state = newState;
        fire(sensorStateChanged, newState);
        updateAmpMode();
    }

    protected void requireConnected() {
        if (state != SensorState.StateInRange) throw new IllegalStateException("Sensor is not connected");
    }

    public synchronized void execCommand(SensorCommand command) {
        if (!commands.contains(command)) throw new UnsupportedOperationException("Unsupported command " + command);
        if (starts.containsKey(command)) {
            requireConnected();
            if (!running.containsKey(command)) start(command);
        } else if (stops.containsKey(command)) {
            stop(stops.get(command));
        } else {
            command(command);
        }
        updateAmpMode();
    }

    /** Runs a supported command that neither starts nor stops a stream. */
    protected void command(SensorCommand command) {
    }

    private void start(SensorCommand command) {
        IntConsumer batch = starts.get(command);
        Thread thread = new Thread(() -> {
            try {
                for (int first = 0; !Thread.currentThread().isInterrupted(); first += PACKS_PER_BATCH) {
                    batch.accept(first);
                    Thread.sleep(BATCH_MS);
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, command.name());
        running.put(command, thread);
        thread.start();
    }

    private void stop(SensorCommand start) {
        Thread thread = running.remove(start);
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void updateAmpMode() {
        boolean signal = running.containsKey(SensorCommand.CommandStartSignal);
        boolean resist = running.containsKey(SensorCommand.CommandStartResist);
        SensorAmpMode mode = state != SensorState.StateInRange ? SensorAmpMode.PowerDown
                : running.containsKey(SensorCommand.CommandStartSignalAndResist) || signal && resist ? SensorAmpMode.SignalResist
                : signal ? SensorAmpMode.Signal : resist ? SensorAmpMode.Resist : SensorAmpMode.Idle;
        if (mode == ampMode) return;
        ampMode = mode;
        onAmpModeChanged(mode);
    }

    protected SensorAmpMode ampMode() {
        return ampMode;
    }

    /** Families that report their amplifier mode hand it to their callback here. */
    protected void onAmpModeChanged(SensorAmpMode mode) {
    }

    protected static <T> void fire(Consumer<T> callback, T value) {
        if (callback != null) callback.accept(value);
    }

    protected static <T> T[] batch(int first, IntFunction<T[]> array, IntFunction<T> pack) {
        T[] packs = array.apply(PACKS_PER_BATCH);
        for (int i = 0; i < packs.length; i++) packs[i] = pack.apply(first + i);
        return packs;
    }

    /** Channel ch of pack n: a sine of 8 + ch Hz at the sampling frequency, in volts. */
    protected double[] wave(int n, int channels, double amplitude, double offset) {
        double[] values = new double[channels];
        double t = (double) n / samplingFrequency.hz();
        for (int ch = 0; ch < channels; ch++) values[ch] = offset + amplitude * Math.sin(2 * Math.PI * (8 + ch) * t);
        return values;
    }

    protected SignalChannelsData signalPack(int n) {
        return new SignalChannelsData(n, 0, wave(n, channelsCount, 20e-6, 0));
    }

    /** Electrode resistances in ohms, one per channel and two for the reference electrodes. */
    protected ResistRefChannelsData resistRefPack(int n) {
        return new ResistRefChannelsData(n, wave(n, channelsCount, 500, 10e3), wave(n, 2, 500, 5e3));
    }

    /** Pulse light at 1.2 Hz, scaled by the LED levels. */
    protected static FPGData fpgPack(int n, IrAmplitude ir, RedAmplitude red) {
        double pulse = 1000 + 200 * Math.sin(2 * Math.PI * 1.2 * n / 100);
        return new FPGData(n, (ir.index() + 1) * pulse, (red.index() + 1) * pulse);
    }

    /** Acceleration in g (gravity on Z plus a sway on X) and rotation in degrees per second. */
    protected static MEMSData memsPack(int n) {
        double sway = Math.sin(2 * Math.PI * 0.5 * n / 100);
        return new MEMSData(n, new Point3D(0.3 * sway, 0, 1), new Point3D(0, 10 * sway, 0));
    }

    protected static List<EEGChannelInfo> channels(EEGChannelId... ids) {
        List<EEGChannelInfo> channels = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) channels.add(new EEGChannelInfo(ids[i], EEGChannelType.Single, ids[i].name(), i));
        return channels;
    }

    public List<SensorFeature> getSupportedFeature() {
        return features;
    }

    public boolean isSupportedFeature(SensorFeature feature) {
        return features.contains(feature);
    }

    public List<SensorCommand> getSupportedCommand() {
        return commands;
    }

    public boolean isSupportedCommand(SensorCommand command) {
        return commands.contains(command);
    }

    public List<ParameterInfo> getSupportedParameter() {
        return parameters;
    }

    public boolean isSupportedParameter(SensorParameter parameter) {
        for (ParameterInfo info : parameters) if (info.getParam() == parameter) return true;
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SensorState getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getBattPower() {
        return battPower;
    }

    public SensorSamplingFrequency getSamplingFrequency() {
        return samplingFrequency;
    }

    public SensorGain getGain() {
        return gain;
    }

    public SensorDataOffset getDataOffset() {
        return dataOffset;
    }

    public SensorFirmwareMode getFirmwareMode() {
        return firmwareMode;
    }

    public SensorVersion getVersion() {
        return new SensorVersion(1, 2, 0, 1, 0, 0, 0);
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public SensorFamily getSensFamily() {
        return family;
    }
}
