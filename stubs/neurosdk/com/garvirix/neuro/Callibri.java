// Stand-in for the sensor SDK (not obtainable): a simulated Callibri (also Kolibri), one channel,
// streaming signal and MEMS data; its motion counter counts MEMS packets whose acceleration departs
// from 1 g by more than the counter's threshold.
package com.garvirix.neuro;

import com.garvirix.neuro.types.CallibriColorType;
import com.garvirix.neuro.types.CallibriElectrodeState;
import com.garvirix.neuro.types.CallibriMotionAssistantLimb;
import com.garvirix.neuro.types.CallibriMotionAssistantParams;
import com.garvirix.neuro.types.CallibriMotionCounterParam;
import com.garvirix.neuro.types.CallibriSignalType;
import com.garvirix.neuro.types.CallibriStimulationParams;
import com.garvirix.neuro.types.CallibriStimulatorMAState;
import com.garvirix.neuro.types.CallibriStimulatorState;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.Point3D;
import com.garvirix.neuro.types.SensorADCInput;
import com.garvirix.neuro.types.SensorAccelerometerSensitivity;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorDataOffset;
import com.garvirix.neuro.types.SensorExternalSwitchInput;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorFilter;
import com.garvirix.neuro.types.SensorFirmwareMode;
import com.garvirix.neuro.types.SensorGain;
import com.garvirix.neuro.types.SensorGyroscopeSensitivity;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;
import com.garvirix.neuro.types.SensorParameter;
import com.garvirix.neuro.types.SensorSamplingFrequency;
import com.garvirix.neuro.types.SensorState;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class Callibri extends Sensor {
    public Consumer<SignalChannelsData[]> signalDataReceived;
    public Consumer<MEMSData[]> memsDataReceived;

    private CallibriSignalType signalType = CallibriSignalType.EEG;
    private List<SensorFilter> hardwareFilters = new ArrayList<>();
    private SensorADCInput adcInput = SensorADCInput.Electrodes;
    private SensorExternalSwitchInput extSwInput = SensorExternalSwitchInput.ExtSwInElectrodes;
    private CallibriStimulationParams stimulatorParam = new CallibriStimulationParams(0, 0, 0, 0);
    private CallibriMotionAssistantParams motionAssistantParam =
            new CallibriMotionAssistantParams(0, 0, CallibriMotionAssistantLimb.RightLeg, 0);
    private volatile CallibriMotionCounterParam motionCounterParam = new CallibriMotionCounterParam(20, 1);
    private final AtomicInteger motionCounter = new AtomicInteger();
    private boolean memsCalibrated;
    private SensorAccelerometerSensitivity accSens = SensorAccelerometerSensitivity.AccSens2g;
    private SensorGyroscopeSensitivity gyroSens = SensorGyroscopeSensitivity.GyroSens250Grad;

    Callibri(SensorInfo info) {
        super(info, 1, SensorParamAccess.ParamAccessReadWrite);
        stream(SensorFeature.FeatureSignal, SensorCommand.CommandStartSignal, SensorCommand.CommandStopSignal,
                first -> fire(signalDataReceived, batch(first, SignalChannelsData[]::new, this::signalPack)));
        stream(SensorFeature.FeatureMEMS, SensorCommand.CommandStartMEMS, SensorCommand.CommandStopMEMS,
                first -> fire(memsDataReceived, batch(first, MEMSData[]::new, n -> countMotion(memsPack(n)))));
        commands.add(SensorCommand.CommandCalibrateMEMS);
        parameter(SensorParameter.ParameterSignalType, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterHardwareFilters, SensorParamAccess.ParamAccessReadWrite);
    }

    private MEMSData countMotion(MEMSData data) {
        Point3D a = data.getAccelerometer();
        double g = Math.sqrt(a.getX() * a.getX() + a.getY() * a.getY() + a.getZ() * a.getZ());
        if (Math.abs(g - 1) * 1000 > motionCounterParam.getInsenseThresholdMG()) motionCounter.incrementAndGet();
        return data;
    }

    @Override
    protected void command(SensorCommand command) {
        if (command == SensorCommand.CommandCalibrateMEMS) memsCalibrated = true;
    }

    public void setSamplingFrequency(SensorSamplingFrequency frequency) {
        samplingFrequency = frequency;
    }

    public void setGain(SensorGain gain) {
        this.gain = gain;
    }

    public void setDataOffset(SensorDataOffset offset) {
        dataOffset = offset;
    }

    public void setFirmwareMode(SensorFirmwareMode mode) {
        firmwareMode = mode;
    }

    public CallibriSignalType getSignalType() {
        return signalType;
    }

    public void setSignalType(CallibriSignalType type) {
        signalType = type;
    }

    public CallibriElectrodeState getElectrodeState() {
        return getState() == SensorState.StateInRange ? CallibriElectrodeState.ElStNormal : CallibriElectrodeState.ElStDetached;
    }

    public List<SensorFilter> getSupportedFilters() {
        return Arrays.asList(SensorFilter.values());
    }

    public boolean isSupportedFilter(SensorFilter filter) {
        return getSupportedFilters().contains(filter);
    }

    public List<SensorFilter> getHardwareFilters() {
        return hardwareFilters;
    }

    public void setHardwareFilters(List<SensorFilter> filters) {
        hardwareFilters = new ArrayList<>(filters);
    }

    public SensorADCInput getADCInput() {
        return adcInput;
    }

    public void setADCInput(SensorADCInput input) {
        adcInput = input;
    }

    public SensorExternalSwitchInput getExtSwInput() {
        return extSwInput;
    }

    public void setExtSwInput(SensorExternalSwitchInput input) {
        extSwInput = input;
    }

    public CallibriStimulationParams getStimulatorParam() {
        return stimulatorParam;
    }

    public void setStimulatorParam(CallibriStimulationParams param) {
        stimulatorParam = param;
    }

    public CallibriStimulatorMAState getStimulatorMAState() {
        return new CallibriStimulatorMAState(CallibriStimulatorState.Disabled, CallibriStimulatorState.Disabled);
    }

    public CallibriMotionAssistantParams getMotionAssistantParam() {
        return motionAssistantParam;
    }

    public void setMotionAssistantParam(CallibriMotionAssistantParams param) {
        motionAssistantParam = param;
    }

    public CallibriMotionCounterParam getMotionCounterParam() {
        return motionCounterParam;
    }

    public void setMotionCounterParam(CallibriMotionCounterParam param) {
        motionCounterParam = param;
    }

    public int getMotionCounter() {
        return motionCounter.get();
    }

    public CallibriColorType getColor() {
        return CallibriColorType.Blue;
    }

    public boolean getMEMSCalibrateState() {
        return memsCalibrated;
    }

    public SensorSamplingFrequency getSamplingFrequencyResp() {
        return SensorSamplingFrequency.FrequencyHz20;
    }

    public SensorSamplingFrequency getSamplingFrequencyEnvelope() {
        return SensorSamplingFrequency.FrequencyHz20;
    }

    public SensorSamplingFrequency getSamplingFrequencyMEMS() {
        return SensorSamplingFrequency.FrequencyHz100;
    }

    public SensorAccelerometerSensitivity getAccSens() {
        return accSens;
    }

    public void setAccSens(SensorAccelerometerSensitivity sens) {
        accSens = sens;
    }

    public SensorGyroscopeSensitivity getGyroSens() {
        return gyroSens;
    }

    public void setGyroSens(SensorGyroscopeSensitivity sens) {
        gyroSens = sens;
    }
}
