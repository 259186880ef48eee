package com.elbefen.signalprocessing.tools.epochStats

/**
 * This class is to collect sample by relying on windowing size rather than epoching sample into
 * time based.
 */
// SampleWindow constructor
// @param windowSize: length of the window in sample unit
class SampleWindow (windowSize:Int) {
    var mWindowSize: Int = 0
    private var mTotal: Double = 0.0
    private var mCount: Int = 0
    private var mMax: Float = 0.0f
    private var mMin: Float = 0.0f


    /**
     * A window of size 0 is never ready.
     */
    val isReady: Boolean
        get() = mWindowSize != 0 && mCount == mWindowSize

    /**
     * An empty window reports 0 instead of NaN.
     */
    val mean: Float
        get() = if (mCount <= 0) 0f else (mTotal / mCount).toFloat()

    init {
        reset(windowSize)
    }

    /**
     *
     * @param windowSize  : length of the window by number of sample.
     */

    fun reset(windowSize: Int) {
        // Changing the size also discards the collected samples.
        mWindowSize = windowSize
        reset()
    }

    fun reset() {
        mTotal = 0.0
        mCount = 0
        mMax = java.lang.Float.MIN_VALUE
        mMin = java.lang.Float.MAX_VALUE
    }

    /**
     * Add another sample to the average calculation if the active window is not over.
     * @param value 	 : Sample to add
     * @return 		     : true if the sample was added, false if the window is already full.
     */
    fun addSample(value:Float): Boolean {
        // A window size of 0 rejects every sample. A negative size is never matched, so that
        // window takes samples without limit.
        if (mCount == mWindowSize) return false
        mTotal += value.toDouble()
        mCount += 1
        if (mMax < value) mMax = value
        if (mMin > value) mMin = value

        return true
    }

}
