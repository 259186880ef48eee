/*
 * Checks the battery-optimization module that MobileAppPackage creates: whether the app is still
 * optimized, opening the settings list, and requesting an exemption. The Robolectric PowerManager
 * shadow holds the exemption, so setExempt changes what the module reads. The request is started
 * for a result from the resumed activity. Its promise resolves only when a result with the
 * matching request code returns, and it reports the exemption as read at that point.
 */
package com.pelrerex.mobileapp

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reactnative.host.RecordingPromise
import reactnative.host.RecordingReactContext

@RunWith(RobolectricTestRunner::class)
class BatteryOptimizationCheckModuleTest {
    private lateinit var context: RecordingReactContext
    private lateinit var module: BatteryOptimizationCheckModule

    @Before
    fun setUp() {
        // A new context and module are built for each test, so an exemption set in one test does
        // not carry over to the next.
        context = RecordingReactContext(RuntimeEnvironment.getApplication())
        module = MobileAppPackage().createNativeModules(context)
            .filterIsInstance<BatteryOptimizationCheckModule>().single()
    }

    private fun setExempt(exempt: Boolean) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(powerManager).setIgnoringBatteryOptimizations(context.packageName, exempt)
    }

    @Test
    fun isBatteryOptEnabledIsTrueUntilTheAppIsExempt() {
        val before = RecordingPromise()
        module.isBatteryOptEnabled(before)
        // The first promise has already resolved, so its true reflects the state before the
        // exemption.
        setExempt(true)
        val after = RecordingPromise()
        module.isBatteryOptEnabled(after)
        assertEquals(true, before.value)
        assertEquals(false, after.value)
    }

    @Test
    fun openOptimizationSettingsStartsTheSettingsScreen() {
        module.openOptimizationSettings()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, intent.action)
    }

    @Test
    fun openRequestDisableOptimizationResolvesTheExemptionReadAfterTheResult() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The module starts the request from this resumed host activity.
        context.onHostResume(activity)
        val promise = RecordingPromise()
        module.openRequestDisableOptimization(promise)

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:" + context.packageName, request.intent.dataString)

        setExempt(true)
        // A result with a different request code must leave the promise pending.
        context.onActivityResult(activity, request.requestCode + 1, Activity.RESULT_OK, null)
        assertFalse(promise.settled)
        context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
        // The exemption was set before the matching result, so the promise resolves true.
        assertEquals(true, promise.value)
    }
}
