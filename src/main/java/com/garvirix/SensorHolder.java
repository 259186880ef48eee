/*
 * Keeps one family-specific wrapper per sensor id and forwards each bridge call to the wrapper
 * stored under that id. addSensor has to run for an id before any other call can reach a device,
 * and closeSensor ends that by dropping the entry. Each forwarder looks the id up through
 * Objects.requireNonNull, so an unknown id throws inside that method's own try block. After that,
 * getters return their preset default, array and map getters return what was filled so far,
 * setters do nothing, and promise methods reject. Numbers arrive from the bridge as doubles and
 * most are cast to int, which truncates toward zero, so 2.9 becomes 2.
 */
package com.garvirix;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.SensorFamily;

import java.util.HashMap;
import java.util.Objects;

/**
 * Only addSensor, closeSensor, connectSensor and execCommand are synchronized on this instance;
 * the other forwarders read the map without taking that lock.
 */
public class SensorHolder {
    /**
     * Maps sensor id to its wrapper. addSensor puts entries and closeSensor removes them, and
     * every other method only reads it.
     */
    private final HashMap<String, AFullSensor> _sensors = new HashMap<String, AFullSensor>();

    /**
     * Handed to each wrapper when addSensor builds it; the holder itself uses it for nothing else.
     */
    protected ReactApplicationContext _reactContext;
    public SensorHolder(ReactApplicationContext context) { _reactContext = context;}

    /**
     * The family decides the wrapper class, and some families share one. BrainBit2, Flex and Pro
     * all use BrainBit2Impl, and Callibri and Kolibri both use CallibriImpl. A family not listed
     * in the switch adds nothing, so every later call for that id falls back to defaults. Reusing
     * an id replaces the earlier wrapper in the map, and closeSensor is not called on it here.
     * Returns whether a wrapper was added.
     */
    public synchronized boolean addSensor(String sensor_id, Sensor sensor)
    {
        // A null family makes the switch throw NullPointerException, which is not caught here, so
        // it reaches the caller with nothing added.
        SensorFamily family = sensor.getSensFamily();
        switch (family)
        {
            case SensorLEBrainBit:
                _sensors.put(sensor_id, new BrainBitImpl(sensor, sensor_id, _reactContext));
                break;
            case SensorLEBrainBit2:
            case SensorLEBrainBitFlex:
            case SensorLEBrainBitPro:
                _sensors.put(sensor_id, new BrainBit2Impl(sensor, sensor_id, _reactContext));
                break;
            case SensorLEBrainBitBlack:
                _sensors.put(sensor_id, new BrainBitBlackImpl(sensor, sensor_id, _reactContext));
                break;
            case SensorLECallibri:
            case SensorLEKolibri:
                _sensors.put(sensor_id, new CallibriImpl(sensor, sensor_id, _reactContext));
                break;
            case SensorLENeuroEEG:
                _sensors.put(sensor_id, new NeuroEEGImpl(sensor, sensor_id, _reactContext));
                break;
            default:
                // Leaves the map as it was, so a wrapper already stored under this id stays in
                // place when the new sensor's family is not listed.
                return false;
        }
        return true;
    }

    /**
     * The wrapper is closed first and removed only if that call returns normally. If closeSensor
     * throws, the entry stays and later calls still reach that wrapper. An unknown id only prints
     * a stack trace.
     */
    public synchronized void closeSensor(String guid) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).closeSensor();
            _sensors.remove(guid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves with "success" only after the wrapper's connectSensor returns. Any exception,
     * including the one for an unknown id, rejects with code "connectSensor" and the exception's
     * localized message. The holder's lock is held for the whole wrapper call.
     */
    public synchronized void connectSensor(String guid, Promise p) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).connectSensor();
            p.resolve("success");
        } catch (Exception e) {
            p.reject("connectSensor", e.getLocalizedMessage());
        }
    }

    /**
     * Same resolve and reject pattern as connectSensor, with code "disconnectSensor", but without
     * taking the holder's lock.
     */
    public void disconnectSensor(String guid, Promise p) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).disconnectSensor();
            p.resolve("success");
        } catch (Exception e) {
            p.reject("disconnectSensor", e.getLocalizedMessage());
        }
    }

    /**
     * The array is created here and the wrapper appends to it. If the wrapper throws partway, the
     * entries added before the throw are still returned, and an unknown id gives an empty array.
     */
    public WritableArray supportedFeatures(String guid) {
        WritableArray featArray = Arguments.createArray();
        try {
            Objects.requireNonNull(_sensors.get(guid)).supportedFeatures(featArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return featArray;
    }

    public boolean isSupportedFeature(String guid, double feature) {
        boolean result = false;
        try {
            // The double from the bridge is truncated to int before the check, so 3.7 is tested as
            // 3.
            result = Objects.requireNonNull(_sensors.get(guid)).isSupportedFeature((int) feature);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filled the same way as supportedFeatures, so the caller gets an array and never null, even
     * when the lookup fails.
     */
    public WritableArray supportedCommands(String guid) {
        WritableArray cmdArray = Arguments.createArray();
        try {
            Objects.requireNonNull(_sensors.get(guid)).supportedCommands(cmdArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmdArray;
    }

    public boolean isSupportedCommand(String guid, double command) {
        // The result stays false unless the wrapper call returns, so false covers both an
        // unsupported command and an unknown id.
        boolean result = false;
        try {
            result = Objects.requireNonNull(_sensors.get(guid)).isSupportedCommand((int)command);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An unknown id gives an empty array, which the caller cannot tell apart from a sensor
     * reporting no parameters.
     */
    public WritableArray supportedParameters(String guid) {
        WritableArray paramArray = Arguments.createArray();
        try {
            Objects.requireNonNull(_sensors.get(guid)).supportedParameters(paramArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramArray;
    }

    public boolean isSupportedParameter(String guid, double param) {
        boolean result = false;
        try {
            result = Objects.requireNonNull(_sensors.get(guid)).isSupportedParameter((int)param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Holds the holder's lock while the command runs. Unlike connectSensor, it prints the stack
     * trace before rejecting with code "execCommand".
     */
    public synchronized void execCommand(String guid, double cmd, Promise p) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).execCommand((int)cmd);
            p.resolve("success");
        } catch (Exception e) {
            e.printStackTrace();
            p.reject("execCommand", e.getLocalizedMessage());
        }
    }

    public String getName(String guid) {
        String name = "";
        try {
            name = Objects.requireNonNull(_sensors.get(guid)).getName();
            // Logged at debug level under tag "getName" only when the wrapper returned. An unknown
            // id returns the empty string without logging.
            Log.d("getName", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * A failed lookup or wrapper call gives the caller no signal beyond a printed stack trace.
     */
    public void setName(String guid, String name) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setName(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getState(String guid) {
        // Defaults to 1 rather than 0, so a failed lookup reads as state 1 to the caller.
        double state = 1;
        try {
            state = Objects.requireNonNull(_sensors.get(guid)).getState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    public String getAddress(String guid) {
        // Empty string when the id is unknown or the wrapper throws.
        String addr = "";
        try {
            addr = Objects.requireNonNull(_sensors.get(guid)).getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addr;
    }

    public String getSerialNumber(String guid) {
        String number = "";
        try {
            number = Objects.requireNonNull(_sensors.get(guid)).getSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    /**
     * As with setName, a failure is only printed.
     */
    public void setSerialNumber(String guid, String number) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setSerialNumber(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getBattPower(String guid) {
        // Returns 0 when the lookup or the wrapper call fails.
        double power = 0;
        try {
            power = Objects.requireNonNull(_sensors.get(guid)).getBattPower();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return power;
    }

    public double getSamplingFrequency(String guid) {
        // Falls back to 0xFF, which is 255 as a double. A value from a successful call is also
        // logged at debug level.
        double freq = 0xFF;
        try {
            freq = Objects.requireNonNull(_sensors.get(guid)).getSamplingFrequency();
            Log.d("getSamplingFrequency", String.valueOf(freq));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    public double getGain(String guid) {
        // The fallback here is 0xB, which is 11, not the 0xFF used by the sampling-frequency
        // getters.
        double gain = 0xB;
        try {
            gain = Objects.requireNonNull(_sensors.get(guid)).getGain();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gain;
    }

    public double getDataOffset(String guid) {
        // Returns 0xFF on failure, the same fallback as getSamplingFrequency.
        double offset = 0xFF;
        try {
            offset = Objects.requireNonNull(_sensors.get(guid)).getDataOffset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offset;
    }

    public double getFirmwareMode(String guid) {
        double mode = 0;
        try {
            mode = Objects.requireNonNull(_sensors.get(guid)).getFirmwareMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mode;
    }

    /**
     * The wrapper writes the version fields into the map created here. On failure the map holds
     * whatever was put before the exception, and it is empty for an unknown id.
     */
    public WritableMap getVersion(String guid) {
        WritableMap versionMap = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getVersion(versionMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionMap;
    }

    public double getChannelsCount(String guid) {
        // A failed lookup reports 0 channels.
        double cnt = 0;
        try {
            cnt = Objects.requireNonNull(_sensors.get(guid)).getChannelsCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cnt;
    }

    /**
     * Asks the wrapper rather than reading the SensorFamily used in addSensor, and returns its
     * answer as a double; 0 on failure.
     */
    public double getSensFamily(String guid) {
        double family = 0;
        try {
            family = Objects.requireNonNull(_sensors.get(guid)).getSensFamily();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return family;
    }

    /**
     * Returns 0 on failure.
     */
    public double getAmpMode(String guid) {
        double mode = 0;
        try {
            mode = Objects.requireNonNull(_sensors.get(guid)).getAmpMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mode;
    }

    /**
     * Same 0xFF fallback as getSamplingFrequency, but without the debug log.
     */
    public double getSamplingFrequencyResist(String guid) {
        double freq = 0xFF;
        try {
            freq = Objects.requireNonNull(_sensors.get(guid)).getSamplingFrequencyResist();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    /**
     * Returns 0xFF on failure, like the other sampling-frequency getters.
     */
    public double getSamplingFrequencyFPG(String guid) {
        double freq = 0xFF;
        try {
            freq = Objects.requireNonNull(_sensors.get(guid)).getSamplingFrequencyFPG();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    /**
     * Returns 0xFF on failure.
     */
    public double getIrAmplitude(String guid) {
        double ampl = 0xFF;
        try {
            ampl = Objects.requireNonNull(_sensors.get(guid)).getIrAmplitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ampl;
    }

    /**
     * The amplitude is truncated to int, so 7.5 becomes 7, and a failure is only printed.
     */
    public void setIrAmplitude(String guid, double ampl) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setIrAmplitude((int)ampl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0xFF on failure, like getIrAmplitude.
     */
    public double getRedAmplitude(String guid) {
        double ampl = 0xFF;
        try {
            ampl = Objects.requireNonNull(_sensors.get(guid)).getRedAmplitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ampl;
    }

    /**
     * Truncated to int like setIrAmplitude.
     */
    public void setRedAmplitude(String guid, double ampl) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setRedAmplitude((int)ampl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request type is passed on as a double with no int cast, unlike the other numeric arguments.
     */
    public void pingNeuroSmart(String guid, double requestType, Promise p) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).pingNeuroSmart(requestType);
            p.resolve("success");
        } catch (Exception e) {
            e.printStackTrace();
            p.reject("pingNeuroSmart", e.getLocalizedMessage());
        }
    }

    /**
     * The filter id is truncated to int; false on an unknown id or a failing wrapper.
     */
    public boolean isSupportedFilter(String guid, double filter) {
        boolean result = false;
        try {
            result = Objects.requireNonNull(_sensors.get(guid)).isSupportedFilter((int)filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filled by its own wrapper call, separate from getHardwareFilters, and empty for an unknown
     * id.
     */
    public WritableArray getSupportedFilters(String guid) {
        WritableArray supArray = Arguments.createArray();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getSupportedFilters(supArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supArray;
    }

    /**
     * Empty array when the lookup fails, or a partly filled one if the wrapper throws midway.
     */
    public WritableArray getHardwareFilters(String guid) {
        WritableArray filtArray = Arguments.createArray();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getHardwareFilters(filtArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filtArray;
    }

    /**
     * The bridge array goes to the wrapper unconverted, so any conversion error raised there ends
     * as a printed stack trace.
     */
    public void setHardwareFilters(String guid, ReadableArray filtArray) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setHardwareFilters(filtArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode truncated to int before it reaches the wrapper.
     */
    public void setFirmwareMode(String guid, double mode) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setFirmwareMode((int)mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frequency truncated to int, so 250.9 is passed as 250.
     */
    public void setSamplingFrequency(String guid, double freq) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setSamplingFrequency((int)freq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gain truncated to int; nothing tells the caller if the wrapper rejects it.
     */
    public void setGain(String guid, double gain) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setGain((int)gain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offset truncated to int; failures are only printed.
     */
    public void setDataOffset(String guid, double offset) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setDataOffset((int)offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getExtSwInput(String guid) {
        // Returns 0xFF on failure.
        double sw = 0xFF;
        try {
            sw = Objects.requireNonNull(_sensors.get(guid)).getExtSwInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sw;
    }

    public void setExtSwInput(String guid, double sw) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setExtSwInput((int)sw);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getADCInput(String guid) {
        // Returns 0 on failure, not the 0xFF used for the external switch input.
        double adc = 0;
        try {
            adc = Objects.requireNonNull(_sensors.get(guid)).getADCInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adc;
    }

    /**
     * Truncated to int; failures are only printed.
     */
    public void setADCInput(String guid, double adc) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setADCInput((int)adc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WritableMap getStimulatorMAState(String guid) {
        // The wrapper fills the map; it is empty for an unknown id.
        WritableMap stateMap = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getStimulatorMAState(stateMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stateMap;
    }

    public WritableMap getStimulatorParam(String guid) {
        // Returns the map partly or wholly empty if the wrapper throws.
        WritableMap stimMap = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getStimulatorParam(stimMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stimMap;
    }

    /**
     * The ReadableMap is passed on as received; a failure is only printed.
     */
    public void setStimulatorParam(String guid, ReadableMap stimParam) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setStimulatorParam(stimParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WritableMap getMotionAssistantParam(String guid) {
        // Returns an empty map when the lookup fails.
        WritableMap motionAssistantMap = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getMotionAssistantParam(motionAssistantMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return motionAssistantMap;
    }

    /**
     * Passed on unchanged; failures are only printed.
     */
    public void setMotionAssistantParam(String guid, ReadableMap motionAssistantParam) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setMotionAssistantParam(motionAssistantParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WritableMap getMotionCounterParam(String guid) {
        // Returns an empty map when the lookup fails.
        WritableMap map = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getMotionCounterParam(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Passed on unchanged, like setMotionAssistantParam.
     */
    public void setMotionCounterParam(String guid, ReadableMap param) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setMotionCounterParam(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getMotionCounter(String guid) {
        // Returns 0 on failure, which the caller cannot tell from a count of 0.
        double result = 0;
        try {
            result = Objects.requireNonNull(_sensors.get(guid)).getMotionCounter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public double getColor(String guid) {
        // Returns 0 on failure.
        double color = 0;
        try {
            color = Objects.requireNonNull(_sensors.get(guid)).getColor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    public boolean getMEMSCalibrateState(String guid) {
        // Returns false on failure.
        boolean state = false;
        try {
            state = Objects.requireNonNull(_sensors.get(guid)).getMEMSCalibrateState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    public double getSamplingFrequencyResp(String guid) {
        // Returns 0xFF on failure.
        double freq = 0xFF;
        try {
            freq = Objects.requireNonNull(_sensors.get(guid)).getSamplingFrequencyResp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    public double getSamplingFrequencyEnvelope(String guid) {
        // Returns 0xFF on failure.
        double env = 0xFF;
        try {
            env = Objects.requireNonNull(_sensors.get(guid)).getSamplingFrequencyEnvelope();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return env;
    }

    public double getSignalType(String guid) {
        // Returns 0 on failure.
        double sig_type = 0;
        try {
            sig_type = Objects.requireNonNull(_sensors.get(guid)).getSignalType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sig_type;
    }

    /**
     * Truncated to int before it reaches the wrapper.
     */
    public void setSignalType(String guid, double value) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setSignalType((int)value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getElectrodeState(String guid) {
        // Returns 0 on failure.
        double el_state = 0;
        try {
            el_state = Objects.requireNonNull(_sensors.get(guid)).getElectrodeState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return el_state;
    }

    public double getAccSens(String guid) {
        // Returns 0 on failure.
        double acc = 0;
        try {
            acc = Objects.requireNonNull(_sensors.get(guid)).getAccSens();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return acc;
    }

    /**
     * Truncated to int; failures are only printed.
     */
    public void setAccSens(String guid, double acc) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setAccSens((int)acc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getGyroSens(String guid) {
        // Returns 0 on failure.
        double gyro = 0;
        try {
            gyro = Objects.requireNonNull(_sensors.get(guid)).getGyroSens();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gyro;
    }

    /**
     * Truncated to int, like setAccSens.
     */
    public void setGyroSens(String guid, double gyro) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setGyroSens((int)gyro);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getSamplingFrequencyMEMS(String guid) {
        // Returns 0xFF on failure, like the other sampling-frequency getters.
        double freq = 0xFF;
        try {
            freq = Objects.requireNonNull(_sensors.get(guid)).getSamplingFrequencyMEMS();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freq;
    }

    public double getSurveyId(String guid) {
        // Returns 0 on failure.
        double id = 0;
        try {
            id = Objects.requireNonNull(_sensors.get(guid)).getSurveyId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Truncated to int, so ids beyond the int range do not reach the wrapper intact.
     */
    public void setSurveyId(String guid, double id) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setSurveyId((int)id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WritableArray getSupportedChannels(String guid) {
        // Returns an empty array when the lookup fails.
        WritableArray channelsArray = Arguments.createArray();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getSupportedChannels(channelsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelsArray;
    }

    public WritableMap getAmplifierParam(String guid) {
        // Returns an empty map when the lookup fails.
        WritableMap map = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getAmplifierParam(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Passed on unchanged; unlike setAmplifierParamBB2, it returns no success flag.
     */
    public void setAmplifierParam(String guid, ReadableMap param) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setAmplifierParam(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WritableMap getAmplifierParamBB2(String guid) {
        // Filled by a separate wrapper call from getAmplifierParam; empty for an unknown id.
        WritableMap map = Arguments.createMap();
        try {
            Objects.requireNonNull(_sensors.get(guid)).getAmplifierParamBB2(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns 1 once the parameters are written, 0 when the lookup or the wrapper call failed.
     */
    public double setAmplifierParamBB2(String guid, ReadableMap param) {
        try {
            Objects.requireNonNull(_sensors.get(guid)).setAmplifierParamBB2(param);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


}
