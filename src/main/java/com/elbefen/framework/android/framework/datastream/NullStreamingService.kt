/*
 * Emulates a streaming device that never delivers data. Its connect thread only sleeps for a
 * randomized time and returns no socket. Its connected thread drops commands and opens no streams.
 * StreamingServiceBase creates and starts both threads through the two factory overrides at the
 * end.
 */
package com.elbefen.framework.android.framework.datastream

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import com.elbefen.tpsjpl3.parser.ITpsProtocolSettings
import com.elbefen.tpsjpl3.parser.TpsV1ProtocolSettings
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.Random

class NullStreamingService(playbackServiceCallbacks: StreamingServiceCallbacks) : StreamingServiceBase(playbackServiceCallbacks, paramsToIntent("Null")) {
    /**
     * Null sessions use the TPS V1 protocol settings, which StreamingService then takes as its
     * own.
     */
    override val tpsProtocolSettings: ITpsProtocolSettings = TpsV1ProtocolSettings

    // Role:	Null Device Thread
    protected inner 	class NullConnectedThread(socket: Closeable, deviceParams: Intent) : ConnectedThread(socket, deviceParams, this@NullStreamingService) {
        /**
         * Commands are dropped and both stream getters return null, so a connected Null thread has
         * nothing to read or write.
         */
        override fun addCommand(cmd: String) { }
        override fun getInputStream(socket: Closeable): InputStream? = null
        override fun getOutputStream(socket: Closeable): OutputStream? = null
    }

    companion object {
        private const val D = false
        private const val TAG = "NullStreamingService"

        // 25 percent over or under delay value
        private const val RANDOMNESS_DELAY_PCT = 25

        private const val FAKE_CONNECTION_DELAY_MS = 2500
        private const val FAKE_CLOSE_DELAY_MS = 500

        private val random = Random()

        /**
         * Accepts null, the empty string and "Null" in any letter case, and rejects every other
         * string.
         */
        protected fun isConnectionStringValid(connectionString: String?): Boolean {
            if (connectionString == null) return true
			return if (connectionString.isEmpty()) true else connectionString.equals("Null", ignoreCase = true)
		}

        /**
         * Spreads a delay evenly up to a quarter either way. For 2500 ms, delta is 625 and
         * nextInt(1250) yields 0..1249, which gives 1875..3124 ms. For 500 ms, the range is
         * 375..624 ms.
         */
        protected fun getRandomizedDelay(delayMs: Int): Int {
            val delta = delayMs * RANDOMNESS_DELAY_PCT / 100
            return delayMs + random.nextInt(delta * 2) - delta
        }
    }

    public override fun isDeviceAvailable(): Boolean = false

	// Role:	Connect thread emulator
    protected inner class NullConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase) : ConnectThread(device, deviceParams, service) {
        /**
         * Only waits as a real connect would, then returns no socket. An interrupt cuts the wait
         * short, but the method still returns null.
         */
        override fun connect(device: Parcelable, deviceParams: Intent): Closeable? {
            try {
                if (D) Log.d(TAG, "Fake connect ...")
                sleep(getRandomizedDelay(FAKE_CONNECTION_DELAY_MS).toLong())
            } catch (e: InterruptedException ) { e.printStackTrace() }
            return null
        }
        override fun close(device: Parcelable) {
            try {
                if (D) Log.d(TAG, "Fake close ...")
                sleep(getRandomizedDelay(FAKE_CLOSE_DELAY_MS).toLong())
            } catch (e: InterruptedException) { e.printStackTrace() }
        }
    }

    @Synchronized
    override fun createConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase): ConnectThread? {
        return NullConnectThread(device, deviceParams, service)
    }

    @Synchronized
    override fun createConnectedThread(socket: Closeable, deviceParams: Intent): ConnectedThread? {
    return NullConnectedThread(socket, deviceParams)}
}
