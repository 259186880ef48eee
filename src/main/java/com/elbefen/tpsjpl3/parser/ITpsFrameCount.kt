package com.elbefen.tpsjpl3.parser

/**
 * Gives your application a hint of how many frames were sent and how many
 * were received.
 */
@Suppress("EmptyFunctionBlock")
interface ITpsFrameCount {
    /**
     * Reports the frames counted by the device and by the app, along with lost and
     * checksum-rejected frames.
     */
    fun onFrameCountReceived(sentByTps: Int, receivedByApp: Int, lost: Int, wrongByChecksum: Int)
}
