package com.elbefen.signalprocessing.tools.epochStats

import java.security.InvalidParameterException

/**
 * This class is providing utility to calculate/manage statistics over an epoch/window of time.
 * The statistics are always: mean, min, max over the window.
 * Session and epoch events are reported through an [EpochStatsManagerCB].
 *
 * To use the class, create the object, add samples for the desired stats.
 * The [EpochStatsManager] will add each value to the stat of its index in the current epoch and create the statistics mean, min, max.
 */
// EpochStatsManager constructor
// @param mCallback: EpochStatsManagerCB object used to callback methods.
// @param statsCount: number of stats to collect. Example : 6 if stat index are between 0 and 5 inclusive.
// @param tickRate: number of ticks per second.
// @param sessionDuration: limit the duration of the session in number of epochs.
// @param sessionBaselineDuration: Alter the duration of the first epoch. Other epochs are based on sessionEpochDuration.
// @param sessionEpochDuration: the duration of an epoch (session sub-part) in seconds.
class EpochStatsManager(
    private val mCallback: EpochStatsManagerCB,
    statsCount: Int,
    tickRate: Float,
    private val sessionDuration: Int, // In number of Epoch
    private val sessionBaselineDuration: Double, // Baseline duration in seconds
    private val sessionEpochDuration: Double // Epoch duration in seconds
) {
    companion object {

        /**
         * sessionDuration value meaning the session never finishes.
         */
        val INFINITE_SESSION_DURATION = -1
        /**
         * Enables debug printing.
         */
        private val D = false
        val EPOCH_STATS_ARRAY_INITIAL_SIZE = 10
        val EPOCH_STATS_ARRAY_GROW_SIZE = 10
        val BASELINE_EPOCH_INDEX = 0
        val FIRST_EPOCH_INDEX = 1
    }

    private var mEpochTickCount: Int = 0     // Used to calculate when an epoch has ended
    private var mBaseLineDurationInTickCounts: Int = 0
    private var mEpochDurationInTickCounts: Int = 0  // Number of ticks that define an epoch

     /**
      * -1 when the array has not been allocated.
      */
     val epochStatsArrayLength: Int
         get() = mTpsEpochStats?.let {
             synchronized(it) {
                 it.size
             }
         } ?: -1

    private var mSessionTickTime: Int = 0  // Used to track the duration of time from the point the session was configured
    private var mTpsEpochStats: Array<EpochStats>? = null

    private var mMillisecondsPerTick: Double = 0.0

    //  Keeps track of what Epoch we are in.
    //  Epoch 0 is the baseline
    //  When recording, Epoch 1 is the first Epoch of recording stats, Epoch 2 is the second, etc..,
    //  mEpochIndex is a reliable way (vs relying on when a callback happened) of knowing if we are currently in the base line portion of the session
    private var currentEpochIndex: Int = 0

    private var mState: STATES = STATES.INITIAL


    /**
     * Gets the baseline epoch index; only valid once the baseline epoch has completed.
     * @return the baseline epoch index.
     */
    private val baselineEpochIndex: Int
        get() {
            // Throws until the baseline epoch has ended.
            if (currentEpochIndex <= BASELINE_EPOCH_INDEX) {
                throw InvalidParameterException("mEpochIndex is expected to be greater than Globals.BASELINE_EPOCH_INDEX")
            }
            return BASELINE_EPOCH_INDEX
        }

    val isBaselineInProgress: Boolean
        get() = currentEpochIndex == BASELINE_EPOCH_INDEX && mState == STATES.COMPILING_BASELINE_STATS


    /**
     * Gets the session time
     * @return Time (in ms) of the session.
     */
    val sessionTime: Long
        get() = ticksToMilliseconds(mSessionTickTime.toLong()).toLong()


    /**
     * Gets the baseline EpochStats of this object.
     * @return the EpochStats of the baseline
     */
    // caller should call this once the baseline epoch has completed
    val baselineStats: EpochStats
        get() {
            val baselineEpochIndex = baselineEpochIndex
            return mTpsEpochStats?.let {
                synchronized(it) {
                    it[baselineEpochIndex]
                }
            } ?: throw NullPointerException("not initialized yet, mTpsEpochStats is null")
        }


    /**
     * Gets the current Epoch In Progress of this object.  This is the epoch that ticks are currently being collected for.
     * @return the EpochStats of the current epoch being collected
     */
    // caller should not assume that this epoch is complete.
    val currentEpochInProgressStats: EpochStats
        get() {
            return mTpsEpochStats?.let {
                synchronized(it) {
                    it[currentEpochIndex]
                }
            } ?: throw NullPointerException("not initialized yet, mTpsEpochStats is null")
        }


    /**
     * Durations are truncated to whole ticks. Example: 256 ticks/s with a 60 s baseline and 30 s
     * epochs gives 15360 and 7680 ticks and 3.90625 ms per tick.
     */
    fun setTickRate(tickRate: Float) {
        mMillisecondsPerTick = 1000.0 / tickRate
        mBaseLineDurationInTickCounts = (sessionBaselineDuration * tickRate).toInt()
        mEpochDurationInTickCounts = (sessionEpochDuration * tickRate).toInt()
    }

    private fun ticksToMilliseconds(tickCount: Long): Double {
        return tickCount * mMillisecondsPerTick
    }

    private fun millisecondsToTicks(milliseconds: Double): Double {
        return milliseconds / mMillisecondsPerTick
    }

    /**
     * resetAll sets INITIAL, so the state must be set after it. Callback order: onSessionStarted,
     * then onSessionEpochStarted(0).
     */
    fun startSession() {
        resetAll()
        mState = STATES.COMPILING_BASELINE_STATS
        mCallback.onSessionStarted()
        mCallback.onSessionEpochStarted(currentEpochIndex)
    }

    /**
     * Every epoch slot is cleared. INITIAL makes addSample drop samples.
     */
    fun resetAll() {
        currentEpochIndex = BASELINE_EPOCH_INDEX
        mEpochTickCount = 0
        mSessionTickTime = millisecondsToTicks(-sessionBaselineDuration * 1000).toInt()
        mState = STATES.INITIAL

        mTpsEpochStats?.forEach { it.resetStats() }
    }

    /**
     * Like resetAll, but it stays in baseline collection and makes no callbacks.
     */
    fun resetBaseline() {
        currentEpochIndex = BASELINE_EPOCH_INDEX
        mEpochTickCount = 0
        mSessionTickTime = millisecondsToTicks(-sessionBaselineDuration * 1000).toInt()
        mState = STATES.COMPILING_BASELINE_STATS

        mTpsEpochStats!![BASELINE_EPOCH_INDEX].resetStats()
    }

    fun motionDetectTrigger() {
        /*
         * Lets just assume things are cool, no need to bog down call stack with prechecks of states.
         * If exception thrown by code, find way to protect.
         */
        mTpsEpochStats?.get(currentEpochIndex)?.addMotionDetectEvent()
    }


    /**
     * Samples are kept only while compiling baseline or epoch stats.
     */
    fun addSample(statIndex: Int, sample: Double) {

        if (mState == STATES.COMPILING_BASELINE_STATS || mState == STATES.COMPILING_EPOCH_STATS)
            synchronized(mTpsEpochStats!!) {
                mTpsEpochStats?.get(currentEpochIndex)?.addSample(statIndex, sample)
            }
    }

    /**
     * Advances one tick. Only IDLE stops it, so ticks in INITIAL still move through epochs.
     */
    fun hit() {

        val epochDuration: Int

        // Check our current state.  if the current state is idle then do nothing
        if (mState == STATES.IDLE) return

        // Since we doing stats collection, lets figure out the duration of the epoch
        if (currentEpochIndex > BASELINE_EPOCH_INDEX) {
            epochDuration = mEpochDurationInTickCounts
        } else {
            epochDuration = mBaseLineDurationInTickCounts
        }

        mSessionTickTime++


        // Increase the tick count being accumulated on the current epoch and check if its time to
        // complete the epoch
        if (++mEpochTickCount >= epochDuration) {
            // The index moves before onSessionEpochStarted, so callbacks receive the new epoch's
            // index.
            currentEpochIndex += 1
            mEpochTickCount = 0

            if (mState == STATES.COMPILING_BASELINE_STATS) {
                mState = STATES.COMPILING_EPOCH_STATS
            }

            // An InvalidParameterException thrown by the callback is ignored here.
            try {
                if (D) println("mCallback.onEpochFinished( -1")
                // Always passes -1, not the finished epoch's index.
                mCallback.onSessionEpochFinished(-1)
            } catch (e: InvalidParameterException) {
            }


            // In an endless session the array grows when the new index reaches its end. Example:
            // 10 slots, index 10 grows it to 20.
            if (INFINITE_SESSION_DURATION == sessionDuration) {
                if (currentEpochIndex == mTpsEpochStats!!.size) {
                    growEpochStatsArray()
                }
                mCallback.onSessionEpochStarted(currentEpochIndex)
            } else if (currentEpochIndex > sessionDuration) {
                mCallback.onSessionFinished()
                // From here addSample drops samples, and currentEpochInProgressStats would index
                // past the end and throw.
                mState = STATES.IDLE
            } else {
                mCallback.onSessionEpochStarted(currentEpochIndex)
            }
        }


    }

    /**
     * New slots copy the channel count of slot 0; existing EpochStats objects are carried over as
     * they are.
     */
    private fun growEpochStatsArray() {
        if (D) println("growEpochStatsArray")

        val sizeBigger = mTpsEpochStats!!.size + EPOCH_STATS_ARRAY_GROW_SIZE
        synchronized(mTpsEpochStats!!) {
            var statChannelCount = 0

            mTpsEpochStats?.let {
              statChannelCount = it[0].statChannelCount
            }
            val oldArray = mTpsEpochStats!!
            mTpsEpochStats = Array(sizeBigger) { i ->
                if (i < oldArray.size) oldArray[i] else EpochStats(statChannelCount)
            }
        }

    }

    /**
     * Gets the index of the last completed Epoch of this object.  This is the last completed epoch
     * @return the Index of the last completed epoch.
     */
    val lastCompletedEpochIndex: Int
        get() {
            // Throws during baseline. Example: index 3 gives 2.
            if (currentEpochIndex <= BASELINE_EPOCH_INDEX) {
                throw InvalidParameterException("mEpochIndex is expected to be greater than Globals.BASELINE_EPOCH_INDEX")
            }
            return currentEpochIndex - 1
        }

    private val previousToLastCompletedEpochIndex:Int
        get() {
            // Needs index 2 or more. Example: index 2 gives 0, the baseline slot.
            if (currentEpochIndex <= FIRST_EPOCH_INDEX) {
                throw InvalidParameterException("mEpochIndex is expected to be greater than Globals.FIRST_EPOCH_INDEX")
            }
            return currentEpochIndex - 2
        }


    // Call this object when a session was started. and after an completed epoch (> baseline)
    // to get the EpochStats Object of the last completed epoch.
    val lastEpochStats: EpochStats
        get() {
            val lastCompletedEpochIndex = lastCompletedEpochIndex
            return mTpsEpochStats?.let {
                synchronized(it) {
                    it[lastCompletedEpochIndex]
                }
            } ?: throw NullPointerException("not initialized yet, mTpsEpochStats is null")
        }


    // Call this object when a session was started. and after an completed epoch (> baseline)
    // to get the EpochStats Object of the previous to last completed epoch.
    val previousToLastEpochStats: EpochStats
        get() {
            val previousToLastCompletedEpochIndex = previousToLastCompletedEpochIndex
            return mTpsEpochStats?.let {
                synchronized(it) {
                    it[previousToLastCompletedEpochIndex]
                }
            } ?: throw NullPointerException("not initialized yet, mTpsEpochStats is null")
        }
    init {
        mState = STATES.INITIAL

        // One slot for the baseline plus one per epoch, or a growable array when the session is
        // endless.
        mTpsEpochStats = Array(if (INFINITE_SESSION_DURATION == sessionDuration)
            EPOCH_STATS_ARRAY_INITIAL_SIZE
        else
            sessionDuration + 1) { EpochStats(statsCount) }

        // setTickRate must run first because resetAll divides by mMillisecondsPerTick.
        setTickRate(tickRate)
        resetAll()
    }
}
