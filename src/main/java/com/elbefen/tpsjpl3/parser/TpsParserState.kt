/*
 * Holds the parser's current state as one of four integer constants and traces each change. The
 * setter stores and logs only when the value differs, so repeated assignments stay silent;
 * toString pads known names to equal width and gives a fallback for any other value.
 */
package com.elbefen.tpsjpl3.parser

/**
 * Tracks the state of the TPS parser.
 */
class TpsParserState : TpsDebugging() {

  private var mState: Int = 0

  var state: Int
    get() = mState
    set(newState) {
      if (mState != newState) {
        mState = newState
        tpsTraceInfo("***** SWITCHING PARSER STATE --- %s ---", toString())
      }
    }

  override fun toString(): String {
      return when(state) {
          TPS_PST_UNINITIALIZED     -> "TPS_PST_UNINITIALIZED     "
          TPS_PST_WAITING_FRAME_SYNC -> "TPS_PST_WAITING_FRAME_SYNC"
          TPS_PST_WAITING_FIELDS    -> "TPS_PST_WAITING_FIELDS    "
          TPS_PST_NORMAL            -> "TPS_PST_NORMAL            "
          else -> "Unexpected parser state   "
      }
  }

  companion object {
    const val TPS_PST_UNINITIALIZED = 0
    const val TPS_PST_WAITING_FRAME_SYNC = 1
    const val TPS_PST_WAITING_FIELDS = 2
    const val TPS_PST_NORMAL = 3
  }
}
