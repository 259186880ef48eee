/*
 * Keeps a set of running Int counters that callers bump one at a time through the increment
 * methods, copy out as a snapshot with setStats, and zero all together with reset.
 */
package com.elbefen.tpsjpl3.parser

class TpsParserStats {
    var m_dwBytesParsed: Int = 0

    var m_dwFrameParsed: Int = 0

    var m_dwConsecutiveGoodFrames: Int = 0

    var m_dwPacketParsed: Int = 0

    var m_dwLostSyncCount: Int = 0

    var mTpsFrameCountRestarts: Int = 0

    /**
     * Zeroes every counter through the same method that later resets use.
     */
    init {
        reset()
    }

    fun incrementConsecutiveGoodFrames() {
        m_dwConsecutiveGoodFrames++
    }

    fun incrementFrameParsed() {
        m_dwFrameParsed++
    }

    fun incrementLostSyncCount() {
        m_dwLostSyncCount++
    }

    fun incrementPacketParsed() {
        m_dwPacketParsed++
    }

    /**
     * Adds a byte count rather than one; plain Int addition wraps silently if the total passes
     * Int.MAX_VALUE.
     */
    fun incrementBytesParsed(value: Int) {
        m_dwBytesParsed += value
    }

    fun incrementTpsFrameCountRestarts() {
        mTpsFrameCountRestarts++
    }

    /**
     * Copies outward: this object's counters are written into the given object and this one is
     * left unchanged, so passing a spare instance takes a snapshot.
     */
    fun setStats(stats: TpsParserStats) {
        stats.m_dwBytesParsed = this.m_dwBytesParsed
        stats.m_dwFrameParsed = this.m_dwFrameParsed
        stats.m_dwConsecutiveGoodFrames = this.m_dwConsecutiveGoodFrames
        stats.m_dwPacketParsed = this.m_dwPacketParsed
        stats.m_dwLostSyncCount = this.m_dwLostSyncCount
        stats.mTpsFrameCountRestarts = this.mTpsFrameCountRestarts
    }

    /**
     * Has to list every counter that setStats copies; a counter left out here would keep its value
     * across resets.
     */
    fun reset() {
        m_dwBytesParsed = 0
        m_dwFrameParsed = 0
        m_dwConsecutiveGoodFrames = 0
        m_dwPacketParsed = 0
        m_dwLostSyncCount = 0
        mTpsFrameCountRestarts = 0
    }
}
