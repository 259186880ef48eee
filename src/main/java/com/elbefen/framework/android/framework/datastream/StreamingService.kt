/*
 * Chooses one concrete streaming service from the connection string at construction and forwards
 * connect, disconnect, stop, command and keep-alive calls to it. The checks run in a fixed order:
 * BLE, classic Bluetooth, file, then TCP. A string that several checks accept goes to the first
 * match, and any unmatched string falls back to NullStreamingService.
 */
package com.elbefen.framework.android.framework.datastream

import android.content.Context
import com.elbefen.tpsjpl3.parser.ITpsProtocolSettings

class StreamingService(playbackServiceCallbacks: StreamingServiceCallbacks, connectionString: String, context: Context?)  {
    internal val tpsProtocolSettings: ITpsProtocolSettings
    protected var mPlaybackService: IStreamingService

    /**
     * Read from the delegate on each access and never cached.
     */
    val isConnected: Boolean get() = mPlaybackService.isConnected

    init {
        mPlaybackService = when {
            // The BLE check runs first and needs the context; without one it is skipped, so file
            // and TCP strings need no context.
            context != null && BluetoothLeStreamingService.isConnectionStringValid(connectionString, context) -> BluetoothLeStreamingService(context, playbackServiceCallbacks, connectionString)
            BluetoothStreamingService.isConnectionStringValid(connectionString) -> BluetoothStreamingService(playbackServiceCallbacks, connectionString)
            FileStreamingService.isConnectionStringValid(connectionString) ->  FileStreamingService(playbackServiceCallbacks, connectionString, 20, 2816, 1F)
            TcpStreamingService.isConnectionStringValid(connectionString) -> TcpStreamingService(playbackServiceCallbacks, connectionString)
            else -> NullStreamingService(playbackServiceCallbacks)
        }
        // Taken once from the chosen delegate at construction, and this class never replaces the
        // delegate afterwards.
        tpsProtocolSettings = mPlaybackService.tpsProtocolSettings
    }
    /**
     * Returns the runtime class of the chosen delegate, which tells callers which transport the
     * connection string selected.
     */
    fun getConnectionServiceClass(): Class<*> {
        return mPlaybackService.javaClass
    }
    fun requestConnect() {
        mPlaybackService.requestConnect()
    }
    fun requestDisconnect() {
        mPlaybackService.requestDisconnect()
    }
	fun requestStop() {
		mPlaybackService.requestStop()
    }
	fun addCommand(cmd: String): Boolean {
        return mPlaybackService.addCommand(cmd)
    }
    fun setKeepAliveFlag(flag: Boolean) {
        mPlaybackService.setKeepAliveFlag(flag)
    }
    fun stop() {
    }
}
