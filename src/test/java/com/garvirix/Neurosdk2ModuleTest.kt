/*
 * Tests the React Native module that Neurosdk2Package builds, running it under Robolectric against
 * a RecordingReactContext through promises, synchronous getters and emitted events. The helpers
 * chain in a fixed order. scan creates a scanner, starts it and waits for a sensor-list event of
 * the right size. sensor then creates a sensor from the first scanned entry and can connect it.
 * call and ok wrap each promise-taking method in a RecordingPromise, and ok also requires a
 * settled, non-rejected result. The context records the events of every scanner and sensor in one
 * list, so events are told apart by their GUID field.
 */
package com.garvirix

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.garvirix.neuro.types.SensorCommand
import com.garvirix.neuro.types.SensorCommand.*
import com.garvirix.neuro.types.SensorFamily
import com.garvirix.neuro.types.SensorFeature
import com.garvirix.neuro.types.SensorParamAccess
import com.garvirix.neuro.types.SensorParameter
import com.garvirix.neuro.types.SensorState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reactnative.host.RecordingPromise
import reactnative.host.RecordingReactContext
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class Neurosdk2ModuleTest {
    /**
     * Each test gets a new context and module, because JUnit builds a fresh instance for each
     * test. single() throws unless the package returns exactly one native module.
     */
    private val context = RecordingReactContext(RuntimeEnvironment.getApplication())
    private val module = Neurosdk2Package().createNativeModules(context).single() as Neurosdk2Module

    /**
     * Returns the promise after the call, so a test can inspect value, rejected, rejectCode and
     * rejectMessage.
     */
    private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block)
    /**
     * The promise's toString becomes the failure message, so a rejection shows its details.
     * Checking settled makes a method that never resolves fail here instead of quietly yielding
     * null.
     */
    private fun ok(block: (RecordingPromise) -> Unit): Any? =
        call(block).also { assertFalse(it.toString(), it.rejected); assertTrue(it.settled) }.value

    private fun data(event: RecordingReactContext.Event) = event.data as ReadableMap
    /**
     * Builds a predicate that keeps only events whose GUID matches, which separates one scanner's
     * or sensor's events from those of the others.
     */
    private fun ofGuid(guid: String) = { e: RecordingReactContext.Event -> data(e).getString("GUID") == guid }

    private fun scan(vararg families: SensorFamily): Pair<String, ReadableArray> {
        // Families are sent as their index numbers in a JS array, and the scanner id comes back as
        // a string.
        val scanner = ok { module.createScanner(JavaOnlyArray.of(*families.map { it.index() }.toTypedArray()), it) } as String
        ok { module.startScan(scanner, it) }
        // Waits until this scanner's list holds one entry per requested family. With two families,
        // for example, an earlier event listing only one sensor is passed over.
        val event = context.awaitEvent(Constants.SENSOR_LIST_CHANGED_EVENT_NAME.raw()) {
            ofGuid(scanner)(it) && data(it).getArray("data")!!.size() == families.size
        }
        return scanner to data(event).getArray("data")!!
    }

    private fun sensor(family: SensorFamily, connect: Boolean = true): String {
        val (scanner, sensors) = scan(family)
        // Always takes the first entry. When scan was given one family it waits for a one-entry
        // list, so that entry is this family's sensor.
        val guid = ok { module.createSensor(scanner, sensors.getMap(0), it) } as String
        if (connect) ok { module.connectSensor(guid, it) }
        return guid
    }

    /**
     * The command index is sent as a double, like the other numbers in these calls. The promise is
     * returned unchecked so that tests can assert rejections.
     */
    private fun exec(guid: String, command: SensorCommand) = call { module.execCommand(guid, command.index().toDouble(), it) }

    @Test
    fun everySpecCallIsAReactMethodAndEachValueReturningOneIsSynchronous() {
        // Only the spec's abstract methods are checked. Each one is looked up on the module with
        // the same parameter types, and the lookup throws if the module lacks it.
        for (spec in Neurosdk2Spec::class.java.declaredMethods.filter { Modifier.isAbstract(it.modifiers) }) {
            for (method in listOf(spec, Neurosdk2Module::class.java.getDeclaredMethod(spec.name, *spec.parameterTypes))) {
                val annotation = method.getAnnotation(ReactMethod::class.java)
                assertNotNull(spec.name, annotation)
                // A method that returns a value must be blocking-synchronous, and a void one must
                // not be. For example, getName returns a string, so it needs the flag set to true.
                assertEquals(spec.name, spec.returnType != Void.TYPE, annotation.isBlockingSynchronousMethod)
            }
        }
    }

    @Test
    fun scannerLifecycleReportsTheSensorListAndRejectsMistakes() {
        val (scanner, events) = scan(SensorFamily.SensorLEBrainBit, SensorFamily.SensorLECallibri)
        val sensors = ok { module.getSensors(scanner, it) } as ReadableArray
        // The list from getSensors must equal the one the event delivered, compared as plain
        // lists.
        assertEquals(events.toArrayList(), sensors.toArrayList())
        assertEquals(listOf(SensorFamily.SensorLEBrainBit.index(), SensorFamily.SensorLECallibri.index()),
            (0 until sensors.size()).map { sensors.getMap(it).getInt("SensFamily") })
        ok { module.stopScan(scanner, it) }
        ok { module.closeScanner(scanner, it) }

        // An empty family list is rejected, with the method name as the reject code.
        assertEquals("createScanner", call { module.createScanner(JavaOnlyArray(), it) }.rejectCode)
        // After closeScanner the id is unknown, so each scanner call that uses it must reject,
        // including a second close.
        for (rejected in listOf(call { module.startScan(scanner, it) }, call { module.getSensors(scanner, it) },
                call { module.closeScanner(scanner, it) }, call { module.createSensor(scanner, sensors.getMap(0), it) })) {
            assertTrue(rejected.rejected)
        }
    }

    @Test
    fun sensorConnectsReportsStateAndBatteryDisconnectsAndCloses() {
        val guid = sensor(SensorFamily.SensorLENeuroEEG, connect = false)
        // Before connecting, the state is out of range. States arrive as index numbers in double
        // form.
        assertEquals(SensorState.StateOutOfRange.index().toDouble(), module.getState(guid), 0.0)
        ok { module.connectSensor(guid, it) }
        // The connect promise can settle before the state event, so the test waits for this
        // sensor's connection event.
        val state = context.awaitEvent(Constants.CONNECTION_CHANGED_EVENT_NAME.raw(), 1000, ofGuid(guid))
        assertEquals(SensorState.StateInRange.index(), data(state).getMap("data")!!.getInt("state"))
        val battery = context.awaitEvent(Constants.BATTERY_CHANGED_EVENT_NAME.raw(), 1000, ofGuid(guid))
        // The power in the battery event must match what the synchronous getter returns
        // afterwards.
        assertEquals(module.getBattPower(guid), data(battery).getMap("data")!!.getDouble("power"), 0.0)

        ok { module.disconnectSensor(guid, it) }
        // Matching on the state as well as the GUID skips the earlier in-range event for this same
        // sensor.
        context.awaitEvent(Constants.CONNECTION_CHANGED_EVENT_NAME.raw(), 1000) {
            ofGuid(guid)(it) && data(it).getMap("data")!!.getInt("state") == SensorState.StateOutOfRange.index()
        }
        module.closeSensor(guid)
        // A closed or unknown id gives the holder's fallbacks and rejections.
        assertEquals("", module.getName(guid))
        assertEquals(255.0, module.getSamplingFrequency(guid), 0.0)
        assertEquals("connectSensor", call { module.connectSensor(guid, it) }.rejectCode)
        // Commands for the closed id reject as well, while the synchronous getters above return
        // fallback values instead of failing.
        assertTrue(exec(guid, CommandStartSignal).rejected)
    }

    @Test
    fun createSensorRejectsAFamilyNoWrapperServes() {
        // SensorUnknown still appears in the scan list, so the rejection comes from createSensor
        // itself.
        val (scanner, sensors) = scan(SensorFamily.SensorUnknown)
        val rejected = call { module.createSensor(scanner, sensors.getMap(0), it) }
        assertEquals("createSensor", rejected.rejectCode)
        assertTrue(rejected.rejectMessage!!.contains("Unsupported sensor family"))
    }

    @Test
    fun infoAndCapabilitiesComeFromTheSensor() {
        val (scanner, sensors) = scan(SensorFamily.SensorLEBrainBit2)
        val info = sensors.getMap(0)
        // The sensor is created but not connected, and its info getters must still match the
        // scanned entry.
        val guid = ok { module.createSensor(scanner, info, it) } as String
        assertEquals(info.getString("Name"), module.getName(guid))
        assertEquals(info.getString("Address"), module.getAddress(guid))
        assertEquals(info.getString("SerialNumber"), module.getSerialNumber(guid))
        assertEquals(info.getDouble("SensFamily"), module.getSensFamily(guid), 0.0)
        assertTrue(module.getVersion(guid).hasKey("FwMajor"))
        assertEquals(4.0, module.getChannelsCount(guid), 0.0)
        assertEquals(4, module.getSupportedChannels(guid).size())

        val features = module.supportedFeatures(guid).toArrayList()
        // Feature indices come back as doubles in enum order, and every SensorFeature is listed
        // for this family.
        assertEquals(SensorFeature.values().map { it.index().toDouble() }, features)
        assertTrue(module.isSupportedFeature(guid, SensorFeature.FeatureFPG.index().toDouble()))
        assertTrue(module.supportedCommands(guid).toArrayList().contains(CommandStartMEMS.index().toDouble()))
        assertTrue(module.isSupportedCommand(guid, CommandStopFPG.index().toDouble()))
        assertFalse(module.isSupportedCommand(guid, CommandFileSystemDisable.index().toDouble()))
        val parameters = module.supportedParameters(guid)
        // single() fails if no entry, or more than one, describes ParameterName.
        val name = (0 until parameters.size()).map { parameters.getMap(it) }
            .single { it.getInt("Param") == SensorParameter.ParameterName.index() }
        assertEquals(SensorParamAccess.ParamAccessReadWrite.index(), name.getInt("ParamAccess"))
        assertTrue(module.isSupportedParameter(guid, SensorParameter.ParameterAmplifierParam.index().toDouble()))
        assertFalse(module.isSupportedParameter(guid, SensorParameter.ParameterSurveyId.index().toDouble()))
    }

    @Test
    fun parametersSetAreReadBackPerFamily() {
        val brainBit = sensor(SensorFamily.SensorLEBrainBit)
        // These setters are synchronous and return nothing, so each value is read straight back.
        module.setName(brainBit, "left")
        module.setSerialNumber(brainBit, "42")
        assertEquals("left" to "42", module.getName(brainBit) to module.getSerialNumber(brainBit))
        // Only the Callibri wrapper writes the gain; on the others the setter changes nothing.
        val gain = module.getGain(brainBit)
        module.setGain(brainBit, gain + 1)
        assertEquals(gain, module.getGain(brainBit), 0.0)

        // Both families must store and return the IR and red amplitudes.
        for (family in listOf(SensorFamily.SensorLEBrainBit2, SensorFamily.SensorLEBrainBitBlack)) {
            val guid = sensor(family)
            module.setIrAmplitude(guid, 3.0)
            module.setRedAmplitude(guid, 2.0)
            assertEquals(3.0 to 2.0, module.getIrAmplitude(guid) to module.getRedAmplitude(guid))
        }
        val eeg = sensor(SensorFamily.SensorLENeuroEEG)
        module.setSurveyId(eeg, 17.0)
        assertEquals(17.0, module.getSurveyId(eeg), 0.0)

        val callibri = sensor(SensorFamily.SensorLEKolibri)
        val numbers = listOf(module::setSamplingFrequency to module::getSamplingFrequency, module::setGain to module::getGain,
            module::setDataOffset to module::getDataOffset, module::setFirmwareMode to module::getFirmwareMode,
            module::setSignalType to module::getSignalType, module::setADCInput to module::getADCInput,
            module::setExtSwInput to module::getExtSwInput, module::setAccSens to module::getAccSens,
            module::setGyroSens to module::getGyroSens)
        for ((set, get) in numbers) {
            // Each value is flipped from what the getter currently reads: 1.0 becomes 0.0, and
            // anything else becomes 1.0. This way a setter that does nothing cannot pass.
            val value = if (get(callibri) == 1.0) 0.0 else 1.0
            set(callibri, value)
            // The name of the bound setter labels whichever pair fails.
            assertEquals(set.name, value, get(callibri), 0.0)
        }
        // Filters go in as ints and must come back as doubles, in the same order.
        module.setHardwareFilters(callibri, JavaOnlyArray.of(0, 4))
        assertEquals(listOf(0.0, 4.0), module.getHardwareFilters(callibri).toArrayList())
        assertTrue(module.isSupportedFilter(callibri, 4.0))
        val maps = listOf(
            Triple(module::setStimulatorParam, module::getStimulatorParam,
                JavaOnlyMap.of("Current", 5.0, "PulseWidth", 200.0, "Frequency", 30.0, "StimulusDuration", 1000.0)),
            Triple(module::setMotionAssistantParam, module::getMotionAssistantParam,
                JavaOnlyMap.of("GyroStart", 45.0, "GyroStop", 10.0, "Limb", 2.0, "MinPauseMs", 500.0)),
            Triple(module::setMotionCounterParam, module::getMotionCounterParam,
                JavaOnlyMap.of("InsenseThresholdMG", 250.0, "InsenseThresholdSample", 3.0)))
        // Each map is written whole and must read back equal, key for key.
        for ((set, get, value) in maps) {
            set(callibri, value)
            assertEquals(set.name, value, get(callibri))
        }
        // The state is false until the calibrate command's promise has settled, and true
        // afterwards.
        assertFalse(module.getMEMSCalibrateState(callibri))
        ok { module.execCommand(callibri, CommandCalibrateMEMS.index().toDouble(), it) }
        assertTrue(module.getMEMSCalibrateState(callibri))
    }

    @Test
    fun execCommandStartsAndStopsEachFamilysStreams() {
        // For each family, this pairs each start command with the event name that carries its
        // stream.
        val streams = mapOf(
            SensorFamily.SensorLEBrainBit to listOf(CommandStartSignal to Constants.BRAINBIT_SIGNAL_RECEIVED_EVENT_NAME,
                CommandStartResist to Constants.BRAINBIT_RESIST_RECEIVED_EVENT_NAME),
            SensorFamily.SensorLEBrainBitBlack to listOf(CommandStartSignal to Constants.BRAINBIT_SIGNAL_RECEIVED_EVENT_NAME,
                CommandStartMEMS to Constants.MEMSDATA_CHANGED_EVENT_NAME, CommandStartFPG to Constants.NEUROSMART_FPGDATA_CHANGED_EVENT_NAME),
            SensorFamily.SensorLEBrainBitPro to listOf(CommandStartSignal to Constants.BRAINBIT2_SIGNAL_RECEIVED_EVENT_NAME,
                CommandStartResist to Constants.BRAINBIT2_RESIST_RECEIVED_EVENT_NAME, CommandStartMEMS to Constants.MEMSDATA_CHANGED_EVENT_NAME,
                CommandStartFPG to Constants.NEUROSMART_FPGDATA_CHANGED_EVENT_NAME),
            SensorFamily.SensorLECallibri to listOf(CommandStartSignal to Constants.CALLIBRI_SIGNAL_RECEIVED_EVENT_NAME,
                CommandStartMEMS to Constants.MEMSDATA_CHANGED_EVENT_NAME),
            SensorFamily.SensorLENeuroEEG to listOf(CommandStartSignal to Constants.NEURRO_EEG_SIGNAL_DATA_EVENT_NAME,
                CommandStartResist to Constants.NEURRO_EEG_RESIST_DATA_EVENT_NAME,
                CommandStartSignalAndResist to Constants.NEURRO_EEG_SIGNAL_RESIST_DATA_EVENT_NAME))
        for ((family, familyStreams) in streams) {
            val guid = sensor(family)
            for ((start, event) in familyStreams) {
                val mine = { e: RecordingReactContext.Event -> e.name == event.raw() && ofGuid(guid)(e) }
                ok { module.execCommand(guid, start.index().toDouble(), it) }
                // Waits until at least two matching events have arrived, so the stream is seen
                // running and not just started.
                context.awaitEvent(event.raw(), 2000) { mine(it) && context.events.count(mine) >= 2 }
                // The stop command is found by name, so CommandStartMEMS becomes CommandStopMEMS.
                // Every start command here therefore needs a Stop counterpart.
                ok { module.execCommand(guid, SensorCommand.valueOf(start.name.replace("Start", "Stop")).index().toDouble(), it) }
                // The list is read under its own lock while streams may still be appending to it.
                val sent = synchronized(context.events) { context.events.filter(mine) }
                // The combined signal-and-resist event nests its packs under signalData, while the
                // others carry the array directly as data.
                val packs = sent.flatMap { e ->
                    val list = if (start == CommandStartSignalAndResist) data(e).getMap("data")!!.getArray("signalData")!!
                        else data(e).getArray("data")!!
                    (0 until list.size()).map { list.getMap(it).getInt("PackNum") }
                }
                // Pack numbers across all events must run 0, 1, 2 and so on, with no gap or
                // repeat.
                assertEquals("$family $start", (0 until packs.size).toList(), packs)
                // After 60 ms the matching count must be unchanged, which shows the stop took
                // effect.
                Thread.sleep(60)
                assertEquals("$family $start stopped", sent.size, synchronized(context.events) { context.events.count(mine) })
            }
        }
        val signalChannels = context.awaitEvent(Constants.NEURRO_EEG_SIGNAL_DATA_EVENT_NAME.raw())
        // The first pack of a NeuroEEG signal event holds eight samples.
        assertEquals(8, data(signalChannels).getArray("data")!!.getMap(0).getArray("Samples")!!.size())
    }

    @Test
    fun ampModeFollowsTheStreamsAndCommandsNeedAConnectedSupportingSensor() {
        val guid = sensor(SensorFamily.SensorLEBrainBit2)
        // Collects the amp modes reported for this sensor, in arrival order.
        val modes = { synchronized(context.events) { context.events.filter { it.name == Constants.AMPMODE_CHANGED_EVENT_NAME.raw() && ofGuid(guid)(it) } }
            .map { data(it).getInt("data") } }
        ok { module.execCommand(guid, CommandStartSignal.index().toDouble(), it) }
        ok { module.execCommand(guid, CommandStartResist.index().toDouble(), it) }
        assertEquals(4.0, module.getAmpMode(guid), 0.0)
        ok { module.disconnectSensor(guid, it) }
        // Starting the signal, then the resist stream, then disconnecting reports the modes 1, 2,
        // 4 and 0.
        assertEquals(listOf(1, 2, 4, 0), modes())

        val start = exec(guid, CommandStartSignal)
        // Once disconnected, the command is rejected with code execCommand and a not-connected
        // message.
        assertEquals("execCommand" to "Sensor is not connected", start.rejectCode to start.rejectMessage)
        val brainBit = sensor(SensorFamily.SensorLEBrainBit)
        // BrainBit is connected but refuses FPG as an unsupported command.
        assertTrue(exec(brainBit, CommandStartFPG).rejectMessage!!.startsWith("Unsupported command"))
    }

    @Test
    fun amplifierParametersAreReadBackWhole() {
        val eeg = sensor(SensorFamily.SensorLENeuroEEG)
        val param = module.getAmplifierParam(eeg).toHashMap()
        // The map carries exactly these five keys.
        assertEquals(setOf("ReferentResistMesureAllow", "Frequency", "ReferentMode", "ChannelMode", "ChannelGain"), param.keys)
        val changed = JavaOnlyMap.of("ReferentResistMesureAllow", true, "Frequency", 5.0, "ReferentMode", 1.0,
            "ChannelMode", JavaOnlyArray.of(1.0, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0),
            "ChannelGain", JavaOnlyArray.of(1.0, 2.0, 3.0, 4.0, 5.0, 4.0, 3.0, 2.0))
        // Writing the whole map and reading it back must give an equal map. Its Frequency of 5.0
        // then also becomes the sampling frequency.
        module.setAmplifierParam(eeg, changed)
        assertEquals(changed, module.getAmplifierParam(eeg))
        assertEquals(5.0, module.getSamplingFrequency(eeg), 0.0)

        // BrainBit2's is a partial update: only the keys in the map change.
        val bb2 = sensor(SensorFamily.SensorLEBrainBitFlex)
        val before = module.getAmplifierParamBB2(bb2)
        // The BB2 setter returns 1.0, and each call here sends a single key.
        assertEquals(1.0, module.setAmplifierParamBB2(bb2, JavaOnlyMap.of("ChResistUse", JavaOnlyArray.of(true, false, true, false))), 0.0)
        module.setAmplifierParamBB2(bb2, JavaOnlyMap.of("Current", 3))
        val after = module.getAmplifierParamBB2(bb2)
        assertEquals(listOf(true, false, true, false), after.getArray("ChResistUse")!!.toArrayList())
        assertEquals(3, after.getInt("Current"))
        // Keys that were not sent keep their earlier values.
        assertEquals(before.getArray("ChGain")!!.toArrayList(), after.getArray("ChGain")!!.toArrayList())
        assertEquals(before.getArray("ChSignalMode")!!.toArrayList(), after.getArray("ChSignalMode")!!.toArrayList())
    }

    @Test
    fun pingNeuroSmartReachesAConnectedBrainBit2Only() {
        val bb2 = sensor(SensorFamily.SensorLEBrainBit2)
        assertEquals("success", ok { module.pingNeuroSmart(bb2, 1.0, it) })
        ok { module.disconnectSensor(bb2, it) }
        assertTrue(call { module.pingNeuroSmart(bb2, 1.0, it) }.rejected)
        val brainBit = sensor(SensorFamily.SensorLEBrainBit)
        // The ping is refused for BrainBit even while it is connected, with this exact message.
        assertEquals("Unsupported BrainBit parameter", call { module.pingNeuroSmart(brainBit, 1.0, it) }.rejectMessage)
    }
}
