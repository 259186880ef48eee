/*
 * Frame rules for 8-byte frames whose byte 6 carries a sequence number. A frame is valid only if
 * its number directly follows the last one recorded, and this state is shared by every user of the
 * singleton.
 */
package com.elbefen.tpsjpl3.parser

object TpsV2ProtocolSettings : ITpsProtocolSettings {

    /**
     * A value of -1 means no frame has been processed yet, so the next expected number is 0.
     */
    private var lastProcessedFrameNumber = -1

    override fun isFrameNumberValid(tpsFrame: TpsFrame): Boolean{
        val frameNumber = getFrameNumber(tpsFrame)
        // The frame number wraps around after 255
        val expectedFrameNumber = if (lastProcessedFrameNumber + 1 > 255) 0 else lastProcessedFrameNumber + 1
        return frameNumber == expectedFrameNumber
    }

    override fun onFrameProcessed(tpsFrame: TpsFrame){
        lastProcessedFrameNumber = getFrameNumber(tpsFrame)
    }

    override fun resetSynchronization() {
        lastProcessedFrameNumber = -1
    }

    private fun getFrameNumber(tpsFrame: TpsFrame): Int {
        // toUByte keeps byte values 128–255 positive; otherwise they would come out negative.
        return tpsFrame.m_packetBytes!![6].toUByte().toInt()
    }

    override val frameBytesCount: Int
        get() = 8

    override val frameOffsetRrDataFromEnd: Int
        get() = 5

    override val frameOffsetRrIndexFromEnd: Int
        get() = 3

}
