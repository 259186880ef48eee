/*
 * Runs a streaming service as a TCP client of a device. Each constructor turns "host:port" text,
 * or a host and a port, into an Intent that carries two extras. TcpConnectThread reads those
 * extras and opens a Socket. TcpConnectedThread then takes its input and output streams from that
 * socket. Shutdown happens in two steps: closeStream stops reads, and closeSocket releases the
 * connection.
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
import java.net.InetAddress
import java.net.Socket

/**
 * This service connects to a compatible device over TCP/IP as a client.
 *
 *
 * This is not a TCP/IP server, so no listening is done on the client side.
 * Once the TCP/IP stream is open we act as the reading stream.
 *
 *
 */
class TcpStreamingService : StreamingServiceBase {

    /**
     * Every TCP connection uses the same TpsV1ProtocolSettings object as its protocol settings.
     */
    override val tpsProtocolSettings: ITpsProtocolSettings
        get() = TpsV1ProtocolSettings

    override fun createConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase): ConnectThread {
        if (D) Log.d(TAG, "createConnectThread()")
        return TcpConnectThread(device, deviceParams, service)
    }

    override fun createConnectedThread(socket: Closeable,
            deviceParams: Intent): ConnectedThread {
        if (D) Log.d(TAG, "createConnectedThread()")
        return TcpConnectedThread(socket, deviceParams)
    }

    protected inner class TcpConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase) : ConnectThread(device, deviceParams, service) {
        override fun connect(device: Parcelable, deviceParams: Intent): Closeable {
            val hostName = deviceParams.getStringExtra(SERVICE_PARAM_HOST_ADDRESS)
            // A missing port extra falls back to 0.
            val port = deviceParams.getIntExtra(SERVICE_PARAM_HOST_PORT, 0)
            // getByName may do a blocking name lookup. The Socket constructor then connects at
            // once, so both run on the connect thread and not on the caller's thread.
            val serverAddr = InetAddress.getByName(hostName)
            return Socket(serverAddr, port)
        }

    }

    protected inner class TcpConnectedThread : ConnectedThread {
        constructor(socket: Closeable, deviceParams: Intent) : super(socket, deviceParams, service = this@TcpStreamingService) {}

        override fun getInputStream(socket: Closeable): InputStream? {
            // Any Closeable that is not a Socket gives no stream.
            return if (socket is Socket) socket.getInputStream() else null
        }

        override fun getOutputStream(socket: Closeable): OutputStream? {
            return if (socket is Socket) socket.getOutputStream() else null
        }


        /**
         * The only purpose of this override is to make addCommand public. It passes straight
         * through to the base class.
         */
        public override fun addCommand(cmd: String) {
            super.addCommand(cmd)
        }

        /**
         * Closes only the input side; the socket itself stays open until closeSocket runs.
         */
        override fun closeStream() {
            // For TCP the input side of the socket is shut down first,
            // after that normal closing applies.
            // Under java documentation for shutdownInput
            // "Once the input side of the socket has been shutdown, the stream returned by getInputStream
            // will return EOF as normal."
            // or
            // "You may need to call both shutdownInput and shutdownOutput to ensure that resources
            // are correctly freed. "
            if (mmSocket == null) {
                if (D) Log.d(TAG, "mmSocket is null not closing.")
            }
            else if (mmSocket is Socket){
                if (D) Log.d(TAG, "socket.shutdownInput).")
                mmSocket.shutdownInput()
            }
            if (mmInStream == null){
                if (D) Log.d(TAG, "mmInStream is null not closing.")
            }
            else
            {
                if (D) Log.d(TAG, "mmInStream.close().")
                mmInStream.close()
            }
        }
        /**
         * Closeables that are not a Socket are left open.
         */
        override fun closeSocket() {
            if (mmSocket == null) {
                if (D) Log.d(TAG, "mmSocket is null not closing.")
            }
            else if (mmSocket is Socket){
                if (D) Log.d(TAG, "mmSocket.close().")
                mmSocket.close()
            }
        }
    }

    companion object {
        /**
         * While D is false, every debug log in this class is skipped.
         */
        private val D = false
        private val TAG = "TcpStreamingService"

        protected val SERVICE_PARAM_HOST_ADDRESS = "svc_param_host_address"
        protected val SERVICE_PARAM_HOST_PORT = "svc_param_host_port"

        protected fun paramsToIntent(connectionString: String): Intent {
            val intent = Intent()
            val connectionParts = connectionString.split("\\:".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (connectionParts.size >= 2) {
                val host = connectionParts[0]
                val port = Integer.parseInt(connectionParts[1])
                intent.putExtra(SERVICE_PARAM_HOST_ADDRESS, host)
                intent.putExtra(SERVICE_PARAM_HOST_PORT, port)
            } else {
                Log.e(TAG, "Connection string invalid!")
            }
            return intent
        }

        fun isConnectionStringValid(connectionString: String?): Boolean {
            return if (connectionString == null || connectionString.isEmpty()) false else connectionString.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b:\\b\\d{1,5}".toRegex()) && connectionString.substringAfter(':').toInt() <= 65535
        }

        /**
         * The values are stored as given, with no checks.
         */
        protected fun paramsToIntent(hostAddress: String, hostPort: Int): Intent {
            val intent = Intent()
            intent.putExtra(SERVICE_PARAM_HOST_ADDRESS, hostAddress)
            intent.putExtra(SERVICE_PARAM_HOST_PORT, hostPort)
            return intent
        }
    }

    /**
     * Both constructors build the Intent through the companion functions, because the value must
     * exist before the superclass constructor runs.
     */
    constructor(playbackServiceCallbacks: StreamingServiceCallbacks, connectionString: String) : super(playbackServiceCallbacks, paramsToIntent(connectionString)) {}
    constructor(playbackServiceCallbacks: StreamingServiceCallbacks, hostAddress: String, hostPort: Int)  : super(playbackServiceCallbacks, paramsToIntent(hostAddress, hostPort)) {}
}
