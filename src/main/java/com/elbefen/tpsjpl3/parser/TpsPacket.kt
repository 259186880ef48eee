/*
 * Parses a stream of frames that each carry one round-robin field, an index with a 16-bit value,
 * and builds device information, frame counts and data-gap reports from them. The base decryption
 * class supplies the current field, checksum count and frame buffer, and this class layers a
 * parser state machine on top. In the waiting-fields state the fields fill a temporary device info
 * until it is complete, and it is then copied once into the live device info. In the normal state
 * the device frame count is checked and battery samples are fed to the monitor. Lost sync or a
 * frame count mismatch marks a gap as pending, and the next normal frame measures that gap against
 * saved context snapshots and reports it through the callback.
 */
package com.elbefen.tpsjpl3.parser

import com.elbefen.TTLString
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_APP_FLAGS
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_BATT_LEVEL
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_CONFIG
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_CPU_USAGE_CNT
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_EMPTY
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_FRAME_COUNT
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_LD_CNT
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_NFR
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_NFRD
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_PROT
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_RAW_BATT_LEVEL
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_REV
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN1
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN2
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN3
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN4
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_STACK_REMAINING_CNT

/**
 * All members used below are created in the constructor, so the `!!` getters only hold once
 * construction has finished; the frame-handling entry points are synchronized on this instance.
 */
class TpsPacket : TpsDecryption {

    /**
     * Context of the frame stream being parsed: it holds the local frame count, frame time,
     * expected device frame count and parser state.
     */
    private var m_currentPacketContext: TpsPacketContext? = null
    /**
     * Snapshot taken whenever a received device frame count matches; it is the start point for a
     * gap caused by a frame count mismatch.
     */
    private var m_lastKnownGoodReceived: TpsPacketContext? = null

    /**
     * Both gap flags are set by the sync-lost and mismatch handlers and are cleared only in
     * resolveGap.
     */
    private var m_gapPendingFrameCountMismatch: Boolean = false
    private var m_gapPendingFrameSync: Boolean = false
    /**
     * These last battery values are kept only for the debug printout.
     */
    private var m_TPS_RR_INDEX_BATT_LEVEL: Short = 0
    private var m_TPS_RR_INDEX_RAW_BATT_LEVEL: Short = 0
    /**
     * Snapshot taken after every normal frame whose data is decrypting; it is the start point for
     * a gap caused by lost frame sync.
     */
    private var m_lastKnownGoodContext: TpsPacketContext? = null
    private var m_deviceInfo: TpsDeviceInfo? = null
    /**
     * Fields are collected here while waiting, and m_deviceInfo receives a copy only once all of
     * them are present.
     */
    private var m_TempDeviceInfo: TpsDeviceInfo? = null
    /**
     * Receives battery samples in both the waiting-fields and the normal state.
     */
    private var m_BatteryLevelMonitor: BatteryLevelMonitor? = null

    var debugShowTpsBattRawValue: Boolean = false
    var debugShowTpsParserStateInfo: Boolean = false
    var debugShowTpsCpuUsageInfo: Boolean = false
    var debugShowTpsStackUsageInfo: Boolean = false
    var debugShowTpsLdCnt: Boolean = false

    val deviceType: TpsDeviceInfo.DEVICE_TYPE
        get() = if (frameType == FRAME_TYPE.FRAME_TYPE_TPS)
            TpsDeviceInfo.DEVICE_TYPE.DEVICE_TYPE_TPS
        else
            TpsDeviceInfo.DEVICE_TYPE.DEVICE_TYPE_UNKNOWN

    val batteryLevel: Short
        get() = m_deviceInfo!!.getBatteryLevel()

    val firmwareRevision: Short
        get() = m_deviceInfo!!.firmwareRevision

    val hardwareRevision: Short
        get() = m_deviceInfo!!.hardwareRevision

    val localFrameCount: Long
        get() = m_currentPacketContext!!.localFrameCount

    val nfr: Double
        get() = m_deviceInfo!!.getNfr()

    var debugShowTpsAppFlasg: Boolean = false
        private set

    /**
     * The parser state is stored inside the current context, so copying that context into a
     * snapshot copies the state too.
     */
    var parserState: Int
        get() = m_currentPacketContext!!.m_packetState.state
        set(newState) {
            m_currentPacketContext!!.m_packetState.state = newState
        }

    val frameTime: Long
        get() = m_currentPacketContext!!.frameTime

    /**
     * True while either a frame count mismatch gap or a sync-lost gap still waits to be resolved.
     */
    val isGapPending: Boolean
        get() {
            if (m_gapPendingFrameCountMismatch)
                return true
            return if (m_gapPendingFrameSync) true else false
        }

    // we have all frame data from device and all data are decrypted
    val isComplete: Boolean
        get() {
            // Complete means the device info, the current context and the decryption readiness
            // check all report true.
            if (m_deviceInfo!!.isComplete())
                if (m_currentPacketContext!!.isComplete &&
                    isReadyToDecrypt()
                )
                    return true
            return false
        }

    /**
     * The base class is constructed first, and only then does initializeMembers create the
     * contexts and device infos that the getters rely on.
     */
    constructor(parentObject: iTpsFrameCallbacks, tpsProtocolSettings: ITpsProtocolSettings) : super(parentObject, tpsProtocolSettings) {
        initializeMembers(parentObject)
    }

    /**
     * Setting the level pushes it to both device infos and all three contexts, so it must not be
     * called before initializeMembers has run.
     */
    override var debuggingLevel: Int
        get() = super.debuggingLevel
        set(newVal) {
            super.debuggingLevel = newVal
            m_deviceInfo!!.debuggingLevel = newVal
            m_TempDeviceInfo!!.debuggingLevel = newVal
            m_currentPacketContext!!.debuggingLevel = newVal
            m_lastKnownGoodContext!!.debuggingLevel = newVal
            m_lastKnownGoodReceived!!.debuggingLevel = newVal
        }

    /**
     * Sets the debug flags, creates fresh contexts, device infos and battery monitor, and resets
     * the decryption fields in the base class.
     */
    private fun initializeMembers(parentObject: iTpsFrameCallbacks) {

        debugShowTpsBattRawValue = false
        debugShowTpsParserStateInfo = false
        debugShowTpsCpuUsageInfo = false
        debugShowTpsStackUsageInfo = false
        debugShowTpsAppFlasg = false
        debugShowTpsLdCnt = false

        m_callback = parentObject
        m_gapPendingFrameCountMismatch = false
        m_gapPendingFrameSync = false
        m_currentPacketContext = TpsPacketContext()
        m_lastKnownGoodContext = TpsPacketContext()
        m_lastKnownGoodReceived = TpsPacketContext()
        m_TempDeviceInfo = TpsDeviceInfo()
        m_deviceInfo = TpsDeviceInfo()
        m_BatteryLevelMonitor = BatteryLevelMonitor()
        // The monitor is set up with the battery level rate from TpsDefs and a null second
        // argument.
        m_BatteryLevelMonitor!!.init(TpsDefs.TPS_DEFS_BATTERY_LEVEL_RATE.toDouble(), null)

        clearDecryptionFields()
    }

    fun setDebugShowTpsAppFlags(newVal: Boolean) {
        debugShowTpsAppFlasg = newVal
    }

    //*****************************************************************************
    //*****************************************************************************
    // Public APIs or this class

    // resetables fields: m_TempDeviceInfo

    fun setInitialState() {
        // Only the temporary device info is cleared; m_deviceInfo keeps its data, so if it is
        // already complete the waiting state will not copy into it again.
        m_TempDeviceInfo!!.clear()
    }

    fun registerBatteryLevelMonitorCallback(batteryLevelMonitorCallback: iBatteryLevelMonitorCallback) {
        m_BatteryLevelMonitor!!.registerBatteryLevelMonitorCallback(batteryLevelMonitorCallback)
    }

    fun registerFrameCountCallback(frameCountCallback: ITpsFrameCount) {
        mFrameCountCallback = frameCountCallback
    }

    fun getChannelNFRD(channel: Short): Double {
        return m_deviceInfo!!.getChannelNFRD(channel)
    }

    /**
     * Fills the caller's object with a copy and returns whether that copy has every required
     * field.
     */
    fun getDeviceInfo(deviceInfo: TpsDeviceInfo): Boolean {
        deviceInfo.copyFrom(m_deviceInfo!!)
        return deviceInfo.isComplete()
    }

    //*****************************************************************************
    //*****************************************************************************
    // Private functions of this class
    private fun DebugInfoPrintoutPrint() {
        // Nothing is printed unless parser state tracing is enabled.
        if (!debugShowTpsParserStateInfo)
            return

        val battMillivolts = m_TPS_RR_INDEX_BATT_LEVEL / 1000.0

        tpsTraceVerbose("\n------------------------------------------------------------------------------\n")
        tpsTraceVerbose("Debugging Informations\n")
        tpsTraceVerbose(
            "TPS_RR_INDEX_RAW_BATT_LEVEL (SAR6 counts) : %d (counts)\n",
            m_TPS_RR_INDEX_RAW_BATT_LEVEL
        )
        tpsTraceVerbose(
            "TPS_RR_INDEX_BATT_LEVEL                   : %d (counts), %6.3f millivolts\n",
            m_TPS_RR_INDEX_BATT_LEVEL, battMillivolts
        )
        tpsTraceVerbose("------------------------------------------------------------------------------\n")
    }

    private fun DebugInfoPrintoutHit() {
        // The printout only happens once the base class's current time has reached 1000.
        if (getCurrentTime() >= 1000)
            DebugInfoPrintoutPrint()
    }

    // reports the size of a pending data gap to the callback
    fun resolveGap() {
        // Both deltas start from the current context and have a start point subtracted; if both
        // gap flags are set, both subtractions are applied in the same call.
        var frameCountDelta = m_currentPacketContext!!.frameCount
        var timeStamDelta = m_currentPacketContext!!.frameTime
        // The flag is saved before it is cleared below, so the sync-lost branch can still tell
        // whether a mismatch gap needs reporting.
        val gapPendingFrameCountMismatch = m_gapPendingFrameCountMismatch

        // One Gap indication is caused by FC mismatch, the other one is due to frame sync lost
        if (m_gapPendingFrameCountMismatch) {
            frameCountDelta -= m_lastKnownGoodReceived!!.frameCount
            timeStamDelta -= m_lastKnownGoodReceived!!.frameTime

            m_gapPendingFrameCountMismatch = false

            if (debugShowTpsParserStateInfo)
                tpsTraceInfo("*** Resolved GAP due to FC mismatch *****\n")
        }

        // we have lost frame sync, but we can use the last known good context as start point
        if (m_gapPendingFrameSync) {
            // Without a complete last known good context the gap has no start to measure from, so
            // it is dropped; a frame count mismatch gap resolved above is still reported.
            if (m_lastKnownGoodContext!!.isComplete) {
                frameCountDelta -= m_lastKnownGoodContext!!.frameCount
                timeStamDelta -= m_lastKnownGoodContext!!.frameTime

                m_gapPendingFrameSync = false

                if (debugShowTpsParserStateInfo)
                    tpsTraceInfo("*** Resolved GAP due to frame sync lost *****\n")
            } else {
                if (debugShowTpsParserStateInfo)
                    tpsTraceInfo("*** Cannot resolve GAP due to frame sync lost as we don't have last known context *****\n")
                m_gapPendingFrameSync = false
                // With no mismatch gap and no usable start point, nothing is reported to the
                // callback.
                if (!gapPendingFrameCountMismatch) return
            }
        }

        // A negative delta means the 16-bit device frame count wrapped, so 65536 is added back.
        // For example, last good 65530 and current 4 give -65526 + 65536 = 10.
        if (frameCountDelta < 0)
            frameCountDelta += 65536

        if (debugShowTpsParserStateInfo) {
            tpsTraceInfo("----- frameCountDelta     : %d frames\n", frameCountDelta)
            tpsTraceInfo("----- timeStamDelta       : %ld milliseconds\n", timeStamDelta)
        }

        // Expected frames are elapsed seconds times the NFR, for example 2000 ms at an NFR of 50
        // gives 100.0.
        val timeStamInSeconds = timeStamDelta / 1000.0
        val calculatedFrameDelta = timeStamInSeconds * m_deviceInfo!!.getNfr()

        // now we have the expected framecount; check difference to received framecount
        // if the difference is 4% or more, the frame count calculated from the elapsed time is used
        var diffPercent = calculatedFrameDelta - frameCountDelta
        if (diffPercent < 0.0)
            diffPercent *= -1.0

        // The difference is relative to the expected count: received 97 against 100 gives 3%, so
        // 97 is kept, while received 90 gives 10%, so 100 is reported instead. If the expected
        // count is 0 and the received count is not, the result is infinite and 0 is reported; 0
        // against 0 gives NaN, which is not at least 4, so 0 is kept.
        diffPercent = diffPercent / calculatedFrameDelta * 100.0

        if (debugShowTpsParserStateInfo)
            tpsTraceInfo("----- Difference         : %6.3f%%\n", diffPercent)

        if (diffPercent >= 4.00)
            frameCountDelta = calculatedFrameDelta.toLong()

        // The callback receives the frame count and the elapsed milliseconds of the gap.
        m_callback!!.onDataGap(frameCountDelta, timeStamDelta)
    }

    // Packet context will be cleared when we lose frame sync
    @Synchronized
    override fun processSyncLost() {
        if (debugShowTpsParserStateInfo)
            tpsTraceError("TpsPacket::processSyncLost()\n")

        // The base class handles the loss first; only after that is this packet's frame count
        // cleared and the gap marked.
        super.processSyncLost()

        // frame sync lost, clear the framecount
        m_currentPacketContext!!.clearFrameCount()

        // a gap is only pending if the parser was in normal state
        if (parserState == TpsParserState.TPS_PST_NORMAL)
            m_gapPendingFrameSync = true

        m_callback!!.onFrameSyncLost()
    }

    @Synchronized
    override fun processFrame() {
        // Every frame runs these steps in a fixed order: count the frame, evaluate its field by
        // state, notify the callback, decrypt, take the snapshot, notify the settings, then let
        // the base class drop the frame.
        var rr_Index: Short
        var rr_Data: Short

        INVARIANTS()
        // The count is incremented before the trace below, so the printed local frame count
        // includes this frame.
        m_currentPacketContext!!.incrementFrameCount()

        rr_Data = RR_Data
        rr_Index = RR_Index.toShort()

        // Frames whose index is the empty marker are not traced.
        if (debugShowTpsParserStateInfo && TPS_RR_INDEX_EMPTY != rr_Index) {
            tpsTraceVerbose(
                "%06d --- %-30s(0x%02X)(%03d) = 0x%04X",
                localFrameCount.toInt(),
                TpsRoundRobinSchedulerFields.toString(rr_Index),
                rr_Index,
                rr_Index,
                rr_Data
            )
        }

        // other parser states do no frame evaluation
        if (parserState == TpsParserState.TPS_PST_WAITING_FIELDS) {
            processFramefromPST_WAITING_FIELDS()
        } else if (parserState == TpsParserState.TPS_PST_NORMAL) {
            processFrameFromPST_NORMAL()
        }

        // The callback is told about every frame, whatever the parser state.
        m_callback!!.onFrameReceived()

        // Decryption runs after the field is evaluated, so the decryption state checked below
        // reflects this frame.
        processDecryption()

        // in normal state with decrypted data the current context becomes the last known good one
        val isNormal = parserState == TpsParserState.TPS_PST_NORMAL
        val isDecrypted = (getDecryptionState() == TpsDecryptionState.TPS_DECST_DECRYPTING)
        if (isNormal && isDecrypted) {
            // copy current parser state - including framecount and frame timer
            m_lastKnownGoodContext!!.CopyFrom(m_currentPacketContext!!)
        }


        // The settings object is handed this packet after the snapshot and before the base class
        // removes the frame.
        tpsProtocolSettings.onFrameProcessed(this)
        // The frame's fields, fast channel and frame number are all read above; only now is the
        // frame dropped from the buffer, which moves any following bytes to the front.
        super.processFrame()
    }

    //*****************************************************************************
    //*****************************************************************************
    //
    // Frame data is processed in these states
    //
    //*****************************************************************************
    //*****************************************************************************

    private fun INVARIANTS() {
    }

    /**
     * Each frame carries one field, so the device info fills up across many frames in any order;
     * fields not listed here are ignored.
     */
    private fun processFramefromPST_WAITING_FIELDS() {
        var rr_Index: Short
        var rr_Data: Short

        rr_Data = RR_Data
        rr_Index = RR_Index.toShort()

        // find all required parameters
        if (rr_Index == TPS_RR_INDEX_BATT_LEVEL) {
            m_TempDeviceInfo!!.setBatteryLevel(rr_Data)
            m_BatteryLevelMonitor!!.addSample(rr_Data)
        } else if (rr_Index == TPS_RR_INDEX_NFR) {
            m_TempDeviceInfo!!.setNFR(rr_Data)
        } else if (rr_Index == TPS_RR_INDEX_REV) {
            // The low byte of the value is the hardware revision and the high byte is the firmware
            // revision, each read as unsigned 0 to 255.
            m_TempDeviceInfo!!.hardwareRevision = ((RR_DataLowByte.toInt() and 0xFF).toShort())
            m_TempDeviceInfo!!.firmwareRevision = ((RR_DataHighByte.toInt() and 0xFF).toShort())
        } else if (rr_Index == TPS_RR_INDEX_PROT) {
            m_TempDeviceInfo!!.protocolRevision = rr_Data
        } else if (rr_Index == TPS_RR_INDEX_FRAME_COUNT) {
            // The expected device frame count is stored here so that the normal state can compare
            // later frame count fields against it.
            m_currentPacketContext!!.deviceFrameCount = RR_Data
        } else if (rr_Index == TPS_RR_INDEX_APP_FLAGS) {
            m_TempDeviceInfo!!.setAppFlags(rr_Data)
        } else if (rr_Index == TPS_RR_INDEX_LD_CNT) {
            m_TempDeviceInfo!!.setLdCnt(rr_Data)
        } else if (rr_Index == TPS_RR_INDEX_NFRD) {
            // The value is split into its low byte and its high byte, for example 0x0A32 gives
            // 0x32 and 0x0A.
            m_TempDeviceInfo!!.setNFRD(
                (rr_Data.toInt() and 0xFF).toShort(),
                (rr_Data.toInt() shr 8 and 0xFF).toShort()
            )
        } else if (rr_Index == TPS_RR_INDEX_CONFIG) {
            m_TempDeviceInfo!!.setConfig(rr_Data)
        } else if (rr_Index == TPS_RR_INDEX_SN1 || rr_Index == TPS_RR_INDEX_SN2 || rr_Index == TPS_RR_INDEX_SN3 || rr_Index == TPS_RR_INDEX_SN4) {
            // The index is passed on so that each of the four serial number fields can be stored
            // in its own place.
            m_TempDeviceInfo!!.setSNchars(rr_Index, rr_Data)
        }

        // are all fields received
        if (m_TempDeviceInfo!!.isComplete()) {
            // The copy happens only once; later completions of the temporary info are ignored
            // while m_deviceInfo is still complete.
            if (!m_deviceInfo!!.isComplete()) {
                m_deviceInfo!!.copyFrom(m_TempDeviceInfo!!)
                if (debugShowTpsParserStateInfo) {
                    val s = TTLString()
                    m_deviceInfo!!.toString(s)
                    tpsTraceInfo("%s\n", s.get()!!)
                }
            }
        }
    }

    private fun processFrameFromPST_NORMAL() {
        // Any pending gap is resolved before the field is handled, with the current context's
        // counts as the end point.
        if (isGapPending)
            resolveGap()

        val rr_Data = RR_Data
        val rr_Index = RR_Index.toShort()

        // find all required parameters
        if (rr_Index == TPS_RR_INDEX_BATT_LEVEL) {
            // Filter data via input filter
            m_BatteryLevelMonitor!!.addSample(rr_Data)

            // The monitor gets the sample first, and then the device info stores the raw value.
            m_deviceInfo!!.setBatteryLevel(rr_Data)

            m_TPS_RR_INDEX_BATT_LEVEL = rr_Data
            if (debugShowTpsBattRawValue) {
                DebugInfoPrintoutHit()
                tpsTraceInfo("TPS_RR_INDEX_BATT_LEVEL            : %+05dmV\n", rr_Data)
            }
        } else if (rr_Index == TPS_RR_INDEX_STACK_REMAINING_CNT) {
            if (debugShowTpsStackUsageInfo)
                tpsTraceInfo(
                    "TPS_RR_INDEX_STACK_REMAINING_CNT   : %d\n",
                    rr_Data
                )
        } else if (rr_Index == TPS_RR_INDEX_CPU_USAGE_CNT) {

            if (debugShowTpsCpuUsageInfo) {
                // The low byte is the current usage and the high byte is the minimum, for example
                // 0x1E50 gives a current of 80 and a minimum of 30.
                val cpuCurrentusage = rr_Data.toInt() and 0xFF
                val cpuMinusage = rr_Data.toInt() shr 8 and 0xFF
                tpsTraceInfo(
                    "TPS_RR_INDEX_CPU_USAGE_CNT  current: %d, min: %d\n",
                    cpuCurrentusage, cpuMinusage
                )
            }
        } else if (rr_Index == TPS_RR_INDEX_FRAME_COUNT) {
            // FC check
            val deviceFrameCount = (RR_Data.toInt() and 0xFFFF).toShort()
            // If the count differs from the expected one, the mismatch handler runs and the early
            // return skips both the snapshot and the frame count callback.
            if (m_currentPacketContext!!.deviceFrameCount != deviceFrameCount) {
                processFrameCountMismatch(deviceFrameCount.toInt())

                return
            }

            // frame count matches: remember the current context
            m_lastKnownGoodReceived!!.CopyFrom(m_currentPacketContext!!)

            onFrameCountReceived(deviceFrameCount)
        } else if (rr_Index == TPS_RR_INDEX_RAW_BATT_LEVEL) {
            // The raw value is stored only when raw battery tracing is enabled, because only the
            // printout uses it.
            if (debugShowTpsBattRawValue) {
                m_TPS_RR_INDEX_RAW_BATT_LEVEL = rr_Data
                DebugInfoPrintoutHit()
                tpsTraceInfo("BATT --- RAW: %+05d\n", rr_Data)
            }
        }
    }

    /**
     * Clears the local frame count, marks a mismatch gap for the next normal frame, and tells the
     * callback.
     */
    @Synchronized
    private fun processFrameCountMismatch(receivedFrameCount: Int) {

        if (debugShowTpsParserStateInfo) {
            tpsTraceError("TpsPacket::processFrameCountMismatch()\n")
            tpsTraceInfo("---getFrameCount()              = %d\n", m_currentPacketContext!!.frameCount)
            tpsTraceInfo("---TPS_RR_INDEX_FRAME_COUNT  = %d\n", receivedFrameCount)
        }

        // clear the frame count and mark a gap as pending
        m_currentPacketContext!!.clearFrameCount()

        m_gapPendingFrameCountMismatch = true

        // FC mismatch, notify the callback
        m_callback!!.onFrameCountMismatch()
    }

    @Synchronized
    override fun processSyncFound() {
        if (debugShowTpsParserStateInfo)
            tpsTraceInfo("TpsPacket::processSyncFound()\n")

        // The base class handles the found sync first, and the callback is notified afterwards.
        super.processSyncFound()

        // notify the callback that frame sync was found
        m_callback!!.onFrameSyncFound()
    }

    private fun onFrameCountReceived(framesSentByTps: Short) {
        // The count is passed as unsigned 0 to 65535, so a stored short of -1 becomes 65535,
        // together with the base class's wrong checksum count; nothing is called if no callback is
        // set.
        m_callback?.onFrameCountReceived(framesSentByTps.toInt() and 0xFFFF, mWrongChecksumCount)
    }

}
