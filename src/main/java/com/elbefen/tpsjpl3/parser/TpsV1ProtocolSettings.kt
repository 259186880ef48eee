/*
 * Frame rules for 7-byte frames: every frame number is accepted, so the processing and resync
 * hooks have nothing to track.
 */
package com.elbefen.tpsjpl3.parser

object TpsV1ProtocolSettings : ITpsProtocolSettings {
    override fun isFrameNumberValid(tpsFrame: TpsFrame): Boolean{
        return true
    }

    override val frameBytesCount: Int
        get() = 7

    override val frameOffsetRrDataFromEnd: Int
        get() = 4

    override val frameOffsetRrIndexFromEnd: Int
        get() = 2

    override fun onFrameProcessed(tpsFrame: TpsFrame) {
    }

    override fun resetSynchronization() {
    }
}
