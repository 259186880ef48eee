/*
 * Feeds byte streams from TpsFrameSource into the TPS parser and its packet framer, then checks
 * the sync, gap and completeness reports. One test sends a whole stream through
 * TpsProtocol.parseBytes and listens on iTpsParserCallbacks. The framer tests push bytes one at a
 * time into a TpsPacket through the add extension, and count sync losses and gaps in shared
 * fields. Those fields start at zero in each test because JUnit builds a new instance for every
 * test method.
 */
package com.elbefen.tpsjpl3.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
                // Only channel index 4 is kept, and each later call overwrites it, so the
                // assertion compares the last reading with the raw value the source encoded.
                if (channelIndex.toInt() == 4) conductance = channelData
            }
            override fun onDataGap(estimatedFrameCount: Long, estimatedTime: Long) {}
        }, false, TpsV2ProtocolSettings)
        // Dropping the first three bytes makes the stream begin inside a frame. The length passed
        // is the size of the trimmed copy, so the whole remainder is parsed.
        parser.parseBytes(bytes.copyOfRange(3, bytes.size), bytes.size - 3)
        assertEquals(0, syncLost)
        assertEquals(TpsParserState.TPS_PST_NORMAL, parser.parserState)
        assertEquals(source.conductanceRaw.toDouble(), conductance, 0.0)
    }

    /**
     * The frameCallbacks object below updates these counters, and each framer test reads them
     * after it has fed its bytes.
     */
    private var syncLost = 0
    private var gaps = 0
    private val frameCallbacks = object : iTpsFrameCallbacks {
        override fun onFrameSyncFound() {}
        override fun onFrameSyncLost() { syncLost++ }
        override fun onFrameReceived() {}
        override fun onPacketCompleted() {}
        override fun onFrameCountMismatch() {}
        override fun onDataGap(gapFrameCount: Long, gapDurationMs: Long) { gaps++ }
        override fun onShiftRegisterMismatch() {}
        override fun onFrameCountReceived(sentByTps: Int, wrongChecksumCount: Int) {}
        override fun onFrameTypeDetected(frameType: TpsFrame.FRAME_TYPE) {}
    }

    /**
     * Feeds the bytes one by one through addByte, so frame boundaries fall wherever the stream
     * puts them.
     */
    private fun TpsPacket.add(bytes: ByteArray) = bytes.forEach { addByte(it) }

    /** Settings with another frame length, given after the first frame, set the length that is read. */
    @Test
    fun newSettingsSetTheFrameLength() {
        val packet = TpsPacket(frameCallbacks, TpsV2ProtocolSettings)
        packet.add(TpsFrameSource(v2 = true).frames(10))
        // The settings change on the same packet partway through the stream. The V1 frames that
        // follow must be framed at their own length, and a sync-loss count of zero shows that they
        // are.
        packet.tpsProtocolSettings = TpsV1ProtocolSettings
        packet.add(TpsFrameSource().frames(10))
        assertEquals(0, syncLost)
    }

    /** Sync lost in normal state before any decrypted frame: the gap has no start, none is reported. */
    @Test
    fun aSyncLossWithNoLastGoodFrameReportsNoGap() {
        val source = TpsFrameSource()
        val packet = TpsPacket(frameCallbacks, TpsV1ProtocolSettings)
        packet.add(source.frames(5))
        // The state is set directly rather than reached by parsing.
        packet.parserState = TpsParserState.TPS_PST_NORMAL
        // Incrementing byte 6 of one frame corrupts it, so the framer loses sync once. The ten
        // clean frames after it let the framer resync without a gap.
        packet.add(source.nextFrame().also { it[6]++ })
        packet.add(source.frames(10))
        assertEquals(1, syncLost)
        assertEquals(0, gaps)
    }

    /** After clear() the serial number must arrive again before the info is complete. */
    @Test
    fun clearedDeviceInfoWaitsForTheSerialAgain() {
        val info = TpsDeviceInfo()
        // Indices 23 to 26 receive serial characters before clear(), so a false result can only
        // come from clear having dropped them.
        for (index in 23..26) info.setSNchars(index.toShort(), 0x3030)
        info.clear()
        // The config, NFR, revisions, battery level and four NFRD fields are all set after clear,
        // which leaves the serial as the part still missing.
        info.setConfig(0)
        info.setNFR(300)
        info.firmwareRevision = 20
        info.hardwareRevision = 1
        info.protocolRevision = 1
        info.setBatteryLevel(3950)
        for (field in intArrayOf(2, 3, 17, 27)) info.setNFRD(field.toShort(), 20)
        assertFalse(info.isComplete())
    }
}
