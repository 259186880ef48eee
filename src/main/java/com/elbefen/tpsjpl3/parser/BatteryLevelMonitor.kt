package com.elbefen.tpsjpl3.parser

import java.security.InvalidParameterException

/**
 * Tracks battery level samples and reports charge state changes through a
 * callback. After a change, further changes are held off for a debouncing
 * period.
 */
class BatteryLevelMonitor : TpsDebugging() {
    /** Remaining hold-off time of the debouncing period. (msec) */
    private var mHoldOffTimerMs = 0.0

    /** Sample Time. (msec) */
    private var mSampleTimeMs = 0.0

    /** Current battery state. */
    private var mState: BatteryChargeState = BatteryChargeState.UNKNOWN

    /** Callback to receive battery level state change notifications. */
    private var mCallback: iBatteryLevelMonitorCallback? = null

    /**
     * Defaults to 10 samples per second with no callback, which gives a 100 ms sample period until
     * init is called again.
     */
    init {
        init(TpsDefs.TPS_DEFS_BATTERY_LEVEL_RATE.toDouble(), null)
    }

    val state: BatteryChargeState
        get() {
            return mState
        }

    /**
     * Updates state and triggers callback if there is a change, considering
     * hold-off counter.
     * @param newState
     */
    private fun setState(newState: BatteryChargeState) {
        // A change that arrives while the hold-off timer is running is dropped, not queued. A
        // later sample must report it again.
        if (newState != state && mHoldOffTimerMs == 0.0) {
            mState = newState
            // A switch to UNKNOWN starts no hold-off, so the next real state is delivered at once.
            if (newState != BatteryChargeState.UNKNOWN) {
                mHoldOffTimerMs = STATE_CHANGE_HOLDOFF_TIME_MS
            }

            // Called from inside addSample or reset after mState is updated, so the state property
            // already returns the new value.
            mCallback?.onBatteryChargeStateChanged(newState)
        }
    }

    /**
     * Connects this object to a callback and starts operations. Invoking this
     * function again resets and reconfigures this object.
     * @param sampleRate How many times samples can arrive per second.
     * @param callback A callback function object on which to deliver notifications.
     */
    fun init(sampleRate: Double, callback: iBatteryLevelMonitorCallback?) {
        debuggingLevel = TpsDebugging.TPS_DEBUG_LEVEL_VERBOSE
        if (sampleRate <= 0) {
            throw InvalidParameterException("The rate has to be greater than zero.")
        }

        mCallback = callback

        mHoldOffTimerMs = 0.0
        mState = BatteryChargeState.UNKNOWN
        // Example: a rate of 10 gives 100 ms, so the 30000 ms hold-off spans 300 samples.
        mSampleTimeMs = 1.0 / sampleRate * 1000.0
    }

    /**
     * Consumes a new sample of battery level. If the state changes outside
     * the debouncing hold-off window, the callback is generated immediately.
     * To force generation of callback, invoke reset() before adding the
     * battery level.
     * @param batteryLevelSample
     */
    fun addSample(batteryLevelSample: Short) {
        // Count down the hold-off timer by one sample period.
        if (mHoldOffTimerMs > 0.0) {
            // Time is counted in samples, not by a clock. Late or missing samples stretch the
            // hold-off.
            mHoldOffTimerMs -= mSampleTimeMs
        }

        // Clamp to zero after the countdown.
        if ((mHoldOffTimerMs) < 0) {
            // setState accepts a change only when the timer is exactly 0.0, so the timer must be
            // reset to zero here.
            mHoldOffTimerMs = 0.0
        }

        val newState: BatteryChargeState

        // Switch state based on different thresholds
        when (batteryLevelSample) {
            in BATTERY_LEVEL_FULL_MV..Short.MAX_VALUE -> {
                // Levels are in mV. 4046 and above is FULL, 3896 to 4045 is HIGH, 3750 to 3895 is
                // MEDIUM and 3680 to 3749 is LOW. Anything lower, including negative values, is
                // CRITICAL. CHARGING is never set by this class.
                newState = BatteryChargeState.FULL
            }
            in BATTERY_LEVEL_HIGH_MV..BATTERY_LEVEL_FULL_MV - 1 -> {
                newState = BatteryChargeState.HIGH
            }
            in BATTERY_LEVEL_MEDIUM_MV..BATTERY_LEVEL_HIGH_MV - 1 -> {
                newState = BatteryChargeState.MEDIUM
            }
            in BATTERY_LEVEL_LOW_MV..BATTERY_LEVEL_MEDIUM_MV - 1 -> {
                newState = BatteryChargeState.LOW
            }
            else -> {
                newState = BatteryChargeState.CRITICAL
            }
        }

        setState(newState)
    }

    /**
     * Registers a different battery level callback, does not change the state.
     * @param batteryLevelMonitorCallback
     */
    fun registerBatteryLevelMonitorCallback(batteryLevelMonitorCallback: iBatteryLevelMonitorCallback) {
        // Keeps the state and the hold-off timer. Unlike init, this does not accept a null
        // callback.
        mCallback = batteryLevelMonitorCallback
    }

    /**
     * Forces a reset of the counters. This will cause the next state change
     * to be delivered immediately.
     */
    fun reset() {
        mHoldOffTimerMs = 0.0
        // The timer is cleared first so that setState accepts UNKNOWN. The callback fires unless
        // the state was already UNKNOWN.
        setState(BatteryChargeState.UNKNOWN)
    }

    companion object {
        private const val BATTERY_LEVEL_FULL_MV = 4046
        private const val BATTERY_LEVEL_HIGH_MV = 3896
        private const val BATTERY_LEVEL_MEDIUM_MV = 3750
        private const val BATTERY_LEVEL_LOW_MV = 3680
        private const val STATE_CHANGE_HOLDOFF_TIME_MS = 30000.0
    }
}
