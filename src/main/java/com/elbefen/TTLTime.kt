/*
 * Counts time as System.currentTimeMillis() scaled by 1000 / clockResolution, which with the fixed
 * 1000 is plain milliseconds. It measures against a start stored at construction; reading
 * currentTime moves that start, so elapsed then counts from that read.
 */
package com.elbefen

class TTLTime {
    private var mCLKRES: Double = clockResolution.toDouble()
    private var time: Long = 0
    constructor() {
        init()
        time = currentTime
    }
    fun getTime(): Long {
        return time
    }
    private val lowLevelCurrentTime: Long
        private get() = if (0.0 == mCLKRES) 0L else (System.currentTimeMillis() * 1000.0 / mCLKRES).toLong()
    val currentTime: Long
        get() {
            time = lowLevelCurrentTime
            return time
        }
    val elapsed: Long
        get() {
            return getElapsed(lowLevelCurrentTime)
        }

    internal fun init(): Boolean {
        mCLKRES = clockResolution.toDouble()
        return !(0.0 == mCLKRES)
    }
    fun getElapsed(t1: Long): Long {
        // Created at 5000 and read at 5250, elapsed gives 250.
        return t1 - time
    }

    private val clockResolution:Long
        get() {
            return 1000
        }

}
