package com.elbefen.signalprocessing

import com.elbefen.signalprocessing.algo.motionDetect.Algorithm
import com.elbefen.signalprocessing.algo.motionDetect.Algorithm.MOTIONSTATE
import com.elbefen.signalprocessing.algo.motionDetect.MotionDetectCallbacks
import com.elbefen.signalprocessing.tools.epochStats.EpochStatsManager
import com.elbefen.signalprocessing.tools.epochStats.EpochStatsManagerCB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SignalProcessingTest {
    private val epochsStarted = mutableListOf<Int>()
    private var sessionsFinished = 0
    private val callbacks = object : EpochStatsManagerCB {
        override fun onSessionStarted() {}
        override fun onSessionEpochStarted(epochId: Int) { epochsStarted.add(epochId) }
        override fun onSessionEpochFinished(epochId: Int) {}
        override fun onSessionFinished() { sessionsFinished++ }
    }

    /** A 60 s baseline at 256 ticks a second: session time starts at -60 s, also after a baseline reset. */
    @Test
    fun sessionTimeStartsOneBaselineBeforeZero() {
        val manager = EpochStatsManager(callbacks, 1, 256f, 2, 60.0, 30.0)
        manager.startSession()
        assertEquals(-60_000L, manager.sessionTime)
        repeat(256) { manager.hit() }
        assertEquals(-59_000L, manager.sessionTime)
        manager.resetBaseline()
        assertEquals(-60_000L, manager.sessionTime)
    }

    /** A two-epoch session reports each epoch's start once, then its end; a new session starts empty. */
    @Test
    fun epochsStartOnceAndANewSessionStartsEmpty() {
        val manager = EpochStatsManager(callbacks, 1, 1f, 2, 1.0, 1.0)
        manager.startSession()
        manager.hit()
        manager.addSample(0, 5.0)
        manager.hit()
        manager.hit()
        assertEquals(listOf(0, 1, 2), epochsStarted)
        assertEquals(1, sessionsFinished)

        manager.startSession()
        manager.hit()
        assertEquals(0, manager.currentEpochInProgressStats.getStats(0).count)
    }

    /** Zero readings now and then, with real ones between, do not stop motion detection. */
    @Test
    fun sporadicZeroAccelerationKeepsDetecting() {
        val algorithm = Algorithm(object : MotionDetectCallbacks {
            override fun onMotionDetectStateChange(state: MOTIONSTATE) {}
        }, 128, 0.9, 0.2, 75f, false, true)
        repeat(10) {
            algorithm.processXYZ(0, 0, 128)
            algorithm.processXYZ(0, 0, 0)
        }
        assertNotEquals(MOTIONSTATE.ACC_ZERO, algorithm.processXYZ(0, 0, 128))
    }
}
