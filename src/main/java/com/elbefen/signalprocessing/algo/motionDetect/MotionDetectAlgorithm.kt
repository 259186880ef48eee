/*
 * Adds a refractory window to the detector. After a reported MOVE or SPIKE, later state changes
 * are still applied but not reported until refractoringPeriod milliseconds pass, and motion inside
 * the window restarts it. When the window runs out while the state is QUIET, Detect reports that
 * state once. Reported MOVE and SPIKE transitions are counted.
 */
package com.elbefen.signalprocessing.algo.motionDetect

class MotionDetectAlgorithm(parent: MotionDetectCallbacks, countsPerG: Int, alpha: Double, sensitivity: Double, acceRate: Float, includeSpikes: Boolean, useSensitivity: Boolean, refractoringPeriod: Int) : Algorithm(parent, countsPerG, alpha, sensitivity, acceRate, includeSpikes, useSensitivity) {
    /**
     * Window length in milliseconds; 0 turns all filtering off.
     */
    var refractoringPeriod: Int = 0
    /**
     * Time of the last reported or extending motion event; 0 means no window is open, so the first
     * change is reported.
     */
    private var mSystemTimeAtEvent: Long = 0
    var motionEventCounter = 0
        private set

    init {
        this.refractoringPeriod = refractoringPeriod
        resetMotionEventCounter()

        if (D) {
            System.out.println("mRefractoringPeriod: " + this.refractoringPeriod)
        }
    }

    fun resetMotionEventCounter() {
        motionEventCounter = 0
    }

    override fun Detect(n: Double): Algorithm.MOTIONSTATE {
        val eRetval = super.Detect(n)

        val mCycleCallbackTime = System.currentTimeMillis()
        val elapsed = mCycleCallbackTime - mSystemTimeAtEvent

        // Keep consuming "motion events", however if elapsed timer is still running, don't provide motion event notifications
        // Repeat that for as long as there is "motion effort"

        // Refractoring period ended ?
        if (refractoringPeriod != 0 && Algorithm.MOTIONSTATE.QUIET == eRetval) {
            // Reports the QUIET state once the window has run out, then clears the timestamp so
            // this happens once per window.
            if (mSystemTimeAtEvent != 0L && elapsed >= refractoringPeriod) {
                if (D) {
                    System.out.println("Notifying end of the refractoring period ( " + eRetval + ")")
                }
                mSystemTimeAtEvent = 0
                mParent.onMotionDetectStateChange(state)
            }
        }

        if (refractoringPeriod != 0 && elapsed < refractoringPeriod) {
            // Motion seen inside the window restarts it from now, so continuous effort keeps
            // notifications muted.
            if (Algorithm.MOTIONSTATE.SPIKE == eRetval || Algorithm.MOTIONSTATE.MOVE == eRetval) {
                mSystemTimeAtEvent = mCycleCallbackTime
            }
        }

        return eRetval
    }

    override fun SetStateAndThrow(eState: Algorithm.MOTIONSTATE) {
        val mCycleCallbackTime = System.currentTimeMillis()
        val elapsed = mCycleCallbackTime - mSystemTimeAtEvent

        if (state != eState) {
            SetState(eState)

            // Inside the window the new state is kept but not reported or counted.
            if (refractoringPeriod != 0 && elapsed < refractoringPeriod) {
                return
            }

            if (Algorithm.MOTIONSTATE.SPIKE == eState || Algorithm.MOTIONSTATE.MOVE == eState) {
                motionEventCounter++
                mSystemTimeAtEvent = mCycleCallbackTime
            }

            // Forward state to application
            mParent.onMotionDetectStateChange(state)

            if (D) {
                System.out.println("State: " + eState + "(non-filtered), elapsed: " + elapsed + ", mMotionEventCounter: " + motionEventCounter)
            }
        }
    }

    companion object {
        private val D = false
    }
}
