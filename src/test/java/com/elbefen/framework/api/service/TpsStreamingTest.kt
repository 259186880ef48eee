/*
 * Drives TpsDataWrapper directly, joined to a DeviceService so that a TpsRecorder sees its states
 * and data. It runs against recorded frame files played back, a TpsTcpDevice on a local port, and
 * BLE devices shadowed by Robolectric. connect builds the wrapper and starts an infinite session
 * with the temporary folder as output; tests then wait on the recorder or on the wrapper's
 * appState. Streaming tests compare skin conductance and temperature with values the parser
 * computes itself. Failure tests expect CONNECT_FAILURE or a return to APP_ST_IDLE_NOT_CONNECTED,
 * and for BLE a closed GATT client.
 */
package com.elbefen.framework.api.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattService
import android.os.Looper
import com.elbefen.framework.android.framework.Globals
import com.elbefen.framework.android.framework.SessionConfigurationParameters
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperConstant.State
import com.elbefen.framework.android.framework.datastream.FileStreamingService
import com.elbefen.framework.android.framework.datastream.StreamingService
import com.elbefen.framework.android.framework.datastream.StreamingServiceCallbacks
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
import org.robolectric.Shadows.shadowOf
import tpsdevice.TpsBluetoothStandIn
import tpsdevice.TpsFrameSource
import tpsdevice.TpsTcpDevice
import tpsdevice.mountExternalStorage
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

/**
 * File playback and TCP streaming through TpsDataWrapper.connectAndStartRecording, and BLE links
 * that fail or are stopped before they stream.
 */
@RunWith(RobolectricTestRunner::class)
class TpsStreamingTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val recorder = TpsRecorder()
    private lateinit var service: DeviceService
    private var wrapper: TpsDataWrapper? = null
    private var device: TpsTcpDevice? = null

    /**
     * Expected values are the parser's own conversions of raw readings 1000 and 2600; skin
     * conductance is scaled by 1000000 to match what the listener receives.
     */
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
        // One DataWrapperCallback serves as both of the wrapper's callbacks and as its battery
        // monitor, and it forwards state changes to the service.
        val callback = DataWrapperCallback()
        val wrapper = TpsDataWrapper(context, callback, callback)
        this.wrapper = wrapper
        service.setDataWrapperCB(wrapper)
        wrapper.registerBatteryLevelMonitorCallback(callback)
        callback.setDeviceStateChangeListener(service)
        val params = SessionConfigurationParameters()
        params.sessionDuration = Globals.INFINITE_SESSION_DURATION
        wrapper.copySessionConfigParameters(params)
        // tmp.root receives any raw file, and wrapper.rawFilename is later resolved against it.
        wrapper.connectAndStartRecording(connectionString, tmp.root, recordRaw)
        return wrapper
    }

    /** A five-digit port for the stand-in server, as the TCP connection string accepts (up to 65535). */
    private fun startDevice(speed: Double = 1.0): TpsTcpDevice {
        // Random ports are tried until a TpsTcpDevice can be built on one; a port already taken
        // makes the constructor throw, and the next port is tried.
        val device = generateSequence { Random.nextInt(10000, 30000) }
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

    /**
     * The playback input is 1500 frames from a fresh TpsFrameSource, written to recorded.raw.
     */
    private fun recordedFile() = File(tmp.root, "recorded.raw").apply { writeBytes(TpsFrameSource().frames(1500)) }

    @Test
    fun filePlaybackDeliversTheRecordedChannelsAndClosesTheFileOnDisconnect() {
        val file = recordedFile()
        connect(file.absolutePath)
        awaitScAndTemperature()
        assertTrue(recorder.states.contains(DeviceStatus.CONNECT_SUCCESS))
        wrapper!!.requestDeviceDisconnect()
        // Playback counts as ended once no thread with the simple class name ReaderThread remains.
        await("playback ended") { Thread.getAllStackTraces().keys.none { it.javaClass.simpleName == "ReaderThread" } }
        // checked at once, before a garbage collection could close a leaked stream
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalPath }.getOrNull() == file.canonicalPath })
    }

    /** Counts the bytes a streaming service delivers. */
    private class ByteCounter : StreamingServiceCallbacks {
        val bytes = AtomicInteger()
        /**
         * Counted down once by onConnectSuccess, so tests can wait for the connection with a
         * timeout.
         */
        val connected = CountDownLatch(1)
        override fun onData(buffer: ByteArray, byteCount: Int) { bytes.addAndGet(byteCount) }
        override fun onConnectSuccess() = connected.countDown()
        override fun onConnectCanceled() {}
        override fun onConnectFailure() {}
        override fun onConnectionLost() {}
        override fun onDisconnectFailure() {}
        override fun onDisconnectSuccess() {}
        override fun onIoFailure() {}
    }

    @Test
    fun filePlaybackKeepsToItsPlaybackSpeed() {
        val counter = ByteCounter()
        val playback = FileStreamingService(counter, recordedFile().absolutePath, 20, 1000, 2f)
        playback.requestConnect()
        assertTrue(counter.connected.await(5, SECONDS))
        // one second on the clock that paces playback, at 1000 bytes/s and twice the speed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The sleep gives the reading thread time to deliver what the advanced clock allowed
        // before playback stops.
        Thread.sleep(500)
        playback.requestStop()
        // 1000 bytes/s times speed 2 for one second gives exactly 2000 bytes.
        assertEquals(2000, counter.bytes.get())
    }

    @Test
    fun aFilePlaysWithoutAContext() {
        val counter = ByteCounter()
        // The null third argument is the context, so file playback needs none.
        val playback = StreamingService(counter, recordedFile().absolutePath, null)
        playback.requestConnect()
        assertTrue(counter.connected.await(5, SECONDS))
        playback.requestStop()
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
        // compareAndSet keeps only the pair from the first HRV callback, read inside the callback
        // so that later updates cannot change it.
        service.addListener(object : HrvListener {
            override fun onHrv(vlf: Double, lf: Double, hf: Double, lfPower: Double) {
                val stats = wrapper!!.tpsEpochStatsMgr!!.currentEpochInProgressStats
                kept.compareAndSet(null, stats.getStats(TPS_EPOCH_STATS_LFPOWER).mean to lfPower)
            }
        })
        // Speed 60 and a 30-second limit give HRV enough beats before it is first reported.
        connect(startDevice(speed = 60.0).connectionString)
        await("HRV", 30_000) { kept.get() != null }
        assertTrue(device!!.source.framesSent >= 19_200)
        val (stored, lfPower) = kept.get()
        assertEquals(lfPower, stored, 0.0)
        val (vlf, lf, hf) = recorder.of("hrv").first()
        // VLF, LF and HF are expected to add up to 100, within 1e-6.
        assertEquals(100.0, vlf + lf + hf, 1e-6)
    }

    @Test
    fun aTcpPortNobodyListensOnFailsTheConnection() {
        // Binding a ServerSocket and closing it at once picks a port that was free at that moment.
        val port = generateSequence { Random.nextInt(5000, 10000) }
            .first { runCatching { ServerSocket(it).close() }.isSuccess }
        // A host:port string, the same form as TpsTcpDevice's connectionString, is taken as a TCP
        // connection.
        val wrapper = connect("127.0.0.1:$port")
        await("connect failure") { recorder.states.contains(DeviceStatus.CONNECT_FAILURE) }
        assertEquals(State.APP_ST_IDLE_NOT_CONNECTED, wrapper.appState)
    }

    @Test
    fun aMissingRawFileFailsTheConnection() {
        // A path to a file that does not exist is taken for playback and fails to connect.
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
        // Index 3 of a frameCount entry is the count of frames with a wrong checksum.
        await("the bad frame counted") { recorder.last("frameCount")?.get(3) == 1.0 }
        // Clearing sc makes the second check wait for values decoded after the bad frame.
        recorder.clear("sc")
        awaitScAndTemperature()
    }

    @Test
    fun aRawRecordingKeepsToItsOwnSession() {
        val first = startDevice(speed = 0.0)
        // Speed 0 keeps the device from sending until its speed is raised, which the checks below
        // rely on.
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
        // The file's length after the first session ends is the baseline that the second session
        // must leave unchanged.
        val recorded = file.length()

        // the next session, without raw recording, on the same wrapper
        wrapper.connectAndStartRecording(startDevice().connectionString, tmp.root, false)
        await("the second session") { wrapper.appState == State.APP_ST_RECORDING_SESSION }
        assertEquals(recorded, file.length())
    }

    /** Connects to a BLE stand-in whose link [link] plays, as the stack would; returns the GATT client. */
    private fun connectBle(bondState: Int = BluetoothDevice.BOND_BONDED, link: (BluetoothGatt) -> Unit): BluetoothGatt {
        val device = TpsBluetoothStandIn(ble = true).install().device
        shadowOf(device).setBondState(bondState)
        // Each GATT connection attempt runs link on its own thread, playing the stack's part
        // outside the caller.
        shadowOf(device).setGattConnectionInterceptor { gatt -> Thread { link(gatt) }.start() }
        connect(device.address)
        await("the GATT client") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        // single also asserts that exactly one GATT client was created.
        return shadowOf(device).bluetoothGatts.single()
    }

    @Test
    fun aBleLinkWithNoServicesToDiscoverFailsAndIsClosed() {
        // Connecting without adding services leaves discovery with nothing to find.
        val gatt = connectBle { it.connect() }
        await("connect failure") { recorder.states.contains(DeviceStatus.CONNECT_FAILURE) }
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aBleDeviceStillBondingFailsAndIsClosed() {
        val gatt = connectBle(BluetoothDevice.BOND_BONDING) { it.connect() }
        await("connect failure") { recorder.states.contains(DeviceStatus.CONNECT_FAILURE) }
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aFailedBleServiceDiscoveryDisconnects() {
        val gatt = connectBle { gatt ->
            // the stack reports that discovery failed
            val framework = shadowOf(gatt).gattCallback
            // This callback forwards connection changes unchanged but reports every discovery to
            // the framework's callback as GATT_FAILURE.
            shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                    framework.onConnectionStateChange(gatt, status, newState)
                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                    framework.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
            })
            // One service is made discoverable, so only the reported status can cause the failure.
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
            gatt.connect()
        }
        await("disconnect") { wrapper!!.appState == State.APP_ST_IDLE_NOT_CONNECTED }
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun stoppingAPendingBleConnectionClosesIt() {
        // The link does nothing, so the connection stays pending.
        val gatt = connectBle {}
        Thread.sleep(100) // connectGatt has returned
        wrapper!!.requestDeviceDisconnect()
        // Checked at once, without await: stopping must close the client before
        // requestDeviceDisconnect returns.
        assertTrue(shadowOf(gatt).isClosed)
    }
}
