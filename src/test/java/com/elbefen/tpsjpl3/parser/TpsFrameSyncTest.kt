package com.elbefen.tpsjpl3.parser

import org.junit.Assert.assertEquals
import org.junit.Test
import tpsdevice.TpsFrameSource

class TpsFrameSyncTest {
    /** A BLE (V2) stream that starts mid-frame keeps sync and delivers its readings. */
    @Test
    fun aStreamThatStartsMidFrameKeepsSync() {
        val source = TpsFrameSource(v2 = true)
        val bytes = source.frames(1000)
        var syncLost = 0
        var conductance = 0.0
        val parser = TpsProtocol(object : iTpsParserCallbacks {
            override fun onSyncLost() { syncLost++ }
            override fun onSyncFound() {}
            override fun onPacketCompleted() {}
            override fun onDeviceDetected() {}
            override fun onUnitLockedDown() {}
            override fun onChannelData(channelIndex: Short, channelData: Double) {
                if (channelIndex.toInt() == 4) conductance = channelData
            }
            override fun onDataGap(estimatedFrameCount: Long, estimatedTime: Long) {}
        }, false, TpsV2ProtocolSettings)
        parser.parseBytes(bytes.copyOfRange(3, bytes.size), bytes.size - 3)
        assertEquals(0, syncLost)
        assertEquals(TpsParserState.TPS_PST_NORMAL, parser.parserState)
        assertEquals(source.conductanceRaw.toDouble(), conductance, 0.0)
    }
}
