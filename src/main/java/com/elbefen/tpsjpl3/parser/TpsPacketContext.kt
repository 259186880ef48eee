/*
 * Keeps per-packet bookkeeping for the parser: a parser state, a frame time, a device frame count
 * and a local frame count, each of the last three paired with a flag telling whether it has been
 * set. Setting the device frame count stamps the frame time and, if no local count has been stored
 * yet, seeds it, so one assignment can make the context complete. clear returns all of these to
 * unset and puts the parser state back to waiting for frame sync.
 */
package com.elbefen.tpsjpl3.parser

/**
 * Tracking transport frames as well as device frames.
 */
class TpsPacketContext constructor()
  : TpsDebugging() {
  var m_packetState: TpsParserState = TpsParserState()

  private var m_frameTime_set                                = false
  private var m_frameTime                                    = 0L

  private  var m_localFrameCount_set                          = false
  private var m_localFrameCount                              = 0L // frame count as seen by the parser

  private var m_deviceFrameCount_set                      = false
  private var m_deviceFrameCount                          = 0.toShort()

  var frameCount                                        = 0L
    private set

  var m_entryEvent                              = 0
  var m_entryTime                               = 0L

  init {
    clear()
  }

  /**
   * Forwarding keeps the owned parser state tracing at the same level as this context.
   */
  override var debuggingLevel: Int
    get() = super.debuggingLevel
    set(newVal) {
      super.debuggingLevel = newVal
      m_packetState.debuggingLevel = newVal
    }

  val isComplete: Boolean
    get() = m_deviceFrameCount_set && m_frameTime_set && m_localFrameCount_set

  /**
   * Reads -1 until a value has been stored, so callers can tell unset from a real count of 0.
   */
  var localFrameCount: Long
    get() = if(m_localFrameCount_set) m_localFrameCount else -1
    private set(nNewVal) {
      m_localFrameCount = nNewVal
      m_localFrameCount_set = true
    }

  var deviceFrameCount: Short
    get() = m_deviceFrameCount
    set(nNewVal) {
      // Also stamps the frame time and seeds the local frame count.
      m_deviceFrameCount = nNewVal
      m_deviceFrameCount_set = true
      frameTime = getCurrentTime()

      if (!m_localFrameCount_set) localFrameCount = nNewVal.toLong()
    }

  var frameTime: Long
    get() = m_frameTime
    private set(nNewVal) {
      m_frameTime = nNewVal
      m_frameTime_set = true
    }

  fun clear() {
    m_packetState.state = TpsParserState.TPS_PST_WAITING_FRAME_SYNC
    frameCount = 0L
    m_deviceFrameCount = 0
    m_frameTime = 0L
    m_entryEvent = 0
    m_entryTime = 0L
    m_deviceFrameCount_set = false
    m_frameTime_set = false

    m_localFrameCount = 0
    m_localFrameCount_set = false
  }

  /**
   * Copies the state value into this context's own parser state object rather than sharing the
   * source's object, so a differing state is traced as a switch.
   */
  fun CopyFrom(oSourceObject: TpsPacketContext) {
      m_packetState.state = oSourceObject.m_packetState.state
      frameCount = oSourceObject.frameCount
      m_deviceFrameCount = oSourceObject.m_deviceFrameCount
      m_deviceFrameCount_set = oSourceObject.m_deviceFrameCount_set
      m_frameTime = oSourceObject.m_frameTime
      m_frameTime_set = oSourceObject.m_frameTime_set

      m_entryEvent = oSourceObject.m_entryEvent
      m_entryTime = oSourceObject.m_entryTime

      m_localFrameCount = oSourceObject.m_localFrameCount
      m_localFrameCount_set = oSourceObject.m_localFrameCount_set
  }

  private fun clearLocalFrameCount() {
  }

  private fun incrementLocalFrameCountBy(nVal: Long) {
    m_localFrameCount += nVal
  }

  fun clearFrameCount() {
    frameCount = 0L
    m_deviceFrameCount = 0
    m_deviceFrameCount_set = false
    m_localFrameCount = 0L
    m_localFrameCount_set = false
  }

  fun incrementFrameCount() {
    if (m_deviceFrameCount_set) {
      // Short arithmetic wraps, so 32767 plus 1 becomes -32768; assigning through deviceFrameCount
      // also restamps the frame time.
      var nVal = (m_deviceFrameCount + 1).toShort()
      deviceFrameCount = if (nVal >= 65536) 0 else nVal
      frameCount++
    }
    if (m_localFrameCount_set)
      m_localFrameCount++
  }

}
