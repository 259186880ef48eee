package com.pelrerex.mobileapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.elbefen.tpsjpl3.parser.TpsScTempCalc
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reactnative.host.RecordingPromise
import reactnative.host.RecordingReactContext
import tpsdevice.ShadowTpsBluetoothDevice
import tpsdevice.TpsBluetoothStandIn
import tpsdevice.mountExternalStorage

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTpsBluetoothDevice::class])
class TPSModuleTest {
    private lateinit var context: RecordingReactContext
    private lateinit var module: TPSModule

    @Before
    fun setUp() {
        context = RecordingReactContext(RuntimeEnvironment.getApplication())
        mountExternalStorage(context)
        module = MobileAppPackage().createNativeModules(context).filterIsInstance<TPSModule>().single()
    }

    /**
     * Waits for the first connectionStatus event with this status, skipping the others.
     */
    private fun status(status: String) = context.awaitEvent("connectionStatus") { (it.data as ReadableMap).getString("status") == status }

    private fun values(event: RecordingReactContext.Event, name: String): List<Double>? {
        // Returns null when the batch has no series of that name, so the waits below can skip such
        // batches.
        val array = (event.data as ReadableMap).getMap(name)?.getArray("signal") ?: return null
        return (0 until array.size()).map { array.getDouble(it) }
    }

    /** Waits for a "signal" batch whose last [name] value is [expected], within [tolerance]. */
    private fun awaitSignal(name: String, expected: Double, tolerance: Double) {
        context.awaitEvent("signal", 20_000) { event ->
            values(event, name)?.let { Math.abs(it.last() - expected) <= tolerance } ?: false
        }
    }

    @Test
    fun scanSendsThePairedTpsNamesOnly() {
        TpsBluetoothStandIn().install()
        TpsBluetoothStandIn(name = "Headphones", address = "00:07:80:00:00:99").install()
        // a bonded device that reports no name
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Adds a bonded device with no name, which must not appear in the list.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + adapter.getRemoteDevice("00:07:80:00:00:98"))
        module.scan()
        // Exactly one availableDevices event is expected, holding only the TPS name.
        val devices = (context.events("availableDevices").single().data as ReadableMap).getArray("devices")!!
        assertEquals(listOf<Any>("0042"), devices.toArrayList())
    }

    private fun connectAndReadTheSignal(standIn: TpsBluetoothStandIn) {
        standIn.source.heartRateBpm = 90.0
        standIn.source.batteryMillivolts = 3800
        standIn.install()
        module.connect("0042", RecordingPromise())
        status("Connected")
        // Raw readings 1000 and 2600 are run through TpsScTempCalc, and conductance is scaled by
        // 1e6. The results must match within 1e-9.
        awaitSignal("conductance", TpsScTempCalc.calc_sc(1000) * 1e6, 1e-9)
        awaitSignal("temperature", TpsScTempCalc.calc_temp(2600), 1e-9)
        val firstHeartRate = context.awaitEvent("signal", 20_000) { values(it, "heartRate") != null }
        // Heart rate is read from the signal, so the first value may differ from the 90 bpm set by
        // up to 3.
        assertEquals(90.0, values(firstHeartRate, "heartRate")!!.first(), 3.0)
        // With 3800 mV set, the battery event must report medium.
        assertEquals("medium", (context.awaitEvent("battery").data as ReadableMap).getString("charge"))
    }

    @Test
    fun connectOverClassicBluetoothDeliversSignalAndBattery() = connectAndReadTheSignal(TpsBluetoothStandIn(ble = false))

    @Test
    fun connectOverBleDeliversSignalAndBattery() = connectAndReadTheSignal(TpsBluetoothStandIn(ble = true))

    @Test
    fun aDualModeDeviceConnectsOverBle() {
        val standIn = TpsBluetoothStandIn(ble = true).install()
        shadowOf(standIn.device).setType(BluetoothDevice.DEVICE_TYPE_DUAL)
        module.connect("0042", RecordingPromise())
        status("Connected")
    }

    @Test
    fun connectToAnUnknownNameFails() {
        TpsBluetoothStandIn().install()
        module.connect("0077", RecordingPromise())
        // No device named 0077 is present, so connect reports a failure status.
        status("Connect Failed")
    }

    @Test
    fun aDeviceThatStopsSendingIsDisconnectedAndTheSignalStops() {
        val standIn = TpsBluetoothStandIn().install()
        module.connect("0042", RecordingPromise())
        status("Connected")
        standIn.stopSending()
        status("Disconnected")
        // The first count is taken 300 ms after the disconnect. No signal may arrive in the next
        // 300 ms, and some must have arrived before.
        Thread.sleep(300)
        val count = context.events("signal").size
        Thread.sleep(300)
        assertEquals(count, context.events("signal").size)
        assertTrue(count > 0)
    }
}
