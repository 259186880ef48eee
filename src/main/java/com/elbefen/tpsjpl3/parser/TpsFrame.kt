package com.elbefen.tpsjpl3.parser

/**
 * Represents a single TPS frame.
 * Bytes are given to it one at a time through [addByte]. While not synchronized, the buffer is
 * walked byte by byte until it holds a frame with a valid start-of-frame byte and checksum.
 * [isSynchronized] indicates when it has found a valid frame. Once synchronized, a single invalid
 * frame loses synchronization.
 *
 * @property[m_callback] Receives the frame type notifications.
 * @property[packetSize] Number of bytes in one frame of the detected type.
 * @property[m_nByteIndex] Write position in [m_packetBytes].
 * @property[m_nByteCount] Counter used by the frame dump.
 * @property[bufferSize] Capacity of [m_packetBytes], kept at hand for [isBufferFull].
 * @property[m_packetBytes] Holds the bytes of the frame being received.
 * @property[m_backBuffer] Backlog of received bytes, dumped when synchronization is lost.
 * @property[m_nLogAndDumpPacketSyncLost] Enables the backlog and the dump in [processSyncLost].
 */
 open class TpsFrame(parentObject: iTpsFrameCallbacks,
                     tpsProtocolSettings: ITpsProtocolSettings) : TpsDebugging() {

   /**
    * Read whenever the frame size, the checksum length and the RR offsets are needed, so replacing
    * it changes the layout used for the next byte.
    */
   var tpsProtocolSettings: ITpsProtocolSettings = tpsProtocolSettings
     set(newVal) {
       field = newVal
       if (m_frameType == FRAME_TYPE.FRAME_TYPE_TPS) packetSize = newVal.frameBytesCount
     }

   protected var m_callback: iTpsFrameCallbacks? = null
   protected var mFrameCountCallback: ITpsFrameCount? = null

   var isSynchronized   = false
    private  set
    var consecutiveGoodFrames = 0
    private set
    var packetSize = 0


  var frameType: FRAME_TYPE
    get() = m_frameType
    private set(newVal) {
      // packetSize changes with the type or the settings, so it stays 0 from initMembers until the
      // first TPS frame is detected.
      if (newVal == frameType) return

      when (newVal) {
        FRAME_TYPE.FRAME_TYPE_TPS -> {
          m_frameType = newVal
          packetSize = tpsProtocolSettings.frameBytesCount
        }

        FRAME_TYPE.FRAME_TYPE_UNKNOWN -> {
          m_frameType = FRAME_TYPE.FRAME_TYPE_UNKNOWN
          // -1 marks no known frame size for the unknown type.
          packetSize = -1
        }
      }
    }

  var mWrongChecksumCount = 0

  enum class FRAME_TYPE {
    FRAME_TYPE_UNKNOWN,
    FRAME_TYPE_TPS,
  }
   internal var m_frameType = FRAME_TYPE.FRAME_TYPE_UNKNOWN

  val sof: Byte get() = m_packetBytes!![TPS_FRAME_OFFSET_SOF]

  /**
   * We turn two bytes into one Short: Reassemble Fast Channel.
   */
   val fastChannel: Short
    get() = ((fastChannelHighByte.toInt() shl 8).and(0xFF00) or // Shift works on Ints
        fastChannelLowByte.toInt().and(0xFF)).toShort() // now compress into Short

  /**
   * Reassemble [RR_Data] from its two bytes.
   */
  val RR_Data: Short
    get() = ((RR_DataHighByte.toInt() shl 8).and(0xFF00) or // Shift works on Ints
            RR_DataLowByte.toInt().and(0xFF)).toShort() // now compress into Short

  private val fastChannelHighByte
    get() = m_packetBytes!![TPS_FRAME_OFFSET_FAST_CHANNEL + 1]
  private val fastChannelLowByte
    get() = m_packetBytes!![TPS_FRAME_OFFSET_FAST_CHANNEL + 0]

  val RR_DataLowByte: Byte
    get() {
      // Counted back from the frame end, e.g. packetSize 7 and an offset of 4 put the low byte at
      // index 3 and the high byte at 4.
      val i = packetSize - tpsProtocolSettings.frameOffsetRrDataFromEnd
      return m_packetBytes!![i]
    }

  val RR_DataHighByte: Byte
    get() {
      val i = packetSize - tpsProtocolSettings.frameOffsetRrDataFromEnd + 1
      return m_packetBytes!![i]
    }

  private var bufferSize = 0
  private var m_nByteIndex = 0    // write position in m_packetBytes
  var m_nByteCount = 0 // logging and dumping info
  var m_packetBytes: ByteArray? = null // bytes of the frame being received

  val RR_Index: Byte
    get() {
      val i = packetSize - tpsProtocolSettings.frameOffsetRrIndexFromEnd
      return m_packetBytes!![i]
    }

  /**
   * Reads the byte at packetSize - 1, so it is only meaningful once packetSize is set.
   */
  val checksum: Int // last byte of the frame, as an unsigned value
    get() = m_packetBytes!![packetSize - 1].toInt().and(0x00FF)

  private var m_backBuffer: TpsSimpleByteRingBuffer? = null  // backlog for the sync-lost dump
  private var m_nLogAndDumpPacketSyncLost: Boolean = false

  private val isValid: (Boolean)
    get() {
      if (frameType == FRAME_TYPE.FRAME_TYPE_TPS) return isValidTps
      return false
  }

  private val isValidTps: Boolean
    get() {
  /*  A frame is valid once enough bytes arrived, it starts with the SOF value and its checksum is zero.
      Wrong checksums are only counted while synchronized.  */
      if(m_nByteIndex < tpsProtocolSettings.frameBytesCount) return false

      var rVal :Boolean = sof.toInt() == TPS_FRAME_SOF_VALUE
      if(rVal) {
        // Uses frameBytesCount, not packetSize, because packetSize is still 0 or -1 while
        // searching for the first frame.
        rVal = (calculateChecksum(tpsProtocolSettings.frameBytesCount) == 0)

        // During the unsynchronized byte-by-byte search most windows fail, so only failures after
        // sync are counted.
        if(!rVal && isSynchronized) {
          mWrongChecksumCount++
          println("Wrong checksum count = $mWrongChecksumCount")
        }
      }
      return rVal
    }

  /**
   * Returns 'true' when the buffer is as-full-as-it-can-get
   */
  private val isBufferFull: Boolean
  get() = (m_nByteIndex == bufferSize)

  var highestConsecutiveGoodFrames = 0
    private set

  init {
    initMembers(parentObject)
  }


  /**
   * Initialize all fields/properties
   */
  protected fun initMembers(parentObject: iTpsFrameCallbacks) {

    m_backBuffer = TpsSimpleByteRingBuffer()
    // 20 * 7 = 140 bytes of backlog.
    m_backBuffer!!.create(20 * TPS_FRAME_LENGTH) // room for 20 frames
    m_packetBytes = null
    isSynchronized = false
    packetSize = 0 // no size until we learn we're a TPS frame
    m_nByteIndex = 0
    consecutiveGoodFrames = 0
    // Replaces the null above with a MAX_FRAME_LENGTH (16) byte buffer and sets bufferSize.
    allocPacketBytes()
    setFrameCallback(parentObject)
    m_nLogAndDumpPacketSyncLost = false
    clear()
    clearStats()
  }

  protected fun clear() {
    for (nByte in 0 until bufferSize) {
      m_packetBytes!![nByte] = 0x0
    }
    m_nByteIndex = 0
    m_nByteCount = 0 // dump strobing
    m_backBuffer!!.clear()
    isSynchronized = false
  }

  /**
   * Resets the statistics.
   */
  protected fun clearStats() {
    highestConsecutiveGoodFrames = 0
  }

  /** Reads a signed 24-bit big-endian value at [offset]. */
  private fun getChannel(offset: Int): Int {
    // The shift left then arithmetic shift right sign-extends the first byte over bits 16 to 31,
    // e.g. 0xFF, 0xFF, 0xFE gives -2 and 0x01, 0x00, 0x00 gives 65536.
    return (m_packetBytes!![offset].toInt() shl 24).shr(8).and(0xFFFF0000.toInt()) +
        (m_packetBytes!![offset + 1].toInt() shl 8).and(0x0000FF00) +
        m_packetBytes!![offset + 2].toInt().and(0x000000FF)
  }

  @Synchronized
 private fun setFrameCallback(someObject: iTpsFrameCallbacks) {
    m_callback = someObject
  }

  /*
   Adds one received byte. While not synchronized, the buffer is shifted by one byte when full,
   so it walks through the data until a valid frame is found.
   */
fun addByte(newByte: Byte) {
  // Logs every byte before any state change, so the dump includes the byte that broke sync.
  if (m_nLogAndDumpPacketSyncLost) m_backBuffer!!.enqueue(newByte) //  Add to Log Stack.

  // Drops the oldest byte so the next test sees a window one byte further on; without it the write
  // below would run past the buffer.
  if(!isSynchronized && isBufferFull) {
    shiftByNBytes(1)
  }

  m_packetBytes!![m_nByteIndex++] = newByte

  if(isSynchronized) {
    // While synchronized, a frame is judged only when all packetSize bytes are in.
    if (gotAllBytes()) {
      if (isValid && tpsProtocolSettings.isFrameNumberValid(this))  {
        processFrame()
      }
      else processSyncLost()
     }
  } else if(isValidTps) {
     val type = FRAME_TYPE.FRAME_TYPE_TPS
     // The callback fires only when the type changes, not on every resync.
     if (type != m_frameType) {
      m_callback?.onFrameTypeDetected(type)
     }
     // Must precede processFrame, which discards packetSize bytes; with packetSize still 0 the
     // found frame would stay in the buffer.
     frameType = type

    // Sets the count to 1 and processFrame then adds one, so the first frame found leaves it at 2.
    processSyncFound()
    processFrame()
  }
}

  /**
    Allocate (and clear) the frame buffer.
    @param [nCount] Number of bytes to allocate.
  */
  private fun allocPacketBytes() {
    allocPacketBytes(MAX_FRAME_LENGTH)
  }

  internal fun allocPacketBytes(nCount: Int) {
    m_packetBytes = ByteArray(nCount)
    bufferSize = nCount
    clear()
  }

  @JvmOverloads
  internal fun calculateChecksum(nCount: Int = packetSize):Int{
    var nChecksum = 0
    for (nByte in 0 until nCount) {
      // Signed bytes still give the right result modulo 256, e.g. 0x00, 0x10, 0xF0 gives 0 - 0 -
      // 16 + 16 = 0.
      nChecksum -= m_packetBytes!![nByte]
    }
    /*
      All bytes of a valid frame, including the checksum byte, added together modulo 256 give 0.
    */
    return nChecksum.and(0x00FF)
  }

  private fun gotAllBytes(): Boolean { return m_nByteIndex >= packetSize }

  @Synchronized protected open fun processSyncLost() {

      tpsTraceVerbose("processSyncLost()\n")
      if(m_nLogAndDumpPacketSyncLost) {
        tpsTraceVerbose("--------------- backlog history --- BELOW -----------\n\n")
        tpsTraceVerbose("\nSOH   RAW-BVP     RR-DATA     IDX   CHKSUM\n")
        tpsTraceVerbose("1     2     3     4     5     6     7\n")
        var nBytes = 0
        // Drains the backlog with a line break every packetSize bytes; the marker appears when 7
        // bytes remain, which sets the last frame apart.
        while (m_backBuffer!!.size > 0)
        {
          tpsTraceVerbose("0x%02X, ", m_backBuffer!!.dequeue())
          if (++nBytes >= packetSize) {
            tpsTraceVerbose("\n")
            if (m_backBuffer!!.size == TPS_FRAME_LENGTH) {
              tpsTraceVerbose("--------------- backlog history --- ABOVE -----------\n")
              tpsTraceVerbose("processSyncLost()\n")
              tpsTraceVerbose("--------------- last packet received --- BELOW ------\n")
            }
            nBytes = 0
          }
        }
        tpsTraceVerbose("--------------- last packet received --- ABOVE ------\n") // backbuffer dumped
        tpsTraceVerbose("--------------- Scrolling last packet until valid ---\n")
      }
      clear()

      consecutiveGoodFrames = 0
      // Lets the settings drop any frame numbering state tied to the lost sync.
      tpsProtocolSettings.resetSynchronization()

    }

    @Synchronized protected open fun processFrame() {
      if (debuggingLevel >= TPS_DEBUG_LEVEL_VERBOSE) when (this.frameType) {
        FRAME_TYPE.FRAME_TYPE_TPS ->tpsTraceVerbose("processFrame() --- FRAME_TYPE_TPS\n")
        else -> {}
      }
      // Any bytes that arrived after this frame move to the front and start the next one.
      shiftByNBytes(packetSize)// DISCARD this packet

      consecutiveGoodFrames += 1
      if (consecutiveGoodFrames > highestConsecutiveGoodFrames) {
        highestConsecutiveGoodFrames = consecutiveGoodFrames
      }
    }

    @Synchronized protected open fun processSyncFound() {
      tpsTraceVerbose("processSyncFound()\n")
      isSynchronized = true
      consecutiveGoodFrames = 1
    }

    private fun dumpFrameBuffer() {
      tpsTraceVerbose("dumpFrameBuffer()\n")

      if (m_nLogAndDumpPacketSyncLost) {
        if (m_nByteCount == 0) {
          tpsTraceVerbose("\nSOH   RAW-BVP     RR-DATA     IDX   CHKSUM\n")
          tpsTraceVerbose("1     2     3     4     5     6     7\n")
        }
        for (i in 0 until packetSize) {
          tpsTraceVerbose("0x%02X, ", m_packetBytes!![i])
        }
        // The header is printed again once every 16 dumps.
        if (++m_nByteCount >= 16) {
          m_nByteCount = 0
        }
      }
    }

    /*
     Drops the first [nCount] bytes (at most the buffer size) and moves the rest to the front.
     */
  private fun shiftByNBytes(nCount: Int) {
    var isCountTooBig = ( nCount > bufferSize )
    // Callers never pass more than m_nByteIndex, so the count of bytes to keep is never negative,
    // e.g. index 10 and nCount 7 move bytes 7 to 9 down to 0 to 2 and leave index 3.
    var i =  m_nByteIndex - (if(isCountTooBig) bufferSize else nCount)
    var j =  0
    var k =  if (isCountTooBig) bufferSize else nCount
    while (i > 0) { m_packetBytes!![j] = m_packetBytes!![k]; i--; j++; k++}
    m_nByteIndex = m_nByteIndex - if(isCountTooBig) bufferSize else nCount
  }

  companion object {
    protected const val TPS_FRAME_LENGTH = 7
    protected const val MAX_FRAME_LENGTH = 16

    /**
     * A frame must start with a zero byte.
     */
    protected const val TPS_FRAME_SOF_VALUE = 0x00

    protected const val TPS_FRAME_OFFSET_SOF = 0
    protected const val TPS_FRAME_OFFSET_FAST_CHANNEL = TPS_FRAME_OFFSET_SOF + 1
    protected const val TPS_FRAME_OFFSET_FROM_END_RR_DATA = 4
    protected const val TPS_FRAME_OFFSET_FROM_END_RR_INDEX = 2
    protected const val TPS_FRAME_OFFSET_FROM_END_CHECKSUM = 1
  }

  override fun toString(): String {
    return "PacketTpsStates.getState() = "
  }

}
