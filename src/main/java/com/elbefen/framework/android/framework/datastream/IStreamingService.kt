package com.elbefen.framework.android.framework.datastream

import com.elbefen.tpsjpl3.parser.ITpsProtocolSettings

/**
 * Implementations must expose a static method that checks if a connectionString is potentially valid.
 */
interface IStreamingService {
    fun addCommand(cmd: String): Boolean

    fun requestDisconnect()

    fun requestStop()

    /**
     * Blocking call that caller must run from a background thread.
     */
    fun requestConnect(): Boolean
    fun setKeepAliveFlag(flag: Boolean)
    /**
     * Settings the parser needs for this stream. The file service returns TpsV1ProtocolSettings.
     */
    val tpsProtocolSettings: ITpsProtocolSettings
    val isConnected: Boolean
}
