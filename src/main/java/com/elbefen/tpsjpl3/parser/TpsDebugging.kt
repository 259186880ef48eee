package com.elbefen.tpsjpl3.parser

import com.elbefen.TTLTime

/**
 * Base class that gives subclasses level-gated tracing and the library clock.
 */
open class TpsDebugging {
    /** Returns the current time of the library clock. */
    fun getCurrentTime(): Long {
        return m_time.currentTime
    }

    /**
     * TPS application debugging level. Please do not set to anything
     * higher than 3 or lower than 0.
     */
    open var debuggingLevel : Int = TPS_DEBUG_LEVEL_NONE

    fun isShowingDebugError() : Boolean {
        return (debuggingLevel >= TPS_DEBUG_LEVEL_ERROR)
    }

    fun isShowingDebugInfo() : Boolean {
        return (debuggingLevel >= TPS_DEBUG_LEVEL_INFO)
    }

    fun isShowingDebugVerbose() : Boolean {
        return (debuggingLevel >= TPS_DEBUG_LEVEL_VERBOSE)
    }

    /** This method displays debugging at error level 1+. */
    fun tpsTraceError(format: String, vararg args: Any?) {
        tpsTrace(TPS_DEBUG_LEVEL_ERROR, format, *args)
    }

    /** This method displays debugging at info level 2+. */
    fun tpsTraceInfo(format: String, vararg args: Any?) {
        tpsTrace(TPS_DEBUG_LEVEL_INFO, format, *args)
    }

    /** This method displays debugging at verbose level 3+. */
    fun tpsTraceVerbose(format: String, vararg args: Any?) {
        tpsTrace(TPS_DEBUG_LEVEL_VERBOSE, format, *args)
    }

    private fun tpsTrace(debugLevel: Int, format: String, vararg args: Any?) {
        // Level NONE never prints. A message prints only if its level is at most debuggingLevel.
        // For example, level 2 shows errors and info but not verbose.
        if (debugLevel in (TPS_DEBUG_LEVEL_NONE + 1)..debuggingLevel) {
            // Output goes to standard output with no newline added, so format strings must supply
            // their own.
            print(String.format(format, *args))
        }
    }

    private val m_time = TTLTime()

    companion object {
        val TPS_DEBUG_LEVEL_NONE      = 0
        val TPS_DEBUG_LEVEL_ERROR     = 1
        val TPS_DEBUG_LEVEL_INFO      = 2
        val TPS_DEBUG_LEVEL_VERBOSE   = 3
    }
}
