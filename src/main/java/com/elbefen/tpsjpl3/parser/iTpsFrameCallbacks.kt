/*
 * Listener for frame-level events: gaining or losing sync, received frames and packets, count
 * mismatches, data gaps and frame types.
 */
package com.elbefen.tpsjpl3.parser

interface iTpsFrameCallbacks {
    fun onFrameSyncFound()

    fun onFrameSyncLost()

    fun onFrameReceived()

    fun onPacketCompleted()

    fun onFrameCountMismatch()

    fun onDataGap(gapFrameCount: Long, gapDurationMs: Long)

    fun onShiftRegisterMismatch()

    fun onFrameCountReceived(sentByTps: Int, wrongChecksumCount: Int)

    fun onFrameTypeDetected(frameType: TpsFrame.FRAME_TYPE)
}
