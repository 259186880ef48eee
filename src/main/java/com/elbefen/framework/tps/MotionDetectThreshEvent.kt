/*
 * Pairs a threshold value with the time it applies from. The one-argument constructor stamps the
 * current time, and toString lists both fields by reflection.
 */
package com.elbefen.framework.tps

import java.util.Date

import org.apache.commons.lang3.builder.ToStringBuilder

class MotionDetectThreshEvent {
    var mTimestamp: Date
    var mThresHoldValue: Double = 0.0

    constructor(newThreshValue: Double) {
        mTimestamp = Date()
        mThresHoldValue = newThreshValue
    }

    constructor(timestamp: Date, newThreshValue: Double) {
        mTimestamp = timestamp
        mThresHoldValue = newThreshValue
    }

    override fun toString(): String {
        return ToStringBuilder.reflectionToString(this)
    }
}
