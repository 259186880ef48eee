/*
 * Bridges a TTL_TPS device to React Native JavaScript through events. connect starts a connection
 * and returns at once; the outcome comes back in onDeviceStateChange, which on success registers
 * the signal listeners and starts a 64 ms sender task. Listener callbacks from the device service
 * append readings with timestamps to signalBuffer under its lock, and each sender tick drains that
 * buffer into one "signal" event grouped by signal name. A disconnect cancels the sender; scan
 * results and the battery state reach JavaScript as their own events.
 */
package com.pelrerex.mobileapp

import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.elbefen.framework.api.listener.BvpListener
import com.elbefen.framework.api.listener.DataListener
import com.elbefen.framework.api.listener.DeviceStateChangeListener
import com.elbefen.framework.api.listener.FrameCountListener
import com.elbefen.framework.api.listener.HeartRateListener
import com.elbefen.framework.api.listener.HeartbitListener
import com.elbefen.framework.api.listener.HrvListener
import com.elbefen.framework.api.listener.SkinConductanceListener
import com.elbefen.framework.api.listener.TemperatureListener
import com.elbefen.framework.api.service.DeviceService
import com.elbefen.framework.api.utils.Constants
import com.elbefen.tpsjpl3.parser.BatteryChargeState
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TPSModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    DataListener, DeviceStateChangeListener {

    private val deviceService = DeviceService(
        reactContext, Constants.DeviceType.TTL_TPS
    )
    /**
     * Maps a signal name to two parallel lists, "signal" values and "timestamps" in milliseconds,
     * so entry i of one belongs to entry i of the other.
     */
    private val signalBuffer = mutableMapOf<String, MutableMap<String, MutableList<Any>>>()
    /**
     * One thread runs the sender, so ticks never overlap and events go out in order.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var dataSenderTask: ScheduledFuture<*>? = null

    override fun getName(): String {
        return "TPSModule"
    }

    private fun sendMessage(eventName: String, key: String, value: String?) {
        val response = Arguments.createMap()
        response.putString(key, value)
        sendEvent(reactContext, eventName, response)
    }

    /**
     * Locks the same map the sender drains, so a reading lands wholly before or after a drain.
     */
    private fun addSignal(name: String, signal: Any, time: Long) = synchronized(signalBuffer) {
        var signals = signalBuffer[name]

        if (signals == null) {
            // The first reading of a name creates both lists together, keeping them the same
            // length.
            signals = mutableMapOf("signal" to mutableListOf(), "timestamps" to mutableListOf())
            signalBuffer[name] = signals
        }

        signals["signal"]!!.add(signal)
        signals["timestamps"]!!.add(time)
    }

    private fun startBufferedDataSender() {
        // Starts at once and repeats every 64 ms; a tick with nothing buffered still emits an
        // empty "signal" map.
        dataSenderTask = executor.scheduleAtFixedRate({
            try {
                val groupedSignals = Arguments.createMap()
                // The data thread adds to the buffer: taking and emptying it is one step against
                // that, so no reading is lost or sent twice.
                val buffered = synchronized(signalBuffer) { signalBuffer.toMap().also { signalBuffer.clear() } }
                // E.g. two heart rate readings give {heartRate: {signal: [72.0, 73.5], timestamps:
                // [t1, t2]}}; names with no new readings since the last tick are absent.
                for ((key, value) in buffered) {
                    val signals = Arguments.createMap()
                    signals.putArray(
                        "signal",
                        convertDoubleListToWritableArray(value["signal"] as List<Double>)
                    )
                    signals.putArray(
                        "timestamps",
                        convertLongListToWritableArray(value["timestamps"] as List<Long>)
                    )
                    groupedSignals.putMap(key, signals)
                }
                sendEvent(reactContext, "signal", groupedSignals)
            } catch (error: Exception) {
                Log.e("TPSModule", "Error in sending buffered data", error)
            }
        }, 0, 64, TimeUnit.MILLISECONDS)
    }

    private fun stopBufferedDataSender() {
        Log.d("TPSModule", "Stopping buffered data sender")
        // cancel(true) also interrupts a tick in progress; a later connect success schedules a new
        // task.
        dataSenderTask?.cancel(true)
        dataSenderTask = null
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Fully qualified so it calls the file-level counter in TPSModuleKt rather than this
        // method itself.
        com.pelrerex.mobileapp.addListener(eventName)
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        com.pelrerex.mobileapp.removeListeners(count)
    }

    @ReactMethod
    fun scan() {
        sendEvent(
            reactContext, "availableDevices", Arguments.createMap().apply {
                // Sends the names known to the device service at call time as one
                // "availableDevices" event.
                putArray("devices", convertListToWritableArray(deviceService.deviceNameList))
            }
        )
    }

    @ReactMethod
    fun connect(name: String, promise: Promise) {
        // The promise resolves before the device answers; success or failure arrives later in
        // onDeviceStateChange, since this module is passed as the state listener.
        deviceService.connect(deviceService.getMacAddressByName(name), this, false)
        promise.resolve(null)
    }

    override fun onDeviceStateChange(newState: Constants.DeviceStatus, bundle: Bundle?) {
        when (newState) {
            Constants.DeviceStatus.CONNECT_SUCCESS -> {
                observeSignalData()
                startBufferedDataSender()
                sendMessage("connectionStatus", "status", "Connected")
            }

            Constants.DeviceStatus.CONNECT_FAILURE -> {
                sendMessage("connectionStatus", "status", "Connect Failed")
            }

            Constants.DeviceStatus.DISCONNECTED -> {
                stopBufferedDataSender()
                sendMessage("connectionStatus", "status", "Disconnected")
            }

            Constants.DeviceStatus.BATTERY_STATE_CHANGE -> {
                // The bundle carries an ordinal into BatteryChargeState; the constant's name,
                // lowercased, is sent as the charge value.
                val batteryStateIdx = bundle!!.getInt("BATTERY_STATE_CHANGE")
                val batteryState = BatteryChargeState.values()[batteryStateIdx]
                sendMessage("battery", "charge", batteryState.name.lowercase())
            }

            else -> {}
        }
    }

    private fun observeSignalData() {
        deviceService.addListener(object : HeartRateListener {
            override fun onBitDetected(bit: Int) {
                TODO("Not yet implemented")
            }

            override fun onHeartRate(heartRate: Double) {
                addSignal("heartRate", heartRate, System.currentTimeMillis())
            }
        })
        deviceService.addListener(object : SkinConductanceListener{
            override fun onSkinConductance(skinConductance: Double) {
                addSignal("conductance", skinConductance, System.currentTimeMillis())
            }
        })
        deviceService.addListener(object : TemperatureListener{
            override fun onTemperature(temperature: Double) {
                addSignal("temperature", temperature, System.currentTimeMillis())
            }
        })
        deviceService.addListener(object : BvpListener{
            override fun onBvp(bvp: Double) {}
        })
        deviceService.addListener(object : HrvListener{
            override fun onHrv(vlf: Double, lf: Double, hf: Double, lfp: Double) {
                // One timestamp for all four HRV values keeps their series aligned tick by tick.
                val time = System.currentTimeMillis()
                addSignal("vlf", vlf, time)
                addSignal("lf", lf, time)
                addSignal("hf", hf, time)
                addSignal("lfp", lfp, time)
            }
        })
        deviceService.addListener(object : HeartbitListener{
            override fun onHeartBit(heartbit: Int) {}
        })
        deviceService.addListener(object : FrameCountListener{
            override fun onFrameCountReceived(
                frameCountSent: Int,
                frameCountReceived: Int,
                differenceSent: Int,
                differenceParsed: Int
            ) {

            }
        })
    }
}
