package com.elbefen.signalprocessing.tools.epochStats

/**
 * The class manages overlapping sliding windows for calculating average values of a stream of floats and make decisions through comparison of successive average values
 */
open class SlideWindowManager(samplingRate: Int, windowDuration: Float, overlap: Float, comparePrecision: Int, private val mSlideWindowManagerListener: SlideWindowManagerListener?, private val mSlideWindowManagerLogListener: SlideWindowManagerLogListener?) {

    private var mRingBufferCount = 0
    private var mSampleWindows: Array<SampleWindow?>? = null
    private val mWindowParamList: MutableList<WindowParam> = ArrayList()
    private var mCurrentWindowParam = 0

    // logging
    private var mSampleCount: Long = 0
    private val mPrecision: Int
    /**
     * Per-slot countdown of samples before the next window opens; only the slot at mLastWindow is
     * read or changed.
     */
    private val mNextShift: IntArray
    /**
     * -1 in both marks that no sample has been added yet.
     */
    private var mFirstWindow = -1
    private var mLastWindow = -1

    /**
     * Entries are used in turn, one per new window. With samplingRate 10, windowDuration 0.5 and
     * overlap 0.4 this gets (5, 3, 2, 3, -1) and builds size/shift 5/3, 5/3, 4/2, 4/2.
     */
    private fun generateWindowParamList(windowDuration: Int, approxShift: Int, fractionalIndexRemainder: Int, exactModulus: Int, windowSizeCorrection: Int) {
        // the first entries use the unadjusted window size and shift
        for (idxPreModulus in 0 until fractionalIndexRemainder) {
            val windowParam = WindowParam()
            windowParam.windowSize = windowDuration
            windowParam.shift = approxShift
            mWindowParamList.add(windowParam)
        }

        // the remaining entries, up to and including exactModulus, use the corrected window size and shift
        if (fractionalIndexRemainder <= exactModulus) {
            var idxPostModulus = fractionalIndexRemainder
            while (true) {
                val windowParam = WindowParam()
                windowParam.windowSize = windowDuration + windowSizeCorrection
                windowParam.shift = approxShift + windowSizeCorrection
                mWindowParamList.add(windowParam)
                if (idxPostModulus == exactModulus) {
                    break
                }
                idxPostModulus++
            }
        }
    }

    /**
     * @param data float of the values acquired to process
     */
    fun addSample(data: Float) {
        if (mSampleWindows == null) {
            return
        }
        // -3 stays when no window became ready on this sample, which leaves the log text empty.
        var currentWindow = -3
        var currentWindowMean = 0.0f
        if (mLastWindow == -1 || mFirstWindow == -1) {
            // first run, initialization
            mFirstWindow = 0
            mLastWindow = 0
            mCurrentWindowParam = 0
            val windowParam = mWindowParamList[mCurrentWindowParam]
            val lastSampleWindow = mSampleWindows!![mLastWindow]
            lastSampleWindow?.reset(windowParam.windowSize)
            // Starting at shift - 1 makes the next window open exactly shift samples later; a
            // shift of 0 or 1 opens one on every sample.
            mNextShift[mLastWindow] = windowParam.shift - 1
        } else {
            // normal operation
            val nextShift = mNextShift[mLastWindow]
            // At zero the next ring slot is reset and reused as the newest window, and the window
            // parameters advance cyclically.
            if (nextShift <= 0) {
                // new windows found... test and reset
                mLastWindow = (mLastWindow + 1) % mRingBufferCount
                mCurrentWindowParam = (mCurrentWindowParam + 1) % mWindowParamList.size
                val windowParam = mWindowParamList[mCurrentWindowParam]
                val lastSampleWindow = mSampleWindows!![mLastWindow]
                lastSampleWindow?.reset(windowParam.windowSize)
                mNextShift[mLastWindow] = windowParam.shift - 1
            } else {
                mNextShift[mLastWindow] = nextShift - 1
            }
        }

        // Live windows run from mFirstWindow to mLastWindow; after mLastWindow wraps they span the
        // end of the ring and then its start.
        if (mLastWindow < mFirstWindow) {
            // This is symbolic of the windows crossing end of list, so fill the rest of the list
            for (i in mFirstWindow until mSampleWindows!!.size) {
                val window = mSampleWindows!![i]
                window?.addSample(data)
                if (window != null && window.isReady) {
                    // The mean is read only for the log line; without a log listener it stays 0.
                    currentWindowMean = if (mSlideWindowManagerLogListener != null) {
                        window.mean
                    } else {
                        0.0f
                    }
                    // When several windows are ready on one sample, the last one visited sets
                    // currentWindow.
                    currentWindow = output(i)
                }
            }

            // then fill from the beginning based upon current window position
            for (i in 0..mLastWindow) {
                val window = mSampleWindows!![i]
                window?.addSample(data)
                if (window != null && window.isReady) {
                    currentWindowMean = if (mSlideWindowManagerLogListener != null) {
                        window.mean
                    } else {
                        0.0f
                    }
                    currentWindow = output(i)
                }
            }
        } else {
            // normal state to fill list from mFirstWindow to mCurrentWindow
            var i = mFirstWindow
            while (i <= mLastWindow) {
                val window = mSampleWindows!![i]
                window?.addSample(data)
                if (window != null && window.isReady) {
                    currentWindowMean = if (mSlideWindowManagerLogListener != null) {
                        window.mean
                    } else {
                        0.0f
                    }
                    currentWindow = output(i)
                }
                i++
            }
        }
        // One log line per sample; otherInfo holds mean and result only when a window was ready.
        if (mSlideWindowManagerLogListener != null) {
            val windowEnd: String = if (currentWindow != -3) {
                "mean:$currentWindowMean:result:$currentWindow"
            } else ""
            val lastSampleWindow = mSampleWindows!![mLastWindow]
            val windowSize = lastSampleWindow!!.mWindowSize
            mSlideWindowManagerLogListener.onLog(mSampleCount,data, windowSize, mNextShift[mLastWindow], windowEnd)
        }
        mSampleCount++
    }

    /**
     * Returns 1 when b, the current mean, is larger than a after rounding both to mPrecision
     * decimals, -1 when smaller, 0 when equal. With precision 2, a = 1.234 and b = 1.236 become
     * 123 and 124, giving 1.
     */
    protected open fun compare(a: Double, b: Double): Int {
        // mPrecision is clamped to 0..4 in init, so the index stays in range.
        val decMultiplier = intArrayOf(1, 10, 100, 1000, 10000)
        return java.lang.Long.compare(Math.round(b * decMultiplier[mPrecision]), Math.round(a * decMultiplier[mPrecision]))
    }

    /**
     * Returns 100 when this window or the one in the preceding slot is not ready, so no comparison
     * is made. After a comparison the preceding window is reset and the oldest live index moves
     * forward by one.
     */
    private fun output(currentWindow: Int): Int {
        val previousSampleWindow = getPreviousSampleWindow(currentWindow)
        return if (previousSampleWindow == null || !previousSampleWindow.isReady) {
            100
        } else {
            val currentSampleWindow = mSampleWindows!![currentWindow]
            if (currentSampleWindow == null || !currentSampleWindow.isReady) {
                100
            } else {
                val result = compare(previousSampleWindow.mean.toDouble(), currentSampleWindow.mean.toDouble())
                if (mSlideWindowManagerListener != null) {
                    mSlideWindowManagerListener.onMeanComparisonResult(result, currentSampleWindow.mean, previousSampleWindow.mean)
                }
                previousSampleWindow.reset()
                mFirstWindow = (mFirstWindow + 1) % mRingBufferCount
                result
            }
        }
    }

    /**
     * Slot 0 wraps to the last slot; an index past the array gives null.
     */
    private fun getPreviousSampleWindow(currentWindow: Int): SampleWindow? {
        return if (currentWindow <= 0) {
            mSampleWindows!![mSampleWindows!!.size - 1]
        } else if (currentWindow < mSampleWindows!!.size) {
            mSampleWindows!![currentWindow - 1]
        } else {
            null
        }
    }

    /**
     * interface to handle different routines at the end of processing
     */
    interface SlideWindowManagerListener {
        /**
         * return the result of the comparison and the current and past mean
         *
         * @param result      result of mean comparison
         * @param currentMean current mean
         */
        fun onMeanComparisonResult(result: Int, currentMean: Float, prevMean: Float)
    }

    /**
     * interface to handle different logging routines
     */
    interface SlideWindowManagerLogListener {
        /**
         * @param no          current position in the array
         * @param data        most recent sample value added to the list
         * @param windowSize  the size of the current window
         * @param shift       samples left before the next window starts
         * @param otherInfo   any other information to display on the line
         */
        fun onLog(no: Long, data: Float, windowSize: Int, shift: Int, otherInfo: String)

        /**
         * @param err any error information that happened during the process
         */
        fun onError(err: String)
    }

    inner class WindowParam {
        var windowSize = 0
        var shift = 0
    }

    /**
     * @param overlap           should be between 0.f and 1.0f
     * @param comparePrecision how many decimal places needed to use for compare
     */
    init {
        var overlap = overlap
        // Overlap outside [0, 1) falls back to 0; an overlap of 1 would make the shift zero.
        overlap = if (overlap >= 1.0f || overlap < 0.0f) {
            0.0f
        } else {
            overlap
        }
        // Clamped to 0..4 to match the multipliers in compare.
        mPrecision = if (comparePrecision >= 0) {
            if (comparePrecision > 4) {
                4
            } else {
                comparePrecision
            }
        } else {
            0
        }

        // the number of samples in the given duration
        val windowDurationF = samplingRate * windowDuration
        // calculate the actual window duration size based on the sampling rate and window duration
        val exactWindowDuration = Math.round(windowDurationF)

        // approximate number of overlapping samples
        val approxOverlap = Math.round(windowDurationF * overlap)
        // actual shift per window: window duration minus approximate overlap
        val approxShift = exactWindowDuration - approxOverlap

        // the exactFractionalRemainder remainder is the remainder of the modulus of the sampling rate divided by the approximate shift distance
        val exactFractionalRemainder = samplingRate % approxShift
        // the exactModulus is the integer quotient of the sampling rate divided by the approximate shift distance
        val exactModulus: Int = (samplingRate / approxShift)
        // the index remainder is the modulus minus (shift - fractional remainder), plus one.
        val idxFractionalRemainder = exactModulus - (approxShift - exactFractionalRemainder) + 1

        // generate the pattern of window sizes and shifts used in turn for new windows
        generateWindowParamList(exactWindowDuration, approxShift, idxFractionalRemainder, exactModulus, -1)

        // the number of windows to keep in memory
        mRingBufferCount = if (approxShift <= 1) exactWindowDuration + 3 else (exactWindowDuration + 1) / (approxShift - 1) + 2
        // At 10 Hz with windowDuration 2 and overlap 0.5, exactWindowDuration is 20 and
        // approxShift 10, so (20 + 1) / 9 + 2 = 4 slots.
        mSampleWindows = arrayOfNulls(mRingBufferCount)
        mNextShift = IntArray(mRingBufferCount)
        for (i in mSampleWindows!!.size downTo 1) {
            // Every slot is filled here, so the ring holds no null after construction; windows are
            // later reset rather than recreated.
            mSampleWindows!![i - 1] = SampleWindow(exactWindowDuration + 1)
        }
        // -1 makes the first addSample call run the initialization branch.
        mFirstWindow = -1
        mLastWindow = -1
    }
}
