/*
 * Declares every call the JavaScript side can make into the native sensor module, as abstract
 * methods that a concrete subclass must implement. Scanner methods take a scanner GUID string, and
 * sensor methods take a sensor GUID string. Methods marked blocking synchronous return their value
 * directly to the JS caller, which waits for it. The others run asynchronously and report through
 * a Promise, or not at all. Numeric arguments and results are typed double because JavaScript
 * numbers cross the React Native bridge as doubles.
 */
package com.garvirix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * Both the class and its constructor are package-private, so only a subclass in this package can
 * become the module; the constructor hands the React context to the base class.
 */
abstract class Neurosdk2Spec extends ReactContextBaseJavaModule {
  Neurosdk2Spec(ReactApplicationContext context) {
    super(context);
  }

  /**
   * Each filter entry is a sensor family number. ScannerHolder.createScanner has this same
   * signature: it rejects a null or empty array and otherwise resolves with the new scanner's
   * GUID.
   */
  @ReactMethod
  public abstract void createScanner(ReadableArray filters, Promise promise);

  @ReactMethod
  public abstract void closeScanner(String scannerGUID, Promise promise);

  /**
   * The GUID must come from a successful createScanner. Once a scan starts, discovered-sensor
   * lists arrive later as events, while this Promise only confirms that the scan started.
   */
  @ReactMethod
  public abstract void startScan(String ScannerGUID, Promise promise);

  @ReactMethod
  public abstract void stopScan(String ScannerGUID, Promise promise);

  /**
   * Resolves with a one-off snapshot of what the scanner has found so far, in the same map shape
   * that the list-changed events carry.
   */
  @ReactMethod
  public abstract void getSensors(String ScannerGUID, Promise promise);

  /**
   * The only method here that takes a sensor description together with a scanner GUID, rather than
   * a sensor GUID.
   */
  @ReactMethod
  public abstract void createSensor(String scannerGUID, ReadableMap sensor, Promise promise);

  /**
   * Blocking synchronous: the JS thread waits for the returned string, so a slow read here stalls
   * JavaScript until it finishes. Every getter below with this flag behaves the same way.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getName(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAddress(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getSerialNumber(String sensorGUID);

  /**
   * Family, state and the other enumerated values come back as double, so the JS side receives
   * plain numbers and maps them to its own meanings.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSensFamily(String sensorGUID);

  /**
   * Compound values such as the version come back as a WritableMap, which JS receives as a plain
   * object.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getVersion(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getState(String sensorGUID);

  /**
   * Connecting and disconnecting complete through a Promise instead of blocking, so JS is not held
   * while the link changes state.
   */
  @ReactMethod
  public abstract void connectSensor(String sensorGUID, Promise promise);

  @ReactMethod
  public abstract void disconnectSensor(String sensorGUID, Promise promise);

  /**
   * Void and with no Promise, so JS gets neither a completion signal nor an error from closing a
   * sensor.
   */
  @ReactMethod
  public abstract void closeSensor(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getAmplifierParam(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getAmplifierParamBB2(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSamplingFrequency(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getGain(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSignalType(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getDataOffset(String sensorGUID);

  /**
   * List-valued settings and capability sets are returned as a WritableArray, which JS receives as
   * an array.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getHardwareFilters(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getChannelsCount(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getFirmwareMode(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getSupportedChannels(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getADCInput(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getExtSwInput(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getStimulatorParam(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getElectrodeState(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getStimulatorMAState(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getMotionCounter(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getRedAmplitude(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getIrAmplitude(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSurveyId(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSamplingFrequencyMEMS(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSamplingFrequencyFPG(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSamplingFrequencyEnvelope(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getAccSens(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getGyroSens(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean getMEMSCalibrateState(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getAmpMode(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getBattPower(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSamplingFrequencyResp(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSamplingFrequencyResist(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getColor(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getMotionCounterParam(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray supportedFeatures(String sensorGUID);

  /**
   * Feature, command and parameter identifiers arrive as double because that is how JS numbers
   * cross the bridge.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isSupportedFeature(String sensorGUID, double feature);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isSupportedCommand(String sensorGUID, double command);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isSupportedParameter(String sensorGUID, double param);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray supportedParameters(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray supportedCommands(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getMotionAssistantParam(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getSupportedFilters(String sensorGUID);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isSupportedFilter(String sensorGUID, double param);

  /**
   * Unlike the setters, executing a command resolves or rejects a Promise, so JS can learn whether
   * it succeeded.
   */
  @ReactMethod
  public abstract void execCommand(String sensorGUID, double value, Promise promise);

  /**
   * The setters from here on are void with no Promise, so a failed write is not reported back to
   * JS through the call itself.
   */
  @ReactMethod
  public abstract void setName(String sensorGUID, String name);

  @ReactMethod
  public abstract void setSamplingFrequency(String sensorGUID, double value);

  @ReactMethod
  public abstract void setGain(String sensorGUID, double value);

  @ReactMethod
  public abstract void setSignalType(String sensorGUID, double value);

  @ReactMethod
  public abstract void setDataOffset(String sensorGUID, double value);

  @ReactMethod
  public abstract void setHardwareFilters(String sensorGUID, ReadableArray values);

  @ReactMethod
  public abstract void setFirmwareMode(String sensorGUID, double value);

  @ReactMethod
  public abstract void setADCInput(String sensorGUID, double value);

  @ReactMethod
  public abstract void setExtSwInput(String sensorGUID, double value);

  @ReactMethod
  public abstract void setStimulatorParam(String sensorGUID, ReadableMap param);

  @ReactMethod
  public abstract void setSurveyId(String sensorGUID, double value);

  @ReactMethod
  public abstract void setIrAmplitude(String sensorGUID, double value);

  @ReactMethod
  public abstract void setRedAmplitude(String sensorGUID, double value);

  @ReactMethod
  public abstract void setAccSens(String sensorGUID, double value);

  @ReactMethod
  public abstract void setGyroSens(String sensorGUID, double value);

  @ReactMethod
  public abstract void setMotionCounterParam(String sensorGUID, ReadableMap param);

  @ReactMethod
  public abstract void setMotionAssistantParam(String sensorGUID, ReadableMap param);

  @ReactMethod
  public abstract void setSerialNumber(String sensorGUID, String serial);

  @ReactMethod
  public abstract void setAmplifierParam(String sensorGUID, ReadableMap param);

  /**
   * The one setter that is blocking synchronous and returns a number, so JS gets a result from
   * this write immediately.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double setAmplifierParamBB2(String sensorGUID, ReadableMap param);

  /**
   * The request type arrives as a double, and the outcome comes back through the Promise.
   */
  @ReactMethod
  public abstract void pingNeuroSmart(String sensorGUID, double uTypeRequest, Promise promise);
}
