/*
 * Changes the window mean comparison so that any current mean at or above the temperature
 * threshold returns 1, while lower means use the base class's rounded comparison.
 */
package com.elbefen.signalprocessing.tools.epochStats

/**
 * overlap comparison class for temperature
 */
class SlideWindowManagerTemperature(samplingRate: Int, windowDuration: Float, overlap: Float, comparePrecision: Int, slideWindowManagerListener: SlideWindowManager.SlideWindowManagerListener, slideWindowManagerLogListener: SlideWindowManager.SlideWindowManagerLogListener) :
        SlideWindowManager(samplingRate, windowDuration, overlap, comparePrecision, slideWindowManagerListener, slideWindowManagerLogListener) {

    override fun compare(a: Double, b: Double): Int {
        // b is the current window's mean and a the previous one. With b=32.4 and a=33.0 the base
        // comparison would return -1, but this returns 1.
        return if (b >= TEMPERATURE_THRESHOLD_GOOD) {
            1
        } else super.compare(a, b)
    }

    companion object {
        private const val TEMPERATURE_THRESHOLD_GOOD = 32.0f
    }
}
