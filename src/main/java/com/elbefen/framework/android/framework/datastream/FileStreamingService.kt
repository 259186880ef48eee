package com.elbefen.framework.android.framework.datastream

import android.content.Intent
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log

import com.elbefen.tpsjpl3.parser.ITpsProtocolSettings
import com.elbefen.tpsjpl3.parser.TpsV1ProtocolSettings

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

import junit.framework.Assert

/**
 * Plays a recorded session file through the same connect and connected-thread steps as a live
 * device. All four settings travel as Intent extras.
 */
class FileStreamingService(playbackServiceCallbacks: StreamingServiceCallbacks, connectionString: String, pollingIntervalMs: Int, nominalBytesPerSecondrate: Int, playbackSpeed: Float)
    : StreamingServiceBase(
        playbackServiceCallbacks,
        paramsToIntent(connectionString, pollingIntervalMs, nominalBytesPerSecondrate, playbackSpeed)
) {
    override fun createConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase): ConnectThread {
        return FileConnectThread(device, deviceParams, service)
    }

    override val tpsProtocolSettings: ITpsProtocolSettings
        get() = TpsV1ProtocolSettings

    /**
     * Create the ConnectedThread that reads the recorded session
     *
     * @param socket The stream on which the connection was made
     * @param deviceParams The connection parameters
     */
    @Synchronized
    override fun createConnectedThread(socket: Closeable, deviceParams: Intent): ConnectedThread {
        // Missing extras default to 0. With a rate of 0 nothing is ever read, and an interval of 0
        // means the loop never sleeps.
        val recordedSessionFilename = deviceParams.getStringExtra(SERVICE_PARAM_CONNECTION_STRING)
        val pollingIntervalMs = deviceParams.getIntExtra(SERVICE_PARAM_READ_INTERVAL_MS, 0)
        val playbackBytesPerSecond = deviceParams.getIntExtra(SERVICE_PARAM_NOMINAL_THROUGHPUT, 0)
        val playbackSpeed = deviceParams.getFloatExtra(SERVICE_PARAM_PLAYBACK_SPEED, 0f)
        return ReaderThread(socket, recordedSessionFilename!!, pollingIntervalMs, playbackBytesPerSecond, playbackSpeed)
    }

    //real services we do a 3rd party connect to establish the connection
    //in this case we override the connect and have it do the file io
    protected inner class FileConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase) : ConnectThread(device, deviceParams, service) {
        /**
         * A missing or unreadable file gives a null result, not an exception.
         */
        @Throws(IOException::class)
        override fun connect(device: Parcelable, deviceParams: Intent): Closeable? {
            val fullPathAndFilename = deviceParams.getStringExtra(SERVICE_PARAM_CONNECTION_STRING)
            return openFile(fullPathAndFilename)
        }

        override fun close(device: Parcelable) {}
    }

    //reads the recorded session file; the socket of the base is not used
    //for file playback, the file is opened by this thread.
    protected inner class ReaderThread(socket: Closeable,
                                       private val mmRecordedSessionFilename: String, private val mmPollingIntervalMs: Int, private val mmBytesPerSecond: Int, private val mmPlaybackSpeed: Float) : ConnectedThread(socket, null, this@FileStreamingService) {
        /**
         * The reader opens its own file stream in run(), so the base class gets no streams from
         * the socket.
         */
        override fun getInputStream(socket: Closeable): InputStream? {
            return null
        }

        override fun getOutputStream(socket: Closeable): OutputStream? {
            return null
        }

        /**
         * Reads the file at the nominal rate times the playback speed, opening the stream when needed
         */
        override fun run() {
            if (D) Log.d(TAG, "BEGIN mReaderThread")
            var totalBytesRead = 0
            val maxRead = 65536
            val buffer = ByteArray(maxRead)
            var ioException: IOException? = null
            var bis: BufferedInputStream? = null
            // Pacing is measured from this fixed start, so the rate averages over the whole
            // session, not per interval.
            val startElapsedMilli = SystemClock.elapsedRealtime()
            var lastElapsedMilli = SystemClock.elapsedRealtime()
            mPlaybackServiceCallbacks!!.onConnectSuccess()
            // Keep listening to the InputStream while connected
            while (0 == mRequestDisconnect.toInt()) {
                if (null == bis) {
                    try {
                        bis = openFile(mmRecordedSessionFilename)
                    } catch (e: IOException) {
                        Log.e(TAG, "temp stream not created", e)
                    }
                }
                try {
                    if (null == bis) {
                        continue
                    }
                    Assert.assertNull("mIoException non-null and reused?", ioException)
                    val latestElapsedMilli = SystemClock.elapsedRealtime()
                    val elapsedMilli = latestElapsedMilli - startElapsedMilli
                    // The Long product avoids Int overflow before toInt(). For example, after 2500
                    // ms at 1000 bytes/s and speed 1 the target is 2500. If 2000 bytes were read so
                    // far, 500 are read now.
                    var targetBytesNow = (elapsedMilli * mmBytesPerSecond * mmPlaybackSpeed.toDouble() / 1000).toInt()
                    val howManyBytesToCatchUp = targetBytesNow - totalBytesRead
                    if (D && latestElapsedMilli - lastElapsedMilli >= 1000) {
                        Log.d(TAG, "howManyBytesToCatchUp = $howManyBytesToCatchUp")
                        lastElapsedMilli = latestElapsedMilli
                    }
                    targetBytesNow = howManyBytesToCatchUp
                    while (targetBytesNow > 0) {
                        // Each read is capped at the 64 KiB buffer and may return fewer bytes. The
                        // loop keeps reading until caught up.
                        val maxToDump = if (targetBytesNow < maxRead) targetBytesNow else maxRead
                        val bytesRead = bis!!.read(buffer, 0, maxToDump)
                        if (-1 != bytesRead) {
                            totalBytesRead += bytesRead
                            mPlaybackServiceCallbacks!!.onData(buffer, bytesRead)
                            targetBytesNow -= bytesRead
                        } else {
                            if (D) Log.d(TAG, "End of file reached.")
                            bis.close()
                            bis = null
                            break
                        }
                    }
                    // *** Sleep X ms ***:
                    try {
                        // Bytes owed during the sleep pile up and are delivered in one burst on
                        // waking. For example, at 1000 bytes/s and 50 ms, that is about 50 bytes
                        // per wake.
                        sleep(mmPollingIntervalMs.toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        break
                    }
                } catch (e: IOException) {
                    ioException = e
                    break
                }
            }
            Log.d(TAG, "Just left the while( 0==mRequestDisconnect ) loop.")
            // The file stream this thread opened is closed on every exit. A normal exit then only
            // calls closeStream(), whose streams are null for this thread.
            try {
                bis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (null != ioException) {
                // There was an i/o error, so do some clean up and report it to the service
                onIoError(ioException)
            } else {
                try {
                    closeStream()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        //the playback thread takes no commands
        override fun addCommand(cmd: String) {}
    }

    companion object {
        // Debugging
        private const val TAG = "FileStreamingService"
        private const val D = false
        protected val SERVICE_PARAM_CONNECTION_STRING = "svc_param_connection_string"
        protected val SERVICE_PARAM_READ_INTERVAL_MS = "svc_param_read_interval_ms"
        protected val SERVICE_PARAM_NOMINAL_THROUGHPUT = "svc_param_nominal_throughput"
        protected val SERVICE_PARAM_PLAYBACK_SPEED = "svc_param_playback_speed"
        /**
         * These keys are read back in createConnectedThread and FileConnectThread.connect.
         */
        protected fun paramsToIntent(connectionString: String, readIntervalMs: Int, nominalThrouput: Int, playbackSpeed: Float): Intent {
            val deviceParams = Intent()
            deviceParams.putExtra(SERVICE_PARAM_NOMINAL_THROUGHPUT, nominalThrouput)
            deviceParams.putExtra(SERVICE_PARAM_READ_INTERVAL_MS, readIntervalMs)
            deviceParams.putExtra(SERVICE_PARAM_PLAYBACK_SPEED, playbackSpeed)
            deviceParams.putExtra(SERVICE_PARAM_CONNECTION_STRING, connectionString)
            return deviceParams
        }

        @Throws(FileNotFoundException::class)
        protected fun openFile(fullPathAndFilename: String?): BufferedInputStream? {
            var bis: BufferedInputStream? = null
            val recordedSessionFile = File(fullPathAndFilename!!)
            // If the file is missing or unreadable this returns null. FileInputStream can still
            // throw if the file disappears between this check and the open.
            if (recordedSessionFile.exists() && recordedSessionFile.canRead()) {
                if (D) Log.d(TAG, "opening file : " + recordedSessionFile.absolutePath)
                if (D) Log.d(TAG, "file size    : " + recordedSessionFile.length().toInt())
                bis = BufferedInputStream(FileInputStream(recordedSessionFile.absolutePath))
            }
            return bis
        }

        /**
         * Valid means non-empty, ending in a .raw suffix, and naming an existing readable file at
         * the time of the check.
         */
        fun isConnectionStringValid(connectionString: String?): Boolean {
            var connectionStringValid = false

            //todo if filename is determined to be invalid.
            //caller could do an intent chooser dialog.
            //for now just kinda force .raw. not even sure we can expect string to be all lowercase/uppercase.
            if (null != connectionString) {
                if (0 != connectionString.length) {
                    //for now the playback file must have a .raw suffix.
                    if (connectionString.endsWith(".raw") || connectionString.endsWith(".raw".uppercase(Locale.US))) {
                        val testFile = File(connectionString)
                        if (testFile.exists()) {
                            connectionStringValid = testFile.canRead()
                        }
                    }
                }
            }
            return connectionStringValid
        }
    }

}
