/*
 * Tests DeviceService connected to a TpsBluetoothStandIn through ShadowTpsBluetoothDevice. A
 * TpsRecorder serves as both the connect callback and the listener for every data type. Each test
 * connects and waits through TpsRecorder.await for values or states to arrive. It then changes the
 * source's raw readings or the service's settings and waits for the effect. Raw recording is
 * checked against the frames the source reports having sent.
 */
package com.elbefen.framework.api.service

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperConstant.State
import com.elbefen.framework.api.service.TpsRecorder.Companion.await
import com.elbefen.framework.api.utils.Constants.DeviceStatus
import com.elbefen.framework.api.utils.Constants.DeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tpsdevice.ShadowTpsBluetoothDevice
import tpsdevice.TpsBluetoothStandIn
import tpsdevice.TpsFrameSource
import tpsdevice.mountExternalStorage
import java.io.File
import kotlin.math.abs

/** DeviceService connected to the classic Bluetooth stand-in, as TPSModule uses it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTpsBluetoothDevice::class])
class DeviceServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val recorder = TpsRecorder()
    private lateinit var standIn: TpsBluetoothStandIn
    private lateinit var service: DeviceService

    @Before
    fun setUp() {
        mountExternalStorage(context)
        standIn = TpsBluetoothStandIn().install()
        standIn.speed = 3.0
        service = DeviceService(context, DeviceType.TTL_TPS)
    }

    @After
    fun tearDown() {
        // Disconnecting first ends the session before the source stops sending, so no test leaves
        // a sender running.
        service.disconnect()
        standIn.stopSending()
    }

    /** Connects, then listens to every data type, as connect resets the listeners. */
    private fun connect(isRawBvpChannel: Boolean = false) {
        service.connect(standIn.address, recorder, isRawBvpChannel)
        service.addListener(recorder)
        // Two skin conductance values show that data is flowing before a test goes on.
        await("skin conductance") { recorder.of("sc").size >= 2 }
    }

    /**
     * after skips states already recorded, so a state seen earlier does not count; e.g. with
     * CONTACT_NORMAL at index 0 and CONTACT_OFF at 1, after = 2 waits for a new CONTACT_NORMAL.
     */
    private fun awaitState(state: DeviceStatus, after: Int = 0) =
        await("$state") { recorder.states.drop(after).contains(state) }

    @Test
    fun rawRecordingWritesTheBytesReceived() {
        val folder = tmp.newFolder()
        service.recordRawFile(folder.absolutePath)
        connect()
        val file = File(folder, service.dataWrapper!!.rawFilename!!)
        await("recorded bytes") { file.length() > 2000 }
        service.disconnect()
        awaitState(DeviceStatus.DISCONNECTED)
        val recorded = file.readBytes()
        // A fresh TpsFrameSource regenerates the frames up to framesSent, and ISO-8859-1 maps each
        // byte to one char, so contains checks that the recording is one unbroken run of the sent
        // bytes.
        val sent = TpsFrameSource().frames(standIn.source.framesSent.toInt())
        assertTrue(String(sent, Charsets.ISO_8859_1).contains(String(recorded, Charsets.ISO_8859_1)))
    }

    @Test
    fun rawRecordingStaysOffForAnEmptyOrNonDirectoryFolder() {
        // Neither an empty path nor a path to a plain file turns raw recording on.
        service.recordRawFile("")
        service.recordRawFile(tmp.newFile("not-a-folder").absolutePath)
        connect()
        assertNull(service.dataWrapper!!.rawFilename)
    }

    @Test
    fun aRawFolderGoneBeforeTheSessionLeavesTheStreamRunning() {
        val folder = tmp.newFolder()
        service.recordRawFile(folder.absolutePath)
        folder.delete()
        connect()
        // Clearing first means the wait below passes only on values that arrive after the session
        // started without its folder.
        recorder.clear("sc")
        await("more skin conductance") { recorder.of("sc").size >= 2 }
    }

    @Test
    fun aSecondConnectEndsTheFirstSession() {
        connect()
        val first = service.dataWrapper!!
        service.connect(standIn.address, recorder)
        service.addListener(recorder)
        await("the first session ended") { first.appState == State.APP_ST_IDLE_NOT_CONNECTED }
        recorder.clear("sc")
        await("skin conductance of the second session") { recorder.of("sc").size >= 2 }
        // The second connect replaces the session without DISCONNECTED reaching the listeners.
        assertFalse(recorder.states.contains(DeviceStatus.DISCONNECTED))
    }

    @Test
    fun contactAndMovementReachTheStateListenersAndTheValidity() {
        connect()
        awaitState(DeviceStatus.CONTACT_NORMAL)
        assertTrue(service.isCurrentDataValid)

        standIn.source.conductanceRaw = 0
        awaitState(DeviceStatus.CONTACT_OFF)
        assertFalse(service.isCurrentDataValid)
        // The count taken before each change lets awaitState ignore the earlier state and look
        // only for the one that follows.
        var seen = recorder.states.size
        standIn.source.conductanceRaw = 1000
        awaitState(DeviceStatus.CONTACT_NORMAL, seen)
        assertTrue(service.isCurrentDataValid)

        standIn.source.accX = 64
        awaitState(DeviceStatus.MOVEMENT_START)
        assertTrue(service.isMovement)
        assertFalse(service.isCurrentDataValid)
        seen = recorder.states.size
        // accX is left at 64, yet MOVEMENT_STOP is still expected to follow MOVEMENT_START.
        awaitState(DeviceStatus.MOVEMENT_STOP, seen)
        assertFalse(service.isMovement)
        assertTrue(service.isCurrentDataValid)
    }

    @Test
    fun bvpRawOrScaledHeartBitsFrameCountsAndAcceleration() {
        connect(isRawBvpChannel = true)
        await("raw BVP") { recorder.of("bvp").any { abs(it[0]) > 900 } }
        service.setIsRawBvpChannel(false)
        // Only the latest 300 samples are checked, so raw values received before the switch do not
        // count.
        await("scaled BVP") { recorder.of("bvp").takeLast(300).all { abs(it[0]) <= 1000 / 15.0 } }

        await("heart bits") { recorder.of("heartBit").isNotEmpty() }
        assertEquals(listOf(1.0), recorder.of("heartBit").first())
        // sent by the device, received, lost, wrong checksum
        await("frame counts") { recorder.of("frameCount").size >= 2 }
        val (first, last) = recorder.of("frameCount").let { it.first() to it.last() }
        assertTrue(last[0] > first[0])
        // Received must equal sent, with none lost and none failing the checksum.
        assertEquals(listOf(last[0], 0.0, 0.0), listOf(last[1], last[2], last[3]))

        assertEquals(listOf(0.0), recorder.last("accX"))
        assertEquals(listOf(0.0), recorder.last("accY"))
        assertEquals(listOf(128.0), recorder.last("accZ"))
        standIn.source.accY = -64
        await("acceleration") { recorder.last("accY") == listOf(-64.0) }
    }
}
