package com.elbefen.framework.android.framework.datastream

// These callbacks are oftenly displayed as user feedback
interface StreamingServiceCallbacks {

    // Role: Called once for each buffer containing continous data
    fun onData(buffer: ByteArray, byteCount: Int)
    /**
     * Apart from onData and onConnectSuccess, these are called from StreamingServiceBase helpers
     * right after setState.
     */
    fun onConnectCanceled()
    fun onConnectFailure()
    fun onConnectionLost()
    fun onDisconnectFailure()
    fun onConnectSuccess()
    fun onDisconnectSuccess()
    fun onIoFailure()
}
