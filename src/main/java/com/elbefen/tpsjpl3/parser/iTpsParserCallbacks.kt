/*
 * Listener for parser-level events, including each decoded value delivered with its Short channel
 * index.
 */
package com.elbefen.tpsjpl3.parser

interface iTpsParserCallbacks {
    fun onSyncLost()

    fun onSyncFound()

    fun onPacketCompleted()

    fun onDeviceDetected()

    fun onUnitLockedDown()

    fun onChannelData(channelIndex: Short, channelData: Double)

    fun onDataGap(estimatedFrameCount: Long, estimatedTime: Long)
}
