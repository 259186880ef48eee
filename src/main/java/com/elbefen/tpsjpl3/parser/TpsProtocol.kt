package com.elbefen.tpsjpl3.parser

import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ACC_DATA1
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ACC_DATA2
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_APP_FLAGS
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_BVP_BIAS
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ENC_SEED2
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_RAW_SC
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_RAW_TEMP
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SC
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_TEMP
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.AlgBVPtoHR
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHeartRateCallback
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHrvMetricsCallback

class TpsProtocol(parentObject: iTpsParserCallbacks,
                  isRawBvpChannelData: Boolean = false,
                  tpsProtocolSettings: ITpsProtocolSettings)  : TpsDebugging(), iTpsFrameCallbacks, iHeartRateCallback {

    var isRawBvpChannelData: Boolean = isRawBvpChannelData
    private var tpsProtocolSettings: ITpsProtocolSettings = tpsProtocolSettings
    var isHeartRateAlgEnabled: Boolean = false
    internal var m_Packet: TpsPacket? = null
    internal var m_ACC_DATA1: Short = 0

    private var m_ACC_DATA1_set: Boolean = false
    private var m_BVP_BIAS: Short = 0
    private var m_HRBVPAlgo: AlgBVPtoHR? = null
    private var m_Stats: TpsParserStats? = null
    @Volatile private var m_abortParsing: Boolean = false
    private var m_parserCallbacks: iTpsParserCallbacks? = null
    private var m_tempCallback: iTpsTemperatureCallback? = null
    private var m_tempUnit: TpsTemperatureUnit.TEMPERATUREUNIT? = null
    private var mFrameCountCallback: ITpsFrameCount? = null
    private var mLastFrameCountSentByTps: Int = 0

    init {
        initMembers(parentObject)
    }

    // parser state 3: frame sync found and a complete packet received
    val isDetected: Boolean
        get() = TpsParserState.TPS_PST_NORMAL == m_Packet!!.parserState

    val batteryLevel: Short
        get() = m_Packet!!.batteryLevel

    /**
     * @brief Provide summary of PacketParser's current state.
     * @return PacketParser's current state
     */
    val parserState: Int
        get() = m_Packet!!.parserState


    /**
     * @brief Accessor for the current frameCount stored in m_Packet
     * @return The current frame count in the frame counter (from onFrameReceived())
     */
    val localFrameCount: Long
        get() = m_Packet!!.localFrameCount


    /**
     * Enable/disable debugging output; the level is also passed on to the packet parser.
     * @param newVal The new debugging level
     */
    override var debuggingLevel: Int
        get() = super.debuggingLevel
        set(newVal) {
            super.debuggingLevel = newVal

            // This setter may run before initMembers, so it creates the packet itself if needed;
            // initMembers then keeps that instance.
            if (m_Packet == null) {
                m_Packet = TpsPacket(this, tpsProtocolSettings)
            }

            m_Packet!!.debuggingLevel = newVal
        }


    var debugShowChecksumInfo: Boolean
        get() = m_Packet!!.m_debugShowChecksumInfo
        set(newVal) {
            m_Packet!!.m_debugShowChecksumInfo = newVal
        }


    var debugShowTpsBattRawValue: Boolean
        get() = m_Packet!!.debugShowTpsBattRawValue
        set(newVal) {
            m_Packet!!.debugShowTpsBattRawValue = newVal
        }


    var debugShowTpsParserStateInfo: Boolean
        get() = m_Packet!!.debugShowTpsParserStateInfo
        set(newVal) {
            m_Packet!!.debugShowTpsParserStateInfo = newVal
        }


    var debugShowTpsCpuUsageInfo: Boolean
        get() = m_Packet!!.debugShowTpsCpuUsageInfo
        set(newVal) {
            m_Packet!!.debugShowTpsCpuUsageInfo = newVal
        }


    var debugShowTpsStackUsageInfo: Boolean
        get() = m_Packet!!.debugShowTpsStackUsageInfo
        set(newVal) {
            m_Packet!!.debugShowTpsStackUsageInfo = newVal
        }

    // current version
    val version: Int
        get() = 0x1030006


    /**
     * Initialize the new TpsPacket object
     */
    private fun initMembers(parentObject: iTpsParserCallbacks) {
        m_HRBVPAlgo = AlgBVPtoHR()
        // 300 is a placeholder NFR until a complete packet supplies the real one in
        // onFrameReceived.
        m_HRBVPAlgo!!.hrInit(TpsDefs.TPS_DEFAULT_BVP_SAMPLE_RATE)
        isHeartRateAlgEnabled = true

        if (m_Packet == null) {
            m_Packet = TpsPacket(this, tpsProtocolSettings)
        }
        m_Stats = TpsParserStats()
        m_ACC_DATA1 = 0
        m_ACC_DATA1_set = false
        m_BVP_BIAS = 0
        m_parserCallbacks = parentObject
        m_tempCallback = null
        m_abortParsing = false

        resetStats()
    } // initMembers()

    override fun onFrameTypeDetected(ft: TpsFrame.FRAME_TYPE) {
        m_parserCallbacks!!.onDeviceDetected()
    }

    override fun onFrameCountReceived(sentByTps: Int, wrongChecksumCount: Int) {

        // A count that is not above the previous one, including a repeat, is taken as a wrap of
        // the 16-bit TPS counter.
        if (mLastFrameCountSentByTps >= sentByTps) {
            m_Stats!!.incrementTpsFrameCountRestarts()
        }
        mLastFrameCountSentByTps = sentByTps

        var senByTpsFromConnection = getSenByTpsFromConnection(sentByTps)
        // Keep adding restarts until the reconstructed count is not below the frames parsed, so
        // the lost-frame difference passed to the callback is never negative.
        while (senByTpsFromConnection - m_Stats!!.m_dwFrameParsed < 0) {
            m_Stats!!.incrementTpsFrameCountRestarts()
            senByTpsFromConnection = getSenByTpsFromConnection(sentByTps)
        }

        if (mFrameCountCallback != null) {
            mFrameCountCallback!!.onFrameCountReceived(sentByTps, m_Stats!!.m_dwFrameParsed,
                    senByTpsFromConnection - m_Stats!!.m_dwFrameParsed, wrongChecksumCount)
        }
    }

    // the TPS frame counter wraps at 65536
    private fun getSenByTpsFromConnection(sentByTps: Int): Int {
        // With 2 restarts and sentByTps 10 this gives 2 * 65536 + 10 = 131082.
        return m_Stats!!.mTpsFrameCountRestarts * 65536 + sentByTps
    }


    /**
     * One should call registerTemperatureCallback to register for temperature output.
     * Pass in an address to the object that inherits from iTpsTemperatureCallback.
     * Client code should then override the onTemperatureData method.
     *
     * @param clientCB pointer to client object that overrides iTpsTemperatureCallback.onTemperatureData
     */
    fun registerTemperatureCallback(clientCB: iTpsTemperatureCallback, unit: TpsTemperatureUnit.TEMPERATUREUNIT) {
        m_tempCallback = clientCB
        m_tempUnit = unit
    } // registerTemperatureCallback()


    fun registerTpsParserCallbacks(clientCB: iTpsParserCallbacks) {
        m_parserCallbacks = clientCB
    } // registerTpsParserCallbacks()


    fun registerHR_Callback(parent: iHeartRateCallback) {
        m_HRBVPAlgo!!.registerHR_Callback(parent)
    }


    fun registerHRV_MetricsCallback(parent: iHrvMetricsCallback) {
        m_HRBVPAlgo!!.registerHRV_MetricsCallback(parent)
    }


    fun registerBatteryLevelMonitorCallback(batteryLevelMonitorCallback: iBatteryLevelMonitorCallback) {
        m_Packet!!.registerBatteryLevelMonitorCallback(batteryLevelMonitorCallback)
    }


    fun registerFrameCountCallback(frameCountCallback: ITpsFrameCount) {
        mFrameCountCallback = frameCountCallback
    }


    /**
     * @brief Allow another thread to cause the processing of an incoming byte stream to stop.
     */
    fun abortParsing() {
        m_abortParsing = true
    } // abortParsing()

    // CALLBACK FUNCTIONS FROM PACKET PARSER CLASS
    /**
     * @brief This function lets the parent class know that frame with expected ID was found.
     */
    @Synchronized
    public override fun onFrameReceived() {
        m_Stats!!.incrementConsecutiveGoodFrames()
        m_Stats!!.incrementFrameParsed()


        // Sync moves 1 -> 2 after 32 consecutive good frames, then 2 -> 3 on the first complete
        // packet. onFrameSyncLost drops back to 1 and onFrameCountMismatch to 2.
        when (m_Packet!!.parserState) {
            // acquiring frame sync
            TpsParserState.TPS_PST_WAITING_FRAME_SYNC ->

                //
                // We are finding frame sync, looking for a sequence of N consecutive good frames
                //
                if (m_Packet!!.consecutiveGoodFrames >= 32) {
                    m_Packet!!.parserState = TpsParserState.TPS_PST_WAITING_FIELDS
                }// if we've seen all the packets we need for sync

            // frame sync found
            TpsParserState.TPS_PST_WAITING_FIELDS -> {
                //
                // We need to wait for a frame sync with a "packet complete" marker
                //
                if (m_Packet!!.isComplete) {
                    m_Packet!!.parserState = TpsParserState.TPS_PST_NORMAL

                    val nfr = m_Packet!!.nfr
                    // Replaces the placeholder of 300 set in initMembers with the device's NFR,
                    // once it is known.
                    m_HRBVPAlgo!!.hrInit(nfr.toInt())  // let the heart rate algorithm know the NFR value

                    onPacketCompleted()
                }
            }

            // synced, handling incoming data
            TpsParserState.TPS_PST_NORMAL -> {
                val addrNum = m_Packet!!.RR_Index.toShort()
                val addrData = m_Packet!!.RR_Data

                if (addrNum == TPS_RR_INDEX_ENC_SEED2) {
                    // packet complete marker
                    onPacketCompleted()
                } else if (addrNum == TPS_RR_INDEX_APP_FLAGS
                        && (addrData.toInt() and TpsDefs.TPS_DEFS_APP_FLAGS_LD) == TpsDefs.TPS_DEFS_APP_FLAGS_LD) {
                    // system state reports that read access is not allowed

                    if (m_parserCallbacks != null) {
                        m_parserCallbacks!!.onUnitLockedDown()
                    }
                }
            }
        }// switch:parserState

        // decryption states 2 and 3 wait for the decryption fields, state 4 decrypts
        val decryptionState = m_Packet!!.m_decryptionState!!.state
        // Decryption leaves its waiting states 2 and 3 for state 4 only after the packet reports
        // all decryption fields present.
        if (TpsDecryptionState.TPS_DECST_WAITING_POLY_INDEX == decryptionState || TpsDecryptionState.TPS_DECST_WAITING_WHOLE_SEED == decryptionState) {

            if (m_Packet!!.isReadyToDecrypt()) {
                m_Packet!!.m_decryptionState!!.state = TpsDecryptionState.TPS_DECST_DECRYPTING
            }
        }

        // Channel data is processed only for TPS devices; other device types still drive sync and
        // decryption state.
        if (TpsDeviceInfo.DEVICE_TYPE.DEVICE_TYPE_TPS == m_Packet!!.deviceType) {
            processChannels()
        }
    }// onFrameReceived()


    /**
     * @brief This function let the parent class know that the parser has lost sync.
     * this is a good place for any parent class cleanup in case sync is lost.
     */
    @Synchronized
    public override fun onFrameSyncLost() {
        tpsTraceError("TpsProtocol::onFrameSyncLost()\n")
        m_Stats!!.incrementLostSyncCount()

        m_Packet!!.parserState = TpsParserState.TPS_PST_WAITING_FRAME_SYNC
        // Losing sync restarts the decryption sequence as well, because the collected fields may
        // belong to a different stream position.
        m_Packet!!.m_decryptionState!!.state = TpsDecryptionState.TPS_DECST_WAITING_POLY_INDEX
        m_Packet!!.clearDecryptionFields()

        m_parserCallbacks!!.onSyncLost()
    }// onFrameSyncLost()


    /**
     * Let the parent class know that lost frame count has occurred.
     */
    @Synchronized
    public override fun onFrameCountMismatch() {
        tpsTraceError("TpsProtocol::onFrameCountMismatch()\n")
        // Only the frame count was lost, so sync is kept but the packet wait and decryption start
        // over.
        m_Packet!!.parserState = TpsParserState.TPS_PST_WAITING_FIELDS
        // restart the decryption process
        m_Packet!!.clearDecryptionFields()
        m_Packet!!.m_decryptionState!!.state = TpsDecryptionState.TPS_DECST_WAITING_POLY_INDEX
    }


    /**
     * Called when a shift register mismatch occurred; nothing is done here.
     */
    @Synchronized
    public override fun onShiftRegisterMismatch() {
    }


    /**
     * @brief This function let the parent class know that the parser has found the start of a new packet.
     */
    @Synchronized
    public override fun onFrameSyncFound() {
        tpsTraceInfo("TpsProtocol::onFrameSyncFound()\n")
        // Resets the good-frame count kept in the stats; the packet's own consecutiveGoodFrames,
        // which gates the state 1 -> 2 move, is a separate counter.
        m_Stats!!.m_dwConsecutiveGoodFrames = 0

        // Let the client know that we've achieved SYNC and we're starting to parse an incoming packet
        if (m_parserCallbacks != null) {
            m_parserCallbacks!!.onSyncFound()
        }
    } //onFrameSyncFound()


    /**
     * Called when the packet parser has completed a packet.
     */
    override fun onPacketCompleted() {
        m_Stats!!.incrementPacketParsed()


        // Let the client know that we've completed a packet
        if (m_parserCallbacks != null) {
            m_parserCallbacks!!.onPacketCompleted()
        }
    } // onPacketCompleted()


    override fun onDataGap(gapFrameCount: Long, gapDurationMs: Long) {
        //
        // We know that a gap has occurred, let's notify our callers
        //
        if (m_parserCallbacks != null) {
            m_parserCallbacks!!.onDataGap(gapFrameCount, gapDurationMs)
        }
    }


    // PUBLIC FUNCTIONS
    /**
     * Main loop accepts raw bytes and passes them to the TpsPacket parser.
     *
     * @param rawBytes The bytes received
     * @param rawByteCount How many values of rawBytes should be parsed. If 0, then no reading.
     */
    public fun parseBytes(rawBytes: ByteArray, rawByteCount: Int) {
        var rawByteCount = rawByteCount

        //
        // The smallest of these values should be used to iterate through our loop
        // Basic sanity checking to make sure that rawBytes has enough values for scanning
        //
        if (rawBytes.size < rawByteCount) {
            rawByteCount = rawBytes.size
        }

        // An abort drops the whole next batch and clears itself, so only one call is skipped. The
        // bytes are still added to the statistics.
        if (true == m_abortParsing) {
            m_abortParsing = false
        } else {
            for (i in 0 until rawByteCount) {
                m_Packet!!.addByte(rawBytes[i])
            }
        }
        //
        // We've processed objects in this batch, collect the statistics we're interested in having
        //
        m_Stats!!.incrementBytesParsed(rawByteCount)
    } // parseBytes()



    /**
     * This function handles processing of all of the common addresses into information
     * that ultimately flows into iTpsParserCallbacks implementations.
     *
     * @param nRR_Index   The ID of the channel that is being processed
     * @param doSendData Boolean that defines whether to send out callbacks or not
     */
    internal fun processCommonChannel(nRR_Index: Short, doSendData: Boolean) {
        if (nRR_Index == TPS_RR_INDEX_ACC_DATA1) {
            // first half of the accelerometer data
            m_ACC_DATA1 = decryptSample(m_Packet!!.RR_Data)
            m_ACC_DATA1_set = true
        } else if (nRR_Index == TPS_RR_INDEX_ACC_DATA2) {
            // second half of the accelerometer data

            if (m_ACC_DATA1_set) {
                val acc_val = decryptSample(m_Packet!!.RR_Data)

                // Combine the first half (upper 16 bits) and the second half (lower 16 bits)
                val ACC_value = (m_ACC_DATA1.toInt() shl 16) or (acc_val.toInt() and 0xffff)

                // The 32-bit word packs each axis's upper eight bits in its own byte (X in bits
                // 24-31, Y in 16-23, Z in 8-15) and bits 8 and 9 of every axis in the low bits, at
                // the positions given by the masks below.
                var tempInt = ((ACC_value and 0xff00) shr 8) and 0xFF
                var isTop2BitsSet = ACC_value and TPS_ACC_AXIS_Z_BIT9_MASK == TPS_ACC_AXIS_Z_BIT9_MASK
                if (isTop2BitsSet) {
                    tempInt = tempInt or 0x200
                }
                // Shifting left 22 and arithmetically right 22 sign-extends the 10-bit value, so
                // each axis ranges from -512 to 511; 0x3FF becomes -1 and 0x200 becomes -512.
                val ACCEL_Z = ((if (ACC_value and TPS_ACC_AXIS_Z_BIT8_MASK == TPS_ACC_AXIS_Z_BIT8_MASK) tempInt or 0x100 else tempInt) shl 22) shr 22

                tempInt = ((ACC_value and 0xff0000) shr 16) and 0xFF
                isTop2BitsSet = ACC_value and TPS_ACC_AXIS_Y_BIT9_MASK == TPS_ACC_AXIS_Y_BIT9_MASK
                if (isTop2BitsSet) {
                    tempInt = tempInt or 0x200
                }
                val ACCEL_Y = ((if (ACC_value and TPS_ACC_AXIS_Y_BIT8_MASK == TPS_ACC_AXIS_Y_BIT8_MASK) tempInt or 0x100 else tempInt) shl 22) shr 22

                tempInt = (ACC_value shr 24) and 0xFF
                isTop2BitsSet = ACC_value and TPS_ACC_AXIS_X_BIT9_MASK == TPS_ACC_AXIS_X_BIT9_MASK
                if (isTop2BitsSet) {
                    tempInt = tempInt or 0x200
                }
                val ACCEL_X = ((if (ACC_value and TPS_ACC_AXIS_X_BIT8_MASK == TPS_ACC_AXIS_X_BIT8_MASK) tempInt or 0x100 else tempInt) shl 22) shr 22

                // channels 1, 2 and 3 carry the X, Y and Z acceleration
                if (doSendData && m_parserCallbacks != null) {
                    m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_ACC_X_AXIS, ACCEL_X.toDouble())
                    m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_ACC_Y_AXIS, ACCEL_Y.toDouble())
                    m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_ACC_Z_AXIS, ACCEL_Z.toDouble())
                }
            }
        } else if (nRR_Index == TPS_RR_INDEX_BVP_BIAS) {
            // BVP bias
            m_BVP_BIAS = m_Packet!!.RR_Data
        }
    } // processCommonChannel()


    /**
     * Decrypts the fast BVP channel and the current register sample and passes them
     * on to the heart rate algorithm and the callbacks.
     */
    private fun processChannels() {
        // A sample is forwarded only once the packet is fully synced and the decryption fields are
        // in place; until then it is still decrypted and fed to the heart rate algorithm.
        val doSendData = (m_Packet!!.parserState == TpsParserState.TPS_PST_NORMAL) and m_Packet!!.isReadyToDecrypt()
        val newBvpSample = decryptSample(m_Packet!!.fastChannel)

        if (doSendData && isRawBvpChannelData) {
            if (m_parserCallbacks != null) {
                m_parserCallbacks!!.onChannelData(BaseChannels.FAST_CHANNEL, newBvpSample.toDouble())
            }
        }

        // The heart rate algorithm receives every BVP sample, whether or not it is sent to
        // clients.
        if (isHeartRateAlgEnabled && m_HRBVPAlgo != null) {
            m_HRBVPAlgo!!.hrProcess(newBvpSample.toDouble())
        }

        if (doSendData && !isRawBvpChannelData) {
            if (m_parserCallbacks != null) {
                // In non-raw mode the BVP value on channel 0 is scaled down by 15, so 300 is sent
                // as 20.0.
                m_parserCallbacks!!.onChannelData(BaseChannels.FAST_CHANNEL, newBvpSample.toDouble() / 15)
            }
        }

        val index = m_Packet!!.RR_Index.toShort()
        if (index == TPS_RR_INDEX_SC || index == TPS_RR_INDEX_RAW_SC) {
            // GSR data: decrypt the data
            var newGSRSample = decryptSample(m_Packet!!.RR_Data)

            // GSR is only capped from above at 4018; low values pass unchanged.
            if (newGSRSample > TpsDefs.TPS_DEFS_SC_MAX_COUNT_VALUE) {
                newGSRSample = TpsDefs.TPS_DEFS_SC_MAX_COUNT_VALUE.toShort()
            }

            if (doSendData && m_parserCallbacks != null) {
                m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_SC, newGSRSample.toDouble())
            }
        } else if (index == TPS_RR_INDEX_TEMP || index == TPS_RR_INDEX_RAW_TEMP) {
            // Skin temperature data: decrypt the data
            var newSkinTempSample = decryptSample(m_Packet!!.RR_Data)

            // Skin temperature is clamped to 1773..3127 before conversion, which keeps calc_temp
            // within that input range.
            if (newSkinTempSample > TpsDefs.TPS_DEFS_TEMP_MAX_COUNT_VALUE) {
                newSkinTempSample = TpsDefs.TPS_DEFS_TEMP_MAX_COUNT_VALUE.toShort()
            } else if (newSkinTempSample < TpsDefs.TPS_DEFS_TEMP_MIN_COUNT_VALUE) {
                newSkinTempSample = TpsDefs.TPS_DEFS_TEMP_MIN_COUNT_VALUE.toShort()
            }

            if (doSendData) {
                if (m_parserCallbacks != null) {
                    m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_TEMP, newSkinTempSample.toDouble())
                    // Channel 6 carries the last BVP bias from register 27; it is sent at the skin
                    // temperature rate, which matches getNominalSampleRate mapping channel 6 to 5.
                    m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_BVP_BIAS, m_BVP_BIAS.toDouble())
                }

                if (m_tempCallback != null) {
                    var newTemp = TpsScTempCalc.calc_temp(newSkinTempSample)
                    if (TpsTemperatureUnit.TEMPERATUREUNIT.FAHRENHEIT == m_tempUnit)
                        // Converts Celsius to Fahrenheit, e.g. 37.0 becomes 98.6.
                        newTemp = newTemp * 9.0f / 5.0f + 32.0f

                    m_tempCallback!!.onTemperatureData(newTemp)
                }
            }// if TPS data send allowed

            // Each skin temperature register also counts as a completed packet and notifies the
            // client, even when no data is sent.
            onPacketCompleted()
        } else {
            // All other packets should get the commonChannel treatment
            processCommonChannel(index, doSendData)
        }// else - handle all other packets as processCommonChannel data
    } // processChannels()


    fun getDeviceInfo(deviceInfo: TpsDeviceInfo): Boolean {
        return m_Packet!!.getDeviceInfo(deviceInfo)
    }


    /**
     * Grab the nominal sampling frequency.
     * @param channel The channel number sub-stream that pertains to the samples per second desired
     * @return The sample rate of the specified channel
     */
    fun getNominalSampleRate(channel: Short): Double {
        var channel = channel
        // the BVP bias channel uses the rate of the skin temperature channel
        if (channel == TpsChannels.TPS_CHANNEL_BVP_BIAS)
            channel = TpsChannels.TPS_CHANNEL_TEMP
        // The rate is the frame rate divided by the channel's divisor, e.g. an NFR of 256 with a
        // divisor of 8 gives 32 samples per second.
        val retVal = m_Packet!!.nfr / m_Packet!!.getChannelNFRD(channel)
        tpsTraceInfo("getNominalSampleRate( %d ) = %5.3f\n", channel, retVal)
        return retVal
    }


    /**
     * Reset the current frame count, used when stopping/starting or pausing the TPS
     */
    fun resetStats() {
        m_Stats!!.reset()
    }



    /**
     * Set new stats in the case that Pause/Resume
     * was hit before and either AddedSeconds, LastFrameId, or BytePosition need to be instantiated.
     *
     * @param stats TpsParserStats object with appropriate data values
     */
    fun setStats(stats: TpsParserStats) {
        m_Stats!!.setStats(stats)
    }


    /**
     * This function takes an encrypted real-time sample and uses the internally stored encryption
     * algorithm state to decrypt that sample and return it.
     *
     * @param sample The sample (16b) to decrypt
     * @return sample The decrypted sample
     */
    private fun decryptSample(sample: Short): Short {
        var sample = sample
        // Only states 1 and 4 let data through; every other state returns 0 so samples that cannot
        // be decrypted yet never reach clients as bogus values.
        when (m_Packet!!.m_decryptionState!!.state) {
            // state 1: the sample is passed through unchanged
            TpsDecryptionState.TPS_DECST_IDLE_PASS_THROUGH -> {
            }
            TpsDecryptionState.TPS_DECST_DECRYPTING -> sample = m_Packet!!.decryptSample(sample)
            else ->
                // zero out values to make sure they don't pass along bogus data
                sample = 0.toShort()
        }// switch:m_decryptionState
        return sample
    }// decryptSample()


    // iHeartRateCallback
    override fun onHeartRateData(newHR_value: Double) {
        // Heart rate reaches clients only in parser state 3, and the value is truncated toward
        // zero to a whole number.
        if (m_Packet!!.parserState == TpsParserState.TPS_PST_NORMAL) {
            if (m_parserCallbacks != null) {
                m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_HR, newHR_value.toInt().toDouble())
            }
        }
    }// onHeartRateData()


    // iHeartRateCallback
    override fun onBitDetected(bitDetected: Int) {
        // Unlike heart rate, detected bits are forwarded in every parser state, and a parser
        // callback is required here.
        m_parserCallbacks!!.onChannelData(TpsChannels.TPS_CHANNEL_BIT, bitDetected.toDouble())
    }// onBitDetected()


    companion object {
        private val TPS_ACC_AXIS_X_BIT8_MASK = 0x0000001
        private val TPS_ACC_AXIS_X_BIT9_MASK = 0x0000002
        private val TPS_ACC_AXIS_Y_BIT8_MASK = 0x0000004
        private val TPS_ACC_AXIS_Y_BIT9_MASK = 0x0000008
        private val TPS_ACC_AXIS_Z_BIT8_MASK = 0x0000010
        private val TPS_ACC_AXIS_Z_BIT9_MASK = 0x0000020
    }
}
