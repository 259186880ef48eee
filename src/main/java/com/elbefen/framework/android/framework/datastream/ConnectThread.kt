/*
 * Runs one connection attempt on its own thread. run() calls the subclass's connect(), then either
 * hands the resulting Closeable to the service through startConnectedThread or closes it when
 * there is no service or a cancel was requested. An IOException is reported to the service as
 * either a cancel or a failure, depending on mRequestCancelConnection, and after a failure the
 * socket is closed. At the end, run() clears the service's mConnectThread while holding the
 * service's lock.
 */
package com.elbefen.framework.android.framework.datastream

import android.content.Intent
import android.os.Parcelable
import android.util.Log

import java.io.Closeable
import java.io.IOException

abstract class ConnectThread(mmDevice: Parcelable, mmDeviceParams: Intent, mService: StreamingServiceBase?) : Thread() {
    private val mmDevice: Parcelable
    private val mmDeviceParams: Intent
    private var mmSocket: Closeable? = null
    private val mService: StreamingServiceBase?

    override fun run() {
        if (D) Log.i(TAG, "BEGIN mConnectThread")
        name = name

        // Make a connection to the device
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception

            //connect() is implemented by the subclass,
            //which lets file streaming reuse the same connect capability.
            mmSocket = connect(mmDevice, mmDeviceParams)
            // Any nonzero mRequestCancelConnection counts as a cancel here, so a socket that
            // connects after a cancel request is closed instead of being handed on.
            if (null == mService || 0 != mService.mRequestCancelConnection.toInt()) {
                if (null != mmSocket) {
                    mmSocket!!.close();
                }
            } else {
                mService.startConnectedThread(mmSocket, mmDeviceParams);
            }
        } catch (e: IOException) {
            // In this path only the value 1 counts as a cancel; any other nonzero value is
            // reported as a connection failure.
            if (null != mService && 1 == mService.mRequestCancelConnection.toInt()) {
                // the connection was cancelled on request
                mService.helperConnectCanceled()
            } else {
                // Close the socket
                if (null != mService) {
                    mService.helperConnectionFailed(e)
                }
                try {
                    if (D) Log.d(TAG, "trying to close socket ...")
                    // mmSocket is assigned only after connect() returns, so when connect() throws
                    // it may still be null.
                    if (null != mmSocket) mmSocket!!.close()
                    if (D) Log.d(TAG, "socket closed.")
                } catch (e2: IOException) {
                    if (D) Log.e(TAG, "unable to close() socket during connection failure", e2)
                }
            }
        }


        // Reset the ConnectThread because we're done
        synchronized(mService!!) { mService.mConnectThread = null }
    }

    @Throws(IOException::class)
    protected fun closeSocket() {
        if (mmSocket != null) {
            if (D) Log.d(TAG, "mmSocket.close().")
            mmSocket!!.close()
        } else {
            if (D) Log.d(TAG, "mmSocket is null not closing.")
        }
    }

    /**
     * This call may block; its result becomes mmSocket.
     */
    @Throws(IOException::class)
    protected abstract fun connect(device: Parcelable, deviceParams: Intent): Closeable?

    protected open fun close(device: Parcelable) {

    }

    /**
     * Any IOException from closing is only logged, so cancel() never throws it to the caller.
     */
    fun cancel() {
        try {
            closeSocket()
        } catch (e: IOException) {
            if (D) Log.e(TAG, "cancel()", e)
        }
    }

    companion object {
        // Debugging
        private const val TAG = "ConnectThread"
        private const val D = false
    }

    init {
        this.mmDevice = mmDevice
        this.mmDeviceParams = mmDeviceParams
        this.mService = mService
    }
}
