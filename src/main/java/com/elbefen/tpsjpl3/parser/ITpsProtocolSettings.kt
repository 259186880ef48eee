/*
 * Describes one frame protocol's byte count, RR field offsets and frame-number checks, so frame
 * handling can vary by protocol.
 */
package com.elbefen.tpsjpl3.parser

@Suppress("EmptyFunctionBlock")
interface ITpsProtocolSettings {
    fun onFrameProcessed(tpsFrame: TpsFrame)
    fun resetSynchronization()
    fun isFrameNumberValid(tpsFrame: TpsFrame): Boolean

    val frameBytesCount : Int
    val frameOffsetRrDataFromEnd : Int
    val frameOffsetRrIndexFromEnd : Int
}
