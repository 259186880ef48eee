/*
 * Wraps a Callibri sensor for the bridge: signal and MEMS packets become JS events tagged with the
 * GUID, and the Callibri settings are offered as ints and maps. Each enum setting follows one
 * pattern, where a setter turns the int from JS into the SDK enum with indexOf and a getter turns
 * the SDK enum back with index(), so JS only ever handles numbers. Map parameters are written and
 * read under the same fixed key names in both directions. SDK exceptions pass up to the caller
 * through throws Exception.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.Callibri;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.CallibriMotionAssistantLimb;
import com.garvirix.neuro.types.CallibriMotionAssistantParams;
import com.garvirix.neuro.types.CallibriMotionCounterParam;
import com.garvirix.neuro.types.CallibriSignalType;
import com.garvirix.neuro.types.CallibriStimulationParams;
import com.garvirix.neuro.types.CallibriStimulatorMAState;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.SensorADCInput;
import com.garvirix.neuro.types.SensorAccelerometerSensitivity;
import com.garvirix.neuro.types.SensorDataOffset;
import com.garvirix.neuro.types.SensorExternalSwitchInput;
import com.garvirix.neuro.types.SensorFilter;
import com.garvirix.neuro.types.SensorFirmwareMode;
import com.garvirix.neuro.types.SensorGain;
import com.garvirix.neuro.types.SensorGyroscopeSensitivity;
import com.garvirix.neuro.types.SensorSamplingFrequency;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge wrapper for Callibri and Kolibri sensors. It adds signal and MEMS events on top of the
 * base state and battery events, and serves the Callibri-only settings.
 */
public class CallibriImpl extends AFullSensor {

    /**
     * The sensor must be a Callibri or the casts below throw.
     */
    public CallibriImpl(
            Sensor sensor,
            String guid,
            ReactApplicationContext reactContext) {
        this.sensor = sensor;
        this.guid = guid;
        this.reactContext = reactContext;
        addCallbacks();
    }

    @Override
    protected void addCallbacks() {
        super.addCallbacks();
        ((Callibri)sensor).signalDataReceived = (pack) -> {
            // Signal packets use the same conversion as BrainBitImpl but go out under the Callibri
            // signal event name.
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (SignalChannelsData p : pack) {
                WritableMap d = Arguments.createMap();
                Utils.ConvertSignalChannelsData(p, d);
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.CALLIBRI_SIGNAL_RECEIVED_EVENT_NAME.raw(), params);
        };
        ((Callibri)sensor).memsDataReceived = (pack) -> {
            // MEMS events carry the GUID so JS can tell which sensor sent them, as the event name
            // is not Callibri-specific.
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (MEMSData p : pack){
                WritableMap d = Arguments.createMap();
                Utils.ConvertMEMSData(p, d);
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.MEMSDATA_CHANGED_EVENT_NAME.raw(), params);
        };
    }

    @Override
    protected void removeCallbacks(){
        // Base handlers are cleared first, then the two handlers this class set.
        super.removeCallbacks();
        ((Callibri)sensor).signalDataReceived = null;
        ((Callibri)sensor).memsDataReceived = null;
    }

    @Override
    protected String getSensorName() {
        return "Callibri";
    }

    /**
     * sf is the index that SensorSamplingFrequency.indexOf maps to the SDK value.
     */
    @Override
    public void setSamplingFrequency(int sf) throws Exception {
        ((Callibri)sensor).setSamplingFrequency(SensorSamplingFrequency.indexOf(sf));
    }

    /**
     * Same index pattern: gain is an index into SensorGain.
     */
    @Override
    public void setGain(int gain) throws Exception {
        ((Callibri)sensor).setGain(SensorGain.indexOf(gain));
    }

    /**
     * offset is a SensorDataOffset index.
     */
    @Override
    public void setDataOffset(int offset) throws Exception {
        ((Callibri)sensor).setDataOffset(SensorDataOffset.indexOf(offset));
    }

    /**
     * mode is a SensorFirmwareMode index.
     */
    @Override
    public void setFirmwareMode(int mode) throws Exception {
        ((Callibri)sensor).setFirmwareMode(SensorFirmwareMode.indexOf(mode));
    }

    /**
     * Returns the enum's index, the same number setSignalType accepts.
     */
    @Override
    public int getSignalType() throws Exception {
        return ((Callibri)sensor).getSignalType().index();
    }

    /**
     * signalType is a CallibriSignalType index, matching what getSignalType returns.
     */
    @Override
    public void setSignalType(int signalType) throws Exception {
        ((Callibri)sensor).setSignalType(CallibriSignalType.indexOf(signalType));
    }

    /**
     * Read-only state, returned as its enum index.
     */
    @Override
    public int getElectrodeState() throws Exception {
        return ((Callibri)sensor).getElectrodeState().index();
    }

    /**
     * Takes a filter index and asks the SDK about the matching enum.
     */
    @Override
    public boolean isSupportedFilter(int filter) throws Exception {
        return ((Callibri)sensor).isSupportedFilter(SensorFilter.indexOf(filter));
    }

    /**
     * Appends to the caller's array instead of returning a new one, pushing each supported filter
     * as its index in the SDK's order.
     */
    @Override
    public void getSupportedFilters(WritableArray array) throws Exception {
        for (SensorFilter f : ((Callibri)sensor).getSupportedFilters()) {
            array.pushInt(f.index());
        }
    }

    /**
     * Same appending pattern, for the filters currently set on the hardware.
     */
    @Override
    public void getHardwareFilters(WritableArray out) throws Exception {
        for (SensorFilter f : ((Callibri)sensor).getHardwareFilters()) {
            out.pushInt(f.index());
        }
    }

    /**
     * Each element is a filter index, and the whole list replaces the sensor's filters.
     */
    @Override
    public void setHardwareFilters(ReadableArray in) throws Exception {
        // The list is built in full before a single set call, so for example [1, 3] becomes two
        // filters applied together.
        List<SensorFilter> filters = new ArrayList<>();
        for (int f : Utils.ConvertReactToIntArray(in)) {
            filters.add(SensorFilter.indexOf(f));
        }
        ((Callibri)sensor).setHardwareFilters(filters);
    }

    /**
     * ADC input as its enum index, the number setADCInput accepts.
     */
    @Override
    public int getADCInput() throws Exception {
        return ((Callibri)sensor).getADCInput().index();
    }

    /**
     * adcInput is a SensorADCInput index.
     */
    @Override
    public void setADCInput(int adcInput) throws Exception {
        ((Callibri)sensor).setADCInput(SensorADCInput.indexOf(adcInput));
    }

    /**
     * External switch input as its enum index, matching setExtSwInput.
     */
    @Override
    public int getExtSwInput() throws Exception {
        return ((Callibri)sensor).getExtSwInput().index();
    }

    /**
     * extSw is a SensorExternalSwitchInput index.
     */
    @Override
    public void setExtSwInput(int extSw) throws Exception {
        ((Callibri)sensor).setExtSwInput(SensorExternalSwitchInput.indexOf(extSw));
    }

    /**
     * These key names match the ones setStimulatorParam reads.
     */
    @Override
    public void getStimulatorParam(WritableMap out) throws Exception {
        // The SDK returns one params object, spread into four int keys.
        CallibriStimulationParams p = ((Callibri)sensor).getStimulatorParam();
        out.putInt("Current", p.getCurrent());
        out.putInt("PulseWidth", p.getPulseWidth());
        out.putInt("Frequency", p.getFrequency());
        out.putInt("StimulusDuration", p.getStimulusDuration());
    }

    /**
     * Reads the four keys that getStimulatorParam writes, so a map read from the getter can be
     * edited and passed back.
     */
    @Override
    public void setStimulatorParam(ReadableMap in) throws Exception {
        ((Callibri)sensor).setStimulatorParam(new CallibriStimulationParams(
                in.getInt("Current"),
                in.getInt("PulseWidth"),
                in.getInt("Frequency"),
                in.getInt("StimulusDuration")));
    }

    /**
     * Both states go out as enum indexes under StimulatorState and MAState; this class has no
     * matching setter.
     */
    @Override
    public void getStimulatorMAState(WritableMap out) throws Exception {
        // One SDK call yields both states at once.
        CallibriStimulatorMAState s = ((Callibri)sensor).getStimulatorMAState();
        out.putInt("StimulatorState", s.getStimulatorState().index());
        out.putInt("MAState", s.getMAState().index());
    }

    /**
     * These key names match the ones setMotionAssistantParam reads; Limb is an index.
     */
    @Override
    public void getMotionAssistantParam(WritableMap out) throws Exception {
        CallibriMotionAssistantParams p = ((Callibri)sensor).getMotionAssistantParam();
        out.putInt("GyroStart", p.getGyroStart());
        out.putInt("GyroStop", p.getGyroStop());
        out.putInt("Limb", p.getLimb().index());
        out.putInt("MinPauseMs", p.getMinPauseMs());
    }

    /**
     * Limb arrives as an index and becomes the enum; the other three keys are plain ints.
     */
    @Override
    public void setMotionAssistantParam(ReadableMap in) throws Exception {
        ((Callibri)sensor).setMotionAssistantParam(new CallibriMotionAssistantParams(
                in.getInt("GyroStart"),
                in.getInt("GyroStop"),
                CallibriMotionAssistantLimb.indexOf(in.getInt("Limb")),
                in.getInt("MinPauseMs")));
    }

    /**
     * Writes the keys setMotionCounterParam reads, so a read map can be written back unchanged.
     */
    @Override
    public void getMotionCounterParam(WritableMap out) throws Exception {
        CallibriMotionCounterParam p = ((Callibri)sensor).getMotionCounterParam();
        out.putInt("InsenseThresholdMG", p.getInsenseThresholdMG());
        out.putInt("InsenseThresholdSample", p.getInsenseThresholdSample());
    }

    /**
     * Both thresholds are plain ints taken straight from the map.
     */
    @Override
    public void setMotionCounterParam(ReadableMap in) throws Exception {
        ((Callibri)sensor).setMotionCounterParam(new CallibriMotionCounterParam(
                in.getInt("InsenseThresholdMG"),
                in.getInt("InsenseThresholdSample")));
    }

    /**
     * A plain int count from the SDK, passed through without conversion.
     */
    @Override
    public int getMotionCounter() throws Exception {
        return ((Callibri)sensor).getMotionCounter();
    }

    /**
     * Color as its enum index; this class has no setter for it.
     */
    @Override
    public int getColor() throws Exception {
        return ((Callibri)sensor).getColor().index();
    }

    /**
     * Passed through as the SDK's boolean, with no conversion.
     */
    @Override
    public boolean getMEMSCalibrateState() throws Exception {
        return ((Callibri)sensor).getMEMSCalibrateState();
    }

    /**
     * These three sampling-frequency getters each return their enum's index and have no setters in
     * this class.
     */
    @Override
    public int getSamplingFrequencyResp() throws Exception {
        return ((Callibri)sensor).getSamplingFrequencyResp().index();
    }

    @Override
    public int getSamplingFrequencyEnvelope() throws Exception {
        return ((Callibri)sensor).getSamplingFrequencyEnvelope().index();
    }

    @Override
    public int getSamplingFrequencyMEMS() throws Exception {
        return ((Callibri)sensor).getSamplingFrequencyMEMS().index();
    }

    /**
     * Accelerometer sensitivity as its enum index, the number setAccSens accepts.
     */
    @Override
    public int getAccSens() throws Exception {
        return ((Callibri)sensor).getAccSens().index();
    }

    /**
     * i is a SensorAccelerometerSensitivity index.
     */
    @Override
    public void setAccSens(int i) throws Exception {
        ((Callibri)sensor).setAccSens(SensorAccelerometerSensitivity.indexOf(i));
    }

    /**
     * Gyroscope sensitivity as its enum index, the number setGyroSens accepts.
     */
    @Override
    public int getGyroSens() throws Exception {
        return ((Callibri)sensor).getGyroSens().index();
    }

    /**
     * i is a SensorGyroscopeSensitivity index.
     */
    @Override
    public void setGyroSens(int i) throws Exception {
        ((Callibri)sensor).setGyroSens(SensorGyroscopeSensitivity.indexOf(i));
    }
}
