/*
 * Receives each motion state change the detector reports to the application.
 */
package com.elbefen.signalprocessing.algo.motionDetect

interface MotionDetectCallbacks {
    fun onMotionDetectStateChange(state: Algorithm.MOTIONSTATE)
}
