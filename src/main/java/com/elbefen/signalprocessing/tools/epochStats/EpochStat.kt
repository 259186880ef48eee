/*
 * Keeps a running count, sum, maximum and minimum of double samples, and derives the mean from the
 * sum and count. The constructor calls reset, so a new instance and a reset one start from the
 * same seeds, and addSample then updates all four values in place.
 */
package com.elbefen.signalprocessing.tools.epochStats

class EpochStat {
    private var mSampleCount: Int = 0
    private var mSampleTotal: Double = 0.0
    private var mSampleMax: Double = 0.0
    private var mSampleMin: Double = 0.0

    val count: Int
        get() = mSampleCount

    val max: Double
        get() = mSampleMax

    val min: Double
        get() = mSampleMin

    /**
     * With no samples this is 0.0 / 0, so the mean is NaN until addSample has been called.
     */
    val mean: Double
        get() = mSampleTotal / mSampleCount

    init {
        reset()
    }

    fun addSample(newValue: Double) {
        mSampleTotal += newValue
        mSampleCount += 1
        // Reads the max getter, which returns mSampleMax, so this compares against the stored
        // maximum.
        if (newValue > max) mSampleMax = newValue
        if (newValue < min) mSampleMin = newValue
    }

    fun reset() {
        mSampleCount = 0
        mSampleTotal = 0.0
        // The seeds sit at opposite extremes, so the first sample replaces both max and min. For
        // example, after addSample(-3.0) both hold -3.0.
        mSampleMax = -java.lang.Double.MAX_VALUE
        mSampleMin = java.lang.Double.MAX_VALUE
    }

    override fun toString(): String {
        var toStr = "  mSampleCount = " + mSampleCount
        toStr += ", mSampleTotal = " + mSampleTotal
        toStr += ", mSampleMax = " + mSampleMax
        toStr += ", mSampleMin = " + mSampleMin

        toStr += ", getMean() = " + mean

        toStr = "\nEpochStat.toString() :$toStr"
        return toStr
    }


}
