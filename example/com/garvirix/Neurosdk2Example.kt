/*
 * Drives Neurosdk2Module through one sensor's whole life in the order JS would: create a scanner,
 * scan until the sensor list changes, create and connect a sensor, read and write its settings,
 * run each data stream briefly, then disconnect and close. Promise-based calls go through call,
 * which prints the settled promise and returns its value for the next step. event takes a named
 * event from the shared context through awaitEvent and prints it. The scanner id from
 * createScanner feeds every scanner call, and the sensor id from createSensor feeds every later
 * sensor call.
 */
package com.garvirix

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.garvirix.neuro.types.SensorCommand
import com.garvirix.neuro.types.SensorFamily
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reactnative.host.RecordingPromise
import reactnative.host.RecordingReactContext

/**
 * Does the React Native host's part for the EEG module: gets the module from Neurosdk2Package and
 * takes one BrainBit2 from scanning to closing as JS would, on the stand-in sensor SDK, printing
 * each call's result and the events JS receives.
 * Run: mvn -q test -Dtest=Neurosdk2Example
 */
@RunWith(RobolectricTestRunner::class)
class Neurosdk2Example {
    /**
     * The same context is given to the package and read by event, so events the module emits
     * through it are the ones this run sees.
     */
    private val context = RecordingReactContext(RuntimeEnvironment.getApplication())
    /**
     * single() throws unless the package returns exactly one module, and the cast lets the run
     * call Neurosdk2Module methods directly.
     */
    private val module = Neurosdk2Package().createNativeModules(context).single() as Neurosdk2Module

    /**
     * Makes a fresh promise for each call, lets block hand it to the module, prints it under the
     * label and returns its value; the as casts at the call sites throw if that value is null or
     * of another type.
     */
    private fun call(what: String, block: (RecordingPromise) -> Unit): Any? =
        RecordingPromise().also(block).also { println("$what -> $it") }.value

    private fun event(name: Constants) = context.awaitEvent(name.raw()).also { println("event $it") }

    @Test
    fun brainBit2() {
        val scanner = call("createScanner([BrainBit2])") {
            // Filters travel as family indexes in a JS-style array, here the single BrainBit2
            // family.
            module.createScanner(JavaOnlyArray.of(SensorFamily.SensorLEBrainBit2.index()), it)
        } as String
        call("startScan") { module.startScan(scanner, it) }
        // Waiting for the list change means the scan has found something before it is stopped and
        // read.
        event(Constants.SENSOR_LIST_CHANGED_EVENT_NAME)
        call("stopScan") { module.stopScan(scanner, it) }
        val sensors = call("getSensors") { module.getSensors(scanner, it) } as ReadableArray

        // getMap(0) takes the first found sensor, and createSensor finds it again by the map's
        // Address key.
        val sensor = call("createSensor") { module.createSensor(scanner, sensors.getMap(0), it) } as String
        call("connectSensor") { module.connectSensor(sensor, it) }
        // Connecting raises a connection event and then a battery event, and both are taken in
        // that order.
        event(Constants.CONNECTION_CHANGED_EVENT_NAME)
        event(Constants.BATTERY_CHANGED_EVENT_NAME)
        println("getName ${module.getName(sensor)}, getAddress ${module.getAddress(sensor)}, " +
                "getSerialNumber ${module.getSerialNumber(sensor)}, getSensFamily ${module.getSensFamily(sensor)}, " +
                "getState ${module.getState(sensor)}, getBattPower ${module.getBattPower(sensor)}")
        println("getVersion ${module.getVersion(sensor)}")
        println("supportedFeatures ${module.supportedFeatures(sensor)}, supportedCommands ${module.supportedCommands(sensor)}")
        println("supportedParameters ${module.supportedParameters(sensor)}")
        println("getSupportedChannels ${module.getSupportedChannels(sensor)}")

        // The setter returns nothing, so the getter right after it is the only way to see whether
        // 3 took.
        module.setIrAmplitude(sensor, 3.0)
        println("setIrAmplitude(3) -> getIrAmplitude ${module.getIrAmplitude(sensor)}")
        println("getAmplifierParamBB2 ${module.getAmplifierParamBB2(sensor)}")
        // The map is built as JS would send it, four ChGain entries and a Current value, and then
        // read back with the getter.
        module.setAmplifierParamBB2(sensor, JavaOnlyMap.of("ChGain", JavaOnlyArray.of(1, 2, 3, 4), "Current", 2))
        println("setAmplifierParamBB2(ChGain [1, 2, 3, 4], Current 2) -> ${module.getAmplifierParamBB2(sensor)}")

        // Each triple pairs a start and stop command with the event its stream raises; each pass
        // starts the stream, takes one event, reads the amp mode while it runs and stops it before
        // the next stream.
        for ((start, stop, name) in listOf(
            Triple(SensorCommand.CommandStartSignal, SensorCommand.CommandStopSignal, Constants.BRAINBIT2_SIGNAL_RECEIVED_EVENT_NAME),
            Triple(SensorCommand.CommandStartResist, SensorCommand.CommandStopResist, Constants.BRAINBIT2_RESIST_RECEIVED_EVENT_NAME),
            Triple(SensorCommand.CommandStartMEMS, SensorCommand.CommandStopMEMS, Constants.MEMSDATA_CHANGED_EVENT_NAME),
            Triple(SensorCommand.CommandStartFPG, SensorCommand.CommandStopFPG, Constants.NEUROSMART_FPGDATA_CHANGED_EVENT_NAME),
        )) {
            // execCommand takes the command's index as a double, the number type JS sends.
            call("execCommand($start)") { module.execCommand(sensor, start.index().toDouble(), it) }
            event(name)
            println("getAmpMode ${module.getAmpMode(sensor)}")
            call("execCommand($stop)") { module.execCommand(sensor, stop.index().toDouble(), it) }
        }
        // pingNeuroSmart takes its request type as a double and settles its outcome on the
        // promise.
        call("pingNeuroSmart(1)") { module.pingNeuroSmart(sensor, 1.0, it) }

        // Teardown runs in reverse of setup: disconnect, close the sensor, then close the scanner
        // that created it.
        call("disconnectSensor") { module.disconnectSensor(sensor, it) }
        // closeSensor takes no promise, so its step is logged by hand.
        module.closeSensor(sensor)
        println("closeSensor")
        call("closeScanner") { module.closeScanner(scanner, it) }
    }
}
