package com.elbefen.framework.android.framework.TpsDataChannel

import android.util.Log

/**
 * Turns SC samples into an electrodes state. At or above the threshold value means CONNECTED. A
 * change is applied only once the threshold period has passed since the last change.
 */
class TpsScPresenceMonitor
(private val mCallback: TpsScPresenceMonitorCallbacks?,
        sampleRate: Float, private val mPatientDetectThresholdValue: Float,
        private val mPatientDetectThresholdPeriod: Int) { // Persistent period of time over which Electrodes Not Connected is indicated as a result of no SC samples.
    // With a sample rate of 50, this is 20 ms.
    private val mSampleTime: Int  // Computed sample time (millisecond resolution)
    private var mSampleCountTimer: Int = 0
    val state: TpsElectrodesState
        get() = mState

    private var mState = TpsElectrodesState.NOT_CONNECTED


    init {
        // Compute sample time (millisecond resolution)
        mSampleTime = (1.0f / sampleRate * 1000.0f).toInt()
        reset()
    }

    private fun setState(newState: TpsElectrodesState) {
        val oldState = this.state
        if (newState !== oldState) {
            // A differing sample before the period has passed is dropped, not queued.
            if (hasThresholdPeriodElapsed()) {
                if (D) Log.d(TAG, "state change: " + oldState + "-->" + newState)
                mState = newState
                mSampleCountTimer = 0
                mCallback?.onTpsElectrodesStatesChanged(newState)
            }
        }
    }

    val isConnected: Boolean
        get() = TpsElectrodesState.CONNECTED === this.state

    private fun reset() {
        val defaultState = TpsElectrodesState.NOT_CONNECTED
        // Set directly, without reporting the change.
        mState = defaultState
        // Start with the threshold period already elapsed so the next state change is reported immediately.
        // Increment: if sampleTime is 20msec, then 500 samples is 10 seconds.
        mSampleCountTimer = mPatientDetectThresholdPeriod / mSampleTime + 1
        // Report unknown state on reset()...
        setState(TpsElectrodesState.UNKNOWN)
    }

    private fun hasThresholdPeriodElapsed(): Boolean {
        return mSampleCountTimer * mSampleTime >= mPatientDetectThresholdPeriod
    }

    fun processSample(newSample: Float) {
        // Time is counted in samples times mSampleTime, not by the clock.
        mSampleCountTimer++
        if (newSample >= mPatientDetectThresholdValue) {
            setState(TpsElectrodesState.CONNECTED)
        } else {
            setState(TpsElectrodesState.NOT_CONNECTED)
        }
    }

    companion object {
        private val D = false
        private val TAG = "TpsScPresenceMonitor"
    }
}
