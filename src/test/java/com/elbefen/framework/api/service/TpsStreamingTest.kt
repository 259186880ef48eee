package com.elbefen.framework.api.service

import com.elbefen.framework.android.framework.Globals
import com.elbefen.framework.android.framework.SessionConfigurationParameters
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperConstant.State
import com.elbefen.framework.api.listener.HrvListener
import com.elbefen.framework.api.service.TpsRecorder.Companion.await
import com.elbefen.framework.api.utils.Constants.DeviceStatus
import com.elbefen.framework.api.utils.Constants.DeviceType
import com.elbefen.signalprocessing.tools.epochStats.EpochStats.TpsStatsIndex.TPS_EPOCH_STATS_LFPOWER
import com.elbefen.tpsjpl3.parser.TpsScTempCalc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tpsdevice.TpsFrameSource
import tpsdevice.TpsTcpDevice
import tpsdevice.mountExternalStorage
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

/** File playback and TCP streaming through TpsDataWrapper.connectAndStartRecording. */
@RunWith(RobolectricTestRunner::class)
class TpsStreamingTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val recorder = TpsRecorder()
    private lateinit var service: DeviceService
    private var wrapper: TpsDataWrapper? = null
    private var device: TpsTcpDevice? = null

    private val expectedSc = TpsScTempCalc.calc_sc(1000) * 1000000
    private val expectedTemperature = TpsScTempCalc.calc_temp(2600)

    @Before
    fun setUp() {
        mountExternalStorage(context)
        service = DeviceService(context, DeviceType.TTL_TPS)
        service.registerListener(recorder)
        service.addListener(recorder)
    }

    @After
    fun tearDown() {
        wrapper?.requestDeviceDisconnect()
        device?.close()
    }

    /** Joins a new wrapper to the service as Device's connect task does, then connects it. */
    private fun connect(connectionString: String, recordRaw: Boolean = false): TpsDataWrapper {
        val callback = DataWrapperCallback()
        val wrapper = TpsDataWrapper(context, callback, callback)
        this.wrapper = wrapper
        service.setDataWrapperCB(wrapper)
        wrapper.registerBatteryLevelMonitorCallback(callback)
        callback.setDeviceStateChangeListener(service)
        val params = SessionConfigurationParameters()
        params.sessionDuration = Globals.INFINITE_SESSION_DURATION
        wrapper.copySessionConfigParameters(params)
        wrapper.connectAndStartRecording(connectionString, tmp.root, recordRaw)
        return wrapper
    }

    /** A port for the stand-in server, among those the TCP connection string accepts (up to 4 digits). */
    private fun startDevice(speed: Double = 1.0): TpsTcpDevice {
        val device = generateSequence { Random.nextInt(5000, 10000) }
            .firstNotNullOf { runCatching { TpsTcpDevice(it) }.getOrNull() }
        device.speed = speed
        this.device = device
        return device
    }

    private fun awaitScAndTemperature() {
        await("skin conductance and temperature") { recorder.of("sc").size >= 3 && recorder.of("temperature").size >= 3 }
        assertEquals(expectedSc, recorder.last("sc")!![0], 1e-9)
        assertEquals(expectedTemperature, recorder.last("temperature")!![0], 1e-9)
    }

    @Test
    fun filePlaybackDeliversTheRecordedChannels() {
        val file = File(tmp.root, "recorded.raw")
        file.writeBytes(TpsFrameSource().frames(1500))
        connect(file.absolutePath)
        awaitScAndTemperature()
        assertTrue(recorder.states.contains(DeviceStatus.CONNECT_SUCCESS))
    }

    @Test
    fun tcpStreamingDeliversTheDeviceChannels() {
        val device = startDevice()
        connect(device.connectionString)
        awaitScAndTemperature()
        wrapper!!.requestDeviceDisconnect()
        await("disconnect") { recorder.states.contains(DeviceStatus.DISCONNECTED) }
        assertEquals(State.APP_ST_IDLE_NOT_CONNECTED, wrapper!!.appState)
    }

    @Test
    fun hrvArrivesAfterEnoughBeatsAndIsKeptInTheEpochStats() {
        // LF power's epoch stats item and LF power, read on the data thread right after the first
        // HRV metrics were stored
        val kept = AtomicReference<Pair<Double, Double>>()
        service.addListener(object : HrvListener {
            override fun onHrv(vlf: Double, lf: Double, hf: Double, lfPower: Double) {
                val stats = wrapper!!.tpsEpochStatsMgr!!.currentEpochInProgressStats
                kept.compareAndSet(null, stats.getStats(TPS_EPOCH_STATS_LFPOWER).mean to lfPower)
            }
        })
        connect(startDevice(speed = 60.0).connectionString)
        await("HRV", 30_000) { kept.get() != null }
        assertTrue(device!!.source.framesSent >= 19_200)
        val (stored, lfPower) = kept.get()
        assertEquals(lfPower, stored, 0.0)
        val (vlf, lf, hf) = recorder.of("hrv").first()
        assertEquals(100.0, vlf + lf + hf, 1e-6)
    }

    @Test
    fun aTcpPortNobodyListensOnFailsTheConnection() {
        val port = generateSequence { Random.nextInt(5000, 10000) }
            .first { runCatching { ServerSocket(it).close() }.isSuccess }
        val wrapper = connect("127.0.0.1:$port")
        await("connect failure") { recorder.states.contains(DeviceStatus.CONNECT_FAILURE) }
        assertEquals(State.APP_ST_IDLE_NOT_CONNECTED, wrapper.appState)
    }

    @Test
    fun aMissingRawFileFailsTheConnection() {
        val wrapper = connect(File(tmp.root, "missing.raw").absolutePath)
        await("connect failure") { recorder.states.contains(DeviceStatus.CONNECT_FAILURE) }
        assertEquals(State.APP_ST_IDLE_NOT_CONNECTED, wrapper.appState)
    }

    @Test
    fun aFrameWithABadChecksumIsCountedAndTheStreamRecovers() {
        val device = startDevice(speed = 2.0)
        connect(device.connectionString)
        awaitScAndTemperature()
        device.badChecksumFrames = 1
        await("the bad frame counted") { recorder.last("frameCount")?.get(3) == 1.0 }
        recorder.clear("sc")
        awaitScAndTemperature()
    }

    @Test
    fun aRawRecordingKeepsToItsOwnSession() {
        val first = startDevice(speed = 0.0)
        val wrapper = connect(first.connectionString, recordRaw = true)
        await("connected") { wrapper.isConnected }
        // no file while waiting for the device info
        assertNull(wrapper.rawFilename)
        first.speed = 1.0
        await("the raw file") { wrapper.rawFilename != null }
        val file = File(tmp.root, wrapper.rawFilename!!)
        await("recorded bytes") { file.length() > 0 }
        wrapper.requestDeviceDisconnect()
        await("disconnect") { wrapper.appState == State.APP_ST_IDLE_NOT_CONNECTED }
        first.close()
        val recorded = file.length()

        // the next session, without raw recording, on the same wrapper
        wrapper.connectAndStartRecording(startDevice().connectionString, tmp.root, false)
        await("the second session") { wrapper.appState == State.APP_ST_RECORDING_SESSION }
        assertEquals(recorded, file.length())
    }
}
