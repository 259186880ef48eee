package com.elbefen.framework.android.framework.datastream

import android.content.Intent
import android.util.Log

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Reads the input stream and passes each chunk to the service callbacks until a disconnect is
 * requested, the stream stays quiet for about 3 seconds, or an I/O error occurs. It then closes
 * the streams and the socket and clears the service's reference to this thread.
 */
abstract class ConnectedThread(mmSocket: Closeable?,
                               deviceParams: Intent?,
                               service: StreamingServiceBase) : Thread() {
    protected val mmSocket: Closeable?
    protected val mmInStream: InputStream?
    protected val mmOutStream: OutputStream?
    var isConnected: Boolean
        private set
    private val service: StreamingServiceBase
    private var mmCommands: StringBuilder?

    @Throws(IOException::class)
    protected abstract fun getInputStream(socket: Closeable): InputStream?
    @Throws(IOException::class)
    protected abstract fun getOutputStream(socket: Closeable): OutputStream?

    @Throws(IOException::class)
    protected open fun closeStream() {
        if (null != mmInStream) {
            if (D) Log.d(TAG, "mmInStream.close().")
            mmInStream.close()
        } else {
            if (D) Log.d(TAG, "mmInStream is null not closing.")
        }
        if (null != mmOutStream) {
            if (D) Log.d(TAG, "mmOutStream.close().")
            mmOutStream.close()
        } else {
            if (D) Log.d(TAG, "mmOutStream is null not closing.")
        }
    }

    @Throws(IOException::class)
    protected open fun closeSocket() {
        if (mmSocket != null) {
            if (D) Log.d(TAG, "mmSocket.close().")
            mmSocket.close()
        } else {
            if (D) Log.d(TAG, "mmSocket is null not closing.")
        }
    }

    /**
     * The service hears success only if both the stream close and the socket close succeeded. The
     * second close is tried even when the first one fails.
     */
    private fun closeConnection() {
        var abortFlag = 0

        //if both errors occurred we still need to clean up the other resource
        //therefore we don't exit on first exception, instead set flag.
        try {
            closeStream()
        } catch (e1: IOException) {
            if (D) Log.e(TAG, "Error closing input stream.", e1)
            e1.printStackTrace()
            abortFlag = 1
        }
        try {
            closeSocket()
        } catch (e1: IOException) {
            if (D) Log.e(TAG, "Error closing socket.", e1)
            e1.printStackTrace()
            abortFlag = 1
        }
        if (0 == abortFlag) {
            service.helperCloseConnectionSuccessfull()
        } else {
            service.helperCloseConnectionError()
        }
    }

    /**
     * Close failures are only logged here; the service is told about e1, the error that ended the
     * read loop.
     */
    protected fun onIoError(e1: IOException) {
        try {
            closeStream()
        } catch (e: IOException) {
            if (D) Log.e(TAG, "Error closing socket's input stream.", e)
            e.printStackTrace()
        }
        try {
            closeSocket()
        } catch (e: IOException) {
            if (D) Log.e(TAG, "Error closing socket.", e)
            e.printStackTrace()
        }
        service.helperIoError(e1)
    }

    override fun run() {
        if (D) Log.d(TAG, "BEGIN mConnectedThread")
        var bytesRead = 0
        val buffer = ByteArray(4096)
        var ioException: IOException? = null

        // Keep listening to the InputStream while connected
        service.mPlaybackServiceCallbacks!!.onConnectSuccess()
        // The flag is checked once per pass, so a disconnect request is seen only after the
        // current poll or read returns, up to about 3 s later.
        while (0 == service.mRequestDisconnect.toInt()) {
            try {
                bytesRead = 0
                // If the streams could not be created in init, bytesRead stays 0 and the loop ends
                // on its first pass.
                if (null != mmInStream) {
                    //read() may block or keep producing 0 bytes when the device stops sending,
                    //so poll available() instead of blocking on read().
                    var timeOutCounter = 0
                    var availableBytesToProcess = mmInStream.available() //poll to see if data available

                    //Poll for 3 seconds. If nothing happens we assume firmware stuck or crashed
                    //and leave the loop instead of spinning at 100% cpu.
                    while (0 == availableBytesToProcess && timeOutCounter < 3000) {
                        availableBytesToProcess = mmInStream.available()
                        timeOutCounter += 100
                        sleep(100) // don't get stuck in a cpu busy loop
                    }
                    if (availableBytesToProcess > 0) {
                        bytesRead = mmInStream.read(buffer);
                    }
                }
                // The same buffer is overwritten on the next pass, so only its first bytesRead
                // bytes are valid in onData.
                if (bytesRead > 0) {
                    //we got some data goto parser so ui update.
                    service.mPlaybackServiceCallbacks!!.onData(buffer, bytesRead)
                    // *** Sleep 20 ms ***
                    sleep(20)
                } else {
                    // Zero means the poll timed out, and -1 means read() hit end of stream. Both
                    // end the session without an I/O error.
                    if (D) Log.e("Alex", "Socket time out or TPS closed the socket port: $bytesRead")
                    break
                }
            } catch (e: IOException) {
                ioException = e
                break
            } catch (e: InterruptedException) {
                e.printStackTrace()
                break
            }
        }
        isConnected = false
        if (D) Log.d(TAG, "Just left the while( 0==mRequestDisconnect ) loop.")
        if (null != ioException) {
            // There was an i/o error, so do some clean up and report it to the service
            onIoError(ioException)
        } else {
            closeConnection()
        }

        // Reset the ConnectedThread because we're done
        synchronized(service) { service.mConnectedThread = null }
    }

    /**
     * Commands are joined with no separator, so callers must include their own delimiters.
     */
    open fun addCommand(cmd: String) {
        //this isn't really thread safe.
        if (null == mmCommands) {
            mmCommands = StringBuilder(cmd)
        } else {
            mmCommands!!.append(cmd)
        }
    }

    /**
     * The close result is reported first, then the cancellation.
     */
    fun cancel() {
        closeConnection()
        service.helperCancelledConnectedThread()
    }

    companion object {
        private const val D = false
        private const val TAG = "ConnectedThread"
        private const val NO_MEANINGFUL = "N"
    }

    /**
     * isConnected starts true even if stream creation below fails. The socket must be non-null.
     */
    init {
        this.mmSocket = mmSocket
        if (D) Log.d(TAG, "create ConnectedThread")
        this.service = service
        isConnected = true

        // Get the socket input and output streams
        var tmpIn: InputStream? = null
        var tmpOut: OutputStream? = null
        mmCommands = null
        try {
            tmpIn = getInputStream(mmSocket!!)
            tmpOut = getOutputStream(mmSocket)
        } catch (e: IOException) {
            // A failure here leaves both streams null. It is only logged.
            if (D) Log.e(TAG, "temp sockets not created", e)
        }
        mmInStream = tmpIn
        mmOutStream = tmpOut
    }
}
