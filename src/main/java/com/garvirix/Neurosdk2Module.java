/*
 * Exposes the sensor SDK to JS as the Neurosdk2 module, with each JS-facing method forwarding
 * unchanged to one of two holders made in the constructor. JS works only with string GUIDs:
 * createScanner yields a scanner GUID, createSensor turns a scanner GUID plus a found sensor's map
 * into a sensor GUID, and every later call passes that GUID back. Scanning, connecting and
 * commands settle a Promise, getters return directly, and setters return nothing to JS except
 * setAmplifierParamBB2. Numbers cross the bridge as doubles, so enum indexes and counts appear
 * here as double.
 */
package com.garvirix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.Scanner;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.SensorInfo;

import java.util.Objects;
import java.util.UUID;

/**
 * The EEG sensor module that Neurosdk2Package hands to React Native. Scanner calls go to one
 * ScannerHolder, sensor calls to one SensorHolder. React Native reads @ReactMethod from this class
 * only, so every override carries it; each call that returns a value is synchronous, or JS would
 * never receive the value.
 */
public class Neurosdk2Module extends Neurosdk2Spec {
    /**
     * Created once per module; scanners and sensors are reached only through the GUIDs these
     * holders registered.
     */
    private final ScannerHolder scannerHolder;
    private final SensorHolder sensorHolder;

    public Neurosdk2Module(ReactApplicationContext context) {
        super(context);
        scannerHolder = new ScannerHolder(context);
        sensorHolder = new SensorHolder(context);
    }

    @Override
    public String getName() {
        // JS looks the module up under this name, so changing it breaks every JS lookup.
        return "Neurosdk2";
    }

    /**
     * Required by JS event emitters. Events are sent whether or not anyone listens.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    /**
     * Pairs with addListener; nothing is counted, so there is nothing to undo.
     */
    @ReactMethod
    public void removeListeners(int count) {
    }

    @Override
    @ReactMethod
    public void createScanner(ReadableArray filters, Promise promise) {
        // Resolves with the scanner GUID that every other scanner method takes.
        scannerHolder.createScanner(filters, promise);
    }

    @Override
    @ReactMethod
    public void closeScanner(String scannerGUID, Promise promise) {
        scannerHolder.closeScanner(scannerGUID, promise);
    }

    @Override
    @ReactMethod
    public void startScan(String scannerGUID, Promise promise) {
        scannerHolder.startScan(scannerGUID, promise);
    }

    @Override
    @ReactMethod
    public void stopScan(String scannerGUID, Promise promise) {
        scannerHolder.stopScan(scannerGUID, promise);
    }

    @Override
    @ReactMethod
    public void getSensors(String scannerGUID, Promise promise) {
        // Its entries are the maps JS passes back to createSensor, which reads their Address key.
        scannerHolder.getSensors(scannerGUID, promise);
    }

    /**
     * Takes the scanner by its GUID and the sensor it found at the map's Address, creates the
     * sensor and registers it under a new id, with which the promise resolves. A sensor of a family
     * that SensorHolder does not wrap is closed again and rejected.
     */
    @Override
    @ReactMethod
    public void createSensor(String scannerGUID, ReadableMap sensor, Promise promise) {
        try {
            // requireNonNull turns an unknown scanner GUID into an exception with a readable
            // message, which the catch sends as the rejection.
            Scanner scanner = Objects.requireNonNull(scannerHolder.getScanner(scannerGUID), "Unknown scanner " + scannerGUID);
            String address = sensor.getString("Address");
            // The loop does not stop at a match, so if two found sensors share an address the last
            // one wins; no match leaves info null.
            SensorInfo info = null;
            for (SensorInfo sensorInfo : scanner.getSensors()) {
                if (sensorInfo.getAddress().equals(address)) info = sensorInfo;
            }
            // The scanner's current list is read here, so the sensor must still be in it when
            // createSensor runs.
            Sensor created = scanner.createSensor(Objects.requireNonNull(info, "No sensor found at " + address));
            // A random UUID, so each createSensor on the same device gives a new GUID.
            String sensorGUID = UUID.randomUUID().toString();
            // addSensor returns false for a family the holder has no wrapper for; the new sensor
            // is then closed, as no GUID would reach it.
            if (!sensorHolder.addSensor(sensorGUID, created)) {
                created.close();
                promise.reject("createSensor", "Unsupported sensor family " + created.getSensFamily());
                return;
            }
            promise.resolve(sensorGUID);
        } catch (Exception e) {
            // Any exception, including SDK failures while creating the sensor, rejects with code
            // createSensor and its message.
            promise.reject("createSensor", e.getLocalizedMessage());
        }
    }

    /**
     * The sensor's name, separate from the no-argument getName that names the module.
     */
    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getName(String sensorGUID) {
        return sensorHolder.getName(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAddress(String sensorGUID) {
        return sensorHolder.getAddress(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSerialNumber(String sensorGUID) {
        return sensorHolder.getSerialNumber(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSensFamily(String sensorGUID) {
        // Family, state and other enum values reach JS as doubles, the only number type JS has.
        return sensorHolder.getSensFamily(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getVersion(String sensorGUID) {
        // Maps and arrays are built on each call and handed back over the synchronous bridge.
        return sensorHolder.getVersion(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getState(String sensorGUID) {
        return sensorHolder.getState(sensorGUID);
    }

    @Override
    @ReactMethod
    public void connectSensor(String sensorGUID, Promise promise) {
        // Connection succeeds or fails on the promise; in the example, connection and battery
        // events follow.
        sensorHolder.connectSensor(sensorGUID, promise);
    }

    @Override
    @ReactMethod
    public void disconnectSensor(String sensorGUID, Promise promise) {
        sensorHolder.disconnectSensor(sensorGUID, promise);
    }

    @Override
    @ReactMethod
    public void closeSensor(String sensorGUID) {
        // closeSensor takes no promise, so JS gets no result or error from it.
        sensorHolder.closeSensor(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getAmplifierParam(String sensorGUID) {
        // Each amplifier getter has its own setter below, one of them for BrainBit2.
        return sensorHolder.getAmplifierParam(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getAmplifierParamBB2(String sensorGUID) {
        return sensorHolder.getAmplifierParamBB2(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSamplingFrequency(String sensorGUID) {
        return sensorHolder.getSamplingFrequency(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getGain(String sensorGUID) {
        return sensorHolder.getGain(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSignalType(String sensorGUID) {
        return sensorHolder.getSignalType(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getDataOffset(String sensorGUID) {
        return sensorHolder.getDataOffset(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getHardwareFilters(String sensorGUID) {
        return sensorHolder.getHardwareFilters(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getChannelsCount(String sensorGUID) {
        // Channel count as a double; getSupportedChannels below returns the channels themselves.
        return sensorHolder.getChannelsCount(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getFirmwareMode(String sensorGUID) {
        return sensorHolder.getFirmwareMode(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getSupportedChannels(String sensorGUID) {
        return sensorHolder.getSupportedChannels(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getADCInput(String sensorGUID) {
        return sensorHolder.getADCInput(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getExtSwInput(String sensorGUID) {
        return sensorHolder.getExtSwInput(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getStimulatorParam(String sensorGUID) {
        return sensorHolder.getStimulatorParam(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getElectrodeState(String sensorGUID) {
        return sensorHolder.getElectrodeState(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getStimulatorMAState(String sensorGUID) {
        return sensorHolder.getStimulatorMAState(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getMotionCounter(String sensorGUID) {
        return sensorHolder.getMotionCounter(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getRedAmplitude(String sensorGUID) {
        // Red and IR amplitudes pair with setRedAmplitude and setIrAmplitude; the example reads IR
        // back right after setting it.
        return sensorHolder.getRedAmplitude(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getIrAmplitude(String sensorGUID) {
        return sensorHolder.getIrAmplitude(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSurveyId(String sensorGUID) {
        // Pairs with setSurveyId below.
        return sensorHolder.getSurveyId(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSamplingFrequencyMEMS(String sensorGUID) {
        return sensorHolder.getSamplingFrequencyMEMS(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSamplingFrequencyFPG(String sensorGUID) {
        return sensorHolder.getSamplingFrequencyFPG(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSamplingFrequencyEnvelope(String sensorGUID) {
        return sensorHolder.getSamplingFrequencyEnvelope(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getAccSens(String sensorGUID) {
        return sensorHolder.getAccSens(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getGyroSens(String sensorGUID) {
        return sensorHolder.getGyroSens(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean getMEMSCalibrateState(String sensorGUID) {
        return sensorHolder.getMEMSCalibrateState(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getAmpMode(String sensorGUID) {
        // The example reads this while each stream runs, between start and stop commands.
        return sensorHolder.getAmpMode(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getBattPower(String sensorGUID) {
        // Battery is read here on demand and also arrives as batteryChanged events.
        return sensorHolder.getBattPower(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSamplingFrequencyResp(String sensorGUID) {
        return sensorHolder.getSamplingFrequencyResp(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getSamplingFrequencyResist(String sensorGUID) {
        return sensorHolder.getSamplingFrequencyResist(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getColor(String sensorGUID) {
        return sensorHolder.getColor(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getMotionCounterParam(String sensorGUID) {
        return sensorHolder.getMotionCounterParam(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray supportedFeatures(String sensorGUID) {
        // supportedFeatures, supportedCommands and supportedParameters return whole lists, while
        // the isSupported methods check one index.
        return sensorHolder.supportedFeatures(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedFeature(String sensorGUID, double feature) {
        // feature arrives as a double from JS and is forwarded as is.
        return sensorHolder.isSupportedFeature(sensorGUID, feature);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedCommand(String sensorGUID, double command) {
        return sensorHolder.isSupportedCommand(sensorGUID, command);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedParameter(String sensorGUID, double param) {
        return sensorHolder.isSupportedParameter(sensorGUID, param);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray supportedParameters(String sensorGUID) {
        return sensorHolder.supportedParameters(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray supportedCommands(String sensorGUID) {
        return sensorHolder.supportedCommands(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getMotionAssistantParam(String sensorGUID) {
        return sensorHolder.getMotionAssistantParam(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getSupportedFilters(String sensorGUID) {
        return sensorHolder.getSupportedFilters(sensorGUID);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedFilter(String sensorGUID, double param) {
        // param here is a filter index, checked against the sensor's supported filters.
        return sensorHolder.isSupportedFilter(sensorGUID, param);
    }

    @Override
    @ReactMethod
    public void execCommand(String sensorGUID, double value, Promise promise) {
        // value is the command's index as a double, such as CommandStartSignal.index() in the
        // example, and the outcome comes back on the promise.
        sensorHolder.execCommand(sensorGUID, value, promise);
    }

    @Override
    @ReactMethod
    public void setName(String sensorGUID, String name) {
        // Setters from here on take no promise and return void, so JS receives neither a result
        // nor a rejection from them.
        sensorHolder.setName(sensorGUID, name);
    }

    @Override
    @ReactMethod
    public void setSamplingFrequency(String sensorGUID, double value) {
        sensorHolder.setSamplingFrequency(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setGain(String sensorGUID, double value) {
        sensorHolder.setGain(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setSignalType(String sensorGUID, double value) {
        sensorHolder.setSignalType(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setDataOffset(String sensorGUID, double value) {
        sensorHolder.setDataOffset(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setHardwareFilters(String sensorGUID, ReadableArray values) {
        sensorHolder.setHardwareFilters(sensorGUID, values);
    }

    @Override
    @ReactMethod
    public void setFirmwareMode(String sensorGUID, double value) {
        sensorHolder.setFirmwareMode(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setADCInput(String sensorGUID, double value) {
        sensorHolder.setADCInput(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setExtSwInput(String sensorGUID, double value) {
        sensorHolder.setExtSwInput(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setStimulatorParam(String sensorGUID, ReadableMap param) {
        // param carries the keys getStimulatorParam returns, so a map read from the getter can be
        // edited and passed back.
        sensorHolder.setStimulatorParam(sensorGUID, param);
    }

    @Override
    @ReactMethod
    public void setSurveyId(String sensorGUID, double value) {
        sensorHolder.setSurveyId(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setIrAmplitude(String sensorGUID, double value) {
        sensorHolder.setIrAmplitude(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setRedAmplitude(String sensorGUID, double value) {
        sensorHolder.setRedAmplitude(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setAccSens(String sensorGUID, double value) {
        sensorHolder.setAccSens(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setGyroSens(String sensorGUID, double value) {
        sensorHolder.setGyroSens(sensorGUID, value);
    }

    @Override
    @ReactMethod
    public void setMotionCounterParam(String sensorGUID, ReadableMap param) {
        // Same round trip as the stimulator params: the map getMotionCounterParam returns can be
        // passed back.
        sensorHolder.setMotionCounterParam(sensorGUID, param);
    }

    @Override
    @ReactMethod
    public void setMotionAssistantParam(String sensorGUID, ReadableMap param) {
        // Limb inside param is an index, like the one getMotionAssistantParam returns.
        sensorHolder.setMotionAssistantParam(sensorGUID, param);
    }

    @Override
    @ReactMethod
    public void setSerialNumber(String sensorGUID, String serial) {
        // setSerialNumber and setName take their strings straight from JS.
        sensorHolder.setSerialNumber(sensorGUID, serial);
    }

    @Override
    @ReactMethod
    public void setAmplifierParam(String sensorGUID, ReadableMap param) {
        // Pairs with getAmplifierParam; the BB2 variant below is separate.
        sensorHolder.setAmplifierParam(sensorGUID, param);
    }

    @Override
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double setAmplifierParamBB2(String sensorGUID, ReadableMap param) {
        // Unlike the other setters it is synchronous and returns a number, so JS sees the outcome
        // at once.
        return sensorHolder.setAmplifierParamBB2(sensorGUID, param);
    }

    @Override
    @ReactMethod
    public void pingNeuroSmart(String sensorGUID, double uTypeRequest, Promise promise) {
        // uTypeRequest arrives as a double, 1.0 in the example, and the outcome comes back on the
        // promise.
        sensorHolder.pingNeuroSmart(sensorGUID, uTypeRequest, promise);
    }
}
