/*
 * Calls the app package's native modules on one RecordingReactContext as JS would: first the
 * battery-optimization module, whose status and settings intents are read back through Robolectric
 * shadows, then the TPS module, which scans, connects to a paired sensor and waits for its events.
 * The context's onEvent hook prints each event that carries data and is cleared at the end. The
 * exemption request only settles after an activity is resumed on the context, its started intent
 * is read and its result is delivered back, so those steps must keep their order.
 */
package com.pelrerex.mobileapp

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reactnative.host.RecordingPromise
import reactnative.host.RecordingReactContext
import tpsdevice.ShadowTpsBluetoothDevice
import tpsdevice.TpsBluetoothStandIn
import tpsdevice.mountExternalStorage

/**
 * Does React Native's part for the app package: creates the context, takes the modules from
 * MobileAppPackage, calls them as JS would and prints what comes back. A stand-in TPS sensor
 * named "TPS 0042" is paired over classic Bluetooth.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTpsBluetoothDevice::class])
class MobileAppExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val context = RecordingReactContext(app)
        // Events whose data prints as {} are skipped, so only events that carry data are printed.
        context.onEvent = { if (it.data.toString() != "{}") println("event ${it.name}: ${it.data}") }
        mountExternalStorage(app)
        val modules = MobileAppPackage().createNativeModules(context)
        println("modules: " + modules.map { it.name })

        // filterIsInstance plus single() throws unless the package holds exactly one module of
        // this type.
        val battery = modules.filterIsInstance<BatteryOptimizationCheckModule>().single()
        val enabled = RecordingPromise()
        battery.isBatteryOptEnabled(enabled)
        println("isBatteryOptEnabled -> $enabled")
        battery.openOptimizationSettings()
        println("openOptimizationSettings started " + shadowOf(app).nextStartedActivity)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Registers the activity as current on the context; the request that follows is read from
        // this activity's shadow, not the application's.
        context.onHostResume(activity)
        val request = RecordingPromise()
        battery.openRequestDisableOptimization(request)
        val started = shadowOf(activity).nextStartedActivityForResult
        println("openRequestDisableOptimization started ${started.intent} (request ${started.requestCode})")
        // The user allows the exemption in the system dialog.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        // The result carries the request code read from the started intent, so it matches the
        // pending request and lets the promise settle.
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
        println("openRequestDisableOptimization -> $request")

        val tps = modules.filterIsInstance<TPSModule>().single()
        // Installed before scan and connect so that both find the paired sensor.
        TpsBluetoothStandIn().install()
        tps.addListener("signal")
        tps.scan()
        val connect = RecordingPromise()
        // The sensor is addressed as 0042, the number part of its paired name.
        tps.connect("0042", connect)
        println("connect -> $connect")
        // The second argument bounds each wait; the signal wait also requires heartRate in the
        // event data.
        context.awaitEvent("battery", 20_000)
        context.awaitEvent("signal", 20_000) { "heartRate" in it.data.toString() }
        // Undoes the single addListener call made above.
        tps.removeListeners(1)
        // Clearing the hook stops any later events from being printed.
        context.onEvent = null
    }
}
