/*
 * Wraps one device Sensor for a React Native bridge. Subclasses fill the three protected fields
 * and then call addCallbacks, so device state and battery changes reach JavaScript as events
 * tagged with this wrapper's guid. Calls from JavaScript land on the public methods. These pass
 * ints through the enum indexOf converters to the sensor and return enum results as index() ints
 * or as WritableArray/WritableMap contents. Each device-specific getter and setter throws
 * UnsupportedOperationException naming getSensorName() unless a subclass overrides it, so a
 * subclass exposes only what its device offers. closeSensor detaches the callbacks before it
 * closes the device.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.ParameterInfo;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorParameter;
import com.garvirix.neuro.types.SensorVersion;

public abstract class AFullSensor {
    /**
     * Device handle that every method delegates to. It must be set before addCallbacks or any
     * other method runs, or the first dereference throws NullPointerException.
     */
    protected Sensor sensor;
    /**
     * Identifier copied into every event payload under the GUID key, so each event names the
     * wrapper that sent it.
     */
    protected String guid;
    /**
     * Context passed to Utils.sendEvent for every event this wrapper emits.
     */
    protected ReactApplicationContext reactContext;

    /**
     * Installs the state and battery handlers. The overrides shown call super.addCallbacks first
     * and then add their own handlers. Assigning a field replaces any earlier handler, so repeated
     * calls do not stack listeners.
     */
    protected void addCallbacks() {
        // The payload nests the state under data. A state whose index() is 1 yields {GUID: guid,
        // data: {state: 1}}.
        sensor.sensorStateChanged = (p) -> {
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableMap data = Arguments.createMap();
            data.putInt("state", p.index());
            params.putMap("data", data);

            Utils.sendEvent(reactContext, Constants.CONNECTION_CHANGED_EVENT_NAME.raw(), params);
        };

        // The battery value is sent unchanged as an int, so 80 becomes {GUID: guid, data: {power:
        // 80}}.
        sensor.batteryChanged = (b) -> {
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableMap data = Arguments.createMap();
            data.putInt("power", b);
            params.putMap("data", data);

            Utils.sendEvent(reactContext, Constants.BATTERY_CHANGED_EVENT_NAME.raw(), params);
        };
    }

    /**
     * Clears only the two handlers set by the base addCallbacks. The overrides null their own
     * fields after calling this.
     */
    protected void removeCallbacks() {
        sensor.sensorStateChanged = null;
        sensor.batteryChanged = null;
    }

    public void closeSensor() {
        try {
            // Handlers are detached before close, so none of this wrapper's lambdas is still
            // attached while the device shuts down. Any exception from either step is printed and
            // swallowed, and the caller sees no error.
            removeCallbacks();
            sensor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectSensor() {
        sensor.connect();
    }

    public void disconnectSensor() {
        sensor.disconnect();
    }

    /**
     * Appends the index() of each supported feature to the caller's array, filling it in place
     * instead of returning a new one.
     */
    public void supportedFeatures(WritableArray array) {
        for (SensorFeature key : sensor.getSupportedFeature()) {
            array.pushInt(key.index());
        }
    }

    public boolean isSupportedFeature(int feature) {
        // The int from JavaScript is turned into a SensorFeature with indexOf before the sensor is
        // asked. isSupportedCommand, isSupportedParameter and execCommand follow the same pattern
        // with their own enums.
        return sensor.isSupportedFeature(SensorFeature.indexOf(feature));
    }

    public void supportedCommands(WritableArray array) {
        try {
            // Unlike supportedFeatures, failures here are printed and swallowed. If the sensor
            // throws part-way, the array keeps the entries pushed so far and the caller gets no
            // error.
            for (SensorCommand key : sensor.getSupportedCommand()) {
                array.pushInt(key.index());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSupportedCommand(int command) {
        return sensor.isSupportedCommand(SensorCommand.indexOf(command));
    }

    public void supportedParameters(WritableArray array) {
        // Each parameter becomes a map of two ints: the parameter's index() under Param and its
        // access mode's index() under ParamAccess. Maps are pushed in the order the sensor returns
        // them.
        for (ParameterInfo p : sensor.getSupportedParameter()) {
            WritableMap res = Arguments.createMap();
            res.putInt("Param", p.getParam().index());
            res.putInt("ParamAccess", p.getParamAccess().index());
            array.pushMap(res);
        }
    }

    public boolean isSupportedParameter(int parameter) {
        return sensor.isSupportedParameter(SensorParameter.indexOf(parameter));
    }

    /**
     * There is no try/catch here, so any exception from the sensor's execCommand reaches the
     * caller.
     */
    public void execCommand(int command) {
        sensor.execCommand(SensorCommand.indexOf(command));
    }

    public String getName() {
        return sensor.getName();
    }

    public void setName(String str) {
        sensor.setName(str);
    }

    /**
     * Enum-valued properties (state, sampling frequency, gain, data offset, firmware mode and
     * family) are returned as their index() ints so they can cross the bridge.
     */
    public int getState() {
        return sensor.getState().index();
    }

    public String getAddress() {
        return sensor.getAddress();
    }

    public String getSerialNumber() {
        return sensor.getSerialNumber();
    }

    public void setSerialNumber(String sn) {
        sensor.setSerialNumber(sn);
    }

    public int getBattPower() {
        return sensor.getBattPower();
    }

    public int getSamplingFrequency() {
        return sensor.getSamplingFrequency().index();
    }

    public int getGain() {
        return sensor.getGain().index();
    }

    public int getDataOffset() {
        return sensor.getDataOffset().index();
    }

    public int getFirmwareMode() {
        return sensor.getFirmwareMode().index();
    }

    /**
     * Fills the caller's map with seven version numbers under the keys FwMajor through ExtMajor.
     */
    public void getVersion(WritableMap map) {
        SensorVersion version = sensor.getVersion();
        map.putInt("FwMajor", version.getFwMajor());
        map.putInt("FwMinor", version.getFwMinor());
        map.putInt("FwPatch", version.getFwPatch());
        map.putInt("HwMajor", version.getHwMajor());
        map.putInt("HwMinor", version.getHwMinor());
        map.putInt("HwPatch", version.getHwPatch());
        map.putInt("ExtMajor", version.getExtMajor());
    }

    public int getChannelsCount() {
        return sensor.getChannelsCount();
    }

    public int getSensFamily() {
        return sensor.getSensFamily().index();
    }

    /**
     * Default for a device-specific property: throws UnsupportedOperationException with a message
     * built from getSensorName(). For example, a BrainBit2Impl that does not override setGain
     * throws "Unsupported BrainBit2 parameter". Every non-abstract method from here to the end
     * follows this pattern, and a subclass that supports the property overrides it with a real
     * device call.
     */
    public int getAmpMode() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getSamplingFrequencyResist() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getSamplingFrequencyFPG() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getIrAmplitude() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setIrAmplitude(int amp) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getRedAmplitude() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setRedAmplitude(int amp) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void pingNeuroSmart(double requestType) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public boolean isSupportedFilter(int filter) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void getSupportedFilters(WritableArray array) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void getHardwareFilters(WritableArray out) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setHardwareFilters(ReadableArray in) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setFirmwareMode(int mode) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setSamplingFrequency(int sf) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setGain(int gain) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setDataOffset(int offset) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getExtSwInput() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setExtSwInput(int extSw) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getADCInput() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setADCInput(int adcInput) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void getStimulatorMAState(WritableMap out) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void getStimulatorParam(WritableMap out) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setStimulatorParam(ReadableMap in) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void getMotionAssistantParam(WritableMap out) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setMotionAssistantParam(ReadableMap in) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void getMotionCounterParam(WritableMap out) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setMotionCounterParam(ReadableMap in) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getMotionCounter() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getColor() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public boolean getMEMSCalibrateState() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getSamplingFrequencyResp() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getSamplingFrequencyEnvelope() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getSignalType() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setSignalType(int signalType) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getElectrodeState() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getAccSens() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setAccSens(int i) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getGyroSens() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setGyroSens(int i) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public int getSamplingFrequencyMEMS() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    /**
     * Supplies the device label used in the UnsupportedOperationException messages. The wrappers
     * shown return a fixed string.
     */
    protected abstract String getSensorName();

    public int getSurveyId() throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setSurveyId(int surveyId) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");

    }

    public void getAmplifierParam(WritableMap param) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setAmplifierParam(ReadableMap param) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    /**
     * BrainBit2Impl overrides this to list its EEG channels.
     */
    public void getSupportedChannels(WritableArray channels) throws Exception{
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    /**
     * The BB2 pair is separate from getAmplifierParam/setAmplifierParam. BrainBit2Impl overrides
     * these two, and they carry BrainBit2AmplifierParam fields.
     */
    public void getAmplifierParamBB2(WritableMap param) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }

    public void setAmplifierParamBB2(ReadableMap param) throws Exception {
        throw new UnsupportedOperationException("Unsupported " + getSensorName() + " parameter");
    }
}
