/*
 * Translates motion-detector state changes into wrapper callbacks: MOVE or SPIKE starts a motion
 * event, and QUIET following MOVE or SPIKE ends it. The last state is kept on the wrapper so that
 * the end event is raised only on that transition.
 */
package com.elbefen.framework.android.framework.TpsDataChannel.callback

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperCallbacks
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperConstant
import com.elbefen.signalprocessing.algo.motionDetect.Algorithm
import com.elbefen.signalprocessing.algo.motionDetect.MotionDetectCallbacks

//Callback used to propagate the callback event...
internal class CtrlMotionDetectCallback(
    private val mTpsDataWrapperCB: TpsDataWrapperCallbacks,
    private val mTpsDataWrapper: TpsDataWrapper
) : MotionDetectCallbacks {

    /**
     * Notify a change in the motion detect state
     */
    override fun onMotionDetectStateChange(state: Algorithm.MOTIONSTATE) {
        when (state) {
            Algorithm.MOTIONSTATE.MOVE,
            Algorithm.MOTIONSTATE.SPIKE -> {
                // Fires on every MOVE or SPIKE report, including MOVE right after SPIKE, and
                // passes the wrapper's current motion event counter; this class never changes that
                // counter.
                mTpsDataWrapperCB.onMotionDetectEventStarted(mTpsDataWrapper.motionEventCounter)
                // Motion during a baseline switches the recording state to the baseline
                // motion-detect event; outside a baseline the recording state is left alone.
                if (mTpsDataWrapper.isBaselineInProgress) {
                    mTpsDataWrapper.recordingState =
                        TpsDataWrapperConstant.SessionRecordingState.APP_REC_ST_BASELINE_MOTION_DETECT_EVENT
                }
            }
            Algorithm.MOTIONSTATE.QUIET -> {
                // Example: the sequence MOVE, QUIET, QUIET yields one ended event, because the
                // second QUIET sees QUIET as the last state.
                if (mTpsDataWrapper.mLastMotionDetectState == Algorithm.MOTIONSTATE.MOVE || mTpsDataWrapper.mLastMotionDetectState == Algorithm.MOTIONSTATE.SPIKE)
                    mTpsDataWrapperCB.onMotionDetectEventEnded()
            }
            else -> {
            }
        }
        // Stored only after handling, so the QUIET branch compares against the previous state and
        // not the current one; states in the else branch also overwrite it.
        mTpsDataWrapper.mLastMotionDetectState = state
    }
}
