/*
 * Data callback with separate events for an Int from onBitDetected and a Double heart rate.
 */
package com.elbefen.framework.api.listener

interface HeartRateListener : TpsDataListener {
    fun onBitDetected(bitDetected: Int)
    fun onHeartRate(heartRate: Double)
}
