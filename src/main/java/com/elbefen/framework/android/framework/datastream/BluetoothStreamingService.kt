/*
 * Supplies the Bluetooth RFCOMM transport for the streaming base class. It checks that an adapter
 * exists and is enabled, looks up the device from the connection string held in the service
 * parameters, and opens an unauthenticated socket to the Serial Port Profile service.
 * createConnectThread and createConnectedThread hand the base class threads whose connect method
 * and stream getters do the Bluetooth-specific work. On Samsung devices at Android 9 or newer,
 * connecting goes through a retry loop coordinated by the isBtNotConnected flag and a main-thread
 * countdown timer; that loop can fall back to a socket on channel 1. Incoming data is parsed with
 * the V1 protocol settings.
 */
package com.elbefen.framework.android.framework.datastream

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log

import com.elbefen.tpsjpl3.parser.ITpsProtocolSettings
import com.elbefen.tpsjpl3.parser.TpsV1ProtocolSettings

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with a
 * device, and a thread for performing data transmissions when connected.
 */
class BluetoothStreamingService
(playbackServiceCallbacks: StreamingServiceCallbacks, connectionString: String) : StreamingServiceBase(playbackServiceCallbacks, StreamingServiceBase.paramsToIntent(connectionString)) {
    // Starts true in init. It is cleared when a connect succeeds in the retry loop, or when the
    // timer sees the socket connected; either way the loop ends.
    var isBtNotConnected: Boolean
    // Member fields
    private val mAdapter: BluetoothAdapter?

    override val tpsProtocolSettings: ITpsProtocolSettings
        get() = TpsV1ProtocolSettings


    // Returns false on the emulator, when there is no default adapter, or when the adapter is
    // disabled; it returns true only when all three checks pass.
    override fun isDeviceAvailable(): Boolean {
            // no support in emulator
            if ("goldfish" == Build.HARDWARE) {
                return false
            }

            if (!isBluetoothAvailable)
                return false

            return if (!isBluetoothEnabled) {
                return false
            } else
                true

        }

    // False until a connected thread exists; after that it reflects that thread's own connection
    // state.
    override val isConnected: Boolean
        get() = if (mConnectedThread == null) {
            false
        } else mConnectedThread!!.isConnected

    /*

    =============================================================================================
        ConnectThread
    =============================================================================================
     */

    private inner class BluetoothConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase) : ConnectThread(device, deviceParams, service) {

        override fun run() {
            // Always cancel discovery because it will slow down the connection
            mAdapter!!.cancelDiscovery()

            super.run()
        }

        //Get a BluetoothSocket for a connection with the
        //   given BluetoothDevice
        @Throws(IOException::class)
        override fun connect(device: Parcelable, deviceParams: Intent): Closeable {
            if (D) Log.d(TAG, "connect")
            val btDevice = device as BluetoothDevice

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            var socket: BluetoothSocket
            try {
                // Creates an unauthenticated RFCOMM socket looked up by the SPP UUID; if creation
                // fails, the error is logged and rethrown to the caller.
                socket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID)
            } catch (e: IOException) {
                Log.e(TAG, "BluetoothDevice.create RfcommSocketToServiceRecord() failed", e)
                throw e
            }

            // Samsung devices on Android 9 and later use the retry loop instead of a single
            // blocking connect, so the socket returned may differ from the one created above.
            if (isSamsungAndroid9()) {
                socket = tryToConnectSeveralTimes(socket)
            } else {
                try {
                    socket.connect()
                } catch (e: IOException) {
                    // The socket is not handed back, so it is closed here.
                    socket.close()
                    throw e
                }
            }
            return socket
        }

        override fun close(device: Parcelable) {
            // No close for Bluetooth
        }

    }

    // Polls the socket every countDownInterval ms for up to millisInFuture ms; with 1000 and 200
    // that is about five ticks. A tick that sees the socket connected clears isBtNotConnected and
    // stops the timer. If the socket is still unconnected when the timer finishes, it is closed,
    // which aborts a pending blocking connect with an IOException and sends the loop to its
    // fallback.
    private fun timer(socket: BluetoothSocket, millisInFuture: Long, countDownInterval: Long) : CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                if (socket.isConnected) {
                    isBtNotConnected = false
                    this.cancel()
                }
            }

            override fun onFinish() {
                if (!socket.isConnected) {
                    socket.close()
                }
            }
        }
    }


    // The manufacturer match ignores case under the default locale; VERSION_CODES.P is Android 9,
    // and every later API level also matches.
    private fun isSamsungAndroid9() =
        Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    // Loops while isBtNotConnected is set. Each pass schedules a one-second watchdog timer, then
    // blocks in connect on the original socket. On IOException it builds a new socket on channel 1
    // by reflection and connects that one instead. Either success clears the flag and ends the
    // loop, and the last socket assigned is returned.
    private fun tryToConnectSeveralTimes(bluetoothSocket: BluetoothSocket): BluetoothSocket {
        var socket = bluetoothSocket
        while (isBtNotConnected) {
            try {
                // CountDownTimer delivers its ticks through a Handler, so it is created and
                // started on the main looper rather than on the calling connect thread.
                Handler(Looper.getMainLooper()).post { timer(bluetoothSocket, 1000, 200).start() }
                bluetoothSocket.connect()
                isBtNotConnected = false
            } catch (e: IOException) {
                try {
                    // Fall back to the hidden createRfcommSocket(int) on channel 1
                    socket = bluetoothSocket.remoteDevice.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(bluetoothSocket.remoteDevice, 1) as BluetoothSocket
                    socket.connect()
                    isBtNotConnected = false
                } catch (er: InterruptedException) {
                    er.printStackTrace()
                }
            }
        }
        return socket
    }

    protected override fun INVARIANTS() {
        super.INVARIANTS()
    }

    /*

        =============================================================================================
                ConnectedThread
        =============================================================================================
         */

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    protected inner class BluetoothConnectedThread(socket: BluetoothSocket, deviceParams: Intent) : ConnectedThread(socket, deviceParams, this@BluetoothStreamingService) {


        init {
            if (D) Log.d(TAG, "BluetoothConnectedThread")
        }

        override fun getInputStream(socket: Closeable): InputStream {
            if (D) Log.d(TAG, "getInputStream")
            // The cast holds because createConnectedThread builds this class only from a
            // BluetoothSocket.
            return (socket as BluetoothSocket).inputStream
        }

        override fun getOutputStream(socket: Closeable): OutputStream {
            if (D) Log.d(TAG, "getOutputStream")
            return (socket as BluetoothSocket).outputStream
        }

    }

    companion object {
        // Debugging
        private val TAG = "BluetoothStreamService"
        private val D = false

        // Serial Port Profile UUID
        private val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Null or empty strings are rejected before the adapter check. Otherwise the adapter's
         * address validator decides; for example, an upper-case, colon-separated six-byte MAC
         * string passes.
         */
        fun isConnectionStringValid(connectionString: String?): Boolean {
            if (connectionString != null && connectionString.length > 0) {
                return BluetoothAdapter.checkBluetoothAddress(connectionString)
            }
            return false
        }

        val isBluetoothAvailable: Boolean
            get() = BluetoothAdapter.getDefaultAdapter() != null

        val isBluetoothEnabled: Boolean
            get() = BluetoothAdapter.getDefaultAdapter().isEnabled
    }
    /*
    =============================================================================================
        Public Methods
    =============================================================================================
     */

    init {
        if (D) Log.d(TAG, "BluetoothStreamingService()")

        // Null on hardware without Bluetooth; later uses assert that it is non-null.
        mAdapter = BluetoothAdapter.getDefaultAdapter()
        isBtNotConnected = true
    }

    override fun createConnectThread(device: Parcelable, deviceParams: Intent, serviceBase: StreamingServiceBase): ConnectThread {
        if (D) Log.d(TAG, "createConnectThread()")
        return BluetoothConnectThread(device, deviceParams, serviceBase)
    }

    @Synchronized
    override fun createConnectedThread(socket: Closeable, deviceParams: Intent): ConnectedThread {
        return BluetoothConnectedThread(socket as BluetoothSocket, deviceParams)
    }

    @Synchronized
    override fun requestConnect(): Boolean {
        if (D) Log.d(TAG, "requestConnect")
        var remoteDevice: BluetoothDevice? = null
        // The address is read from the service parameters under the connection-string key; a
        // missing or invalid value returns false without starting any thread.
        val address = mDeviceParams.getStringExtra(StreamingServiceBase.SERVICE_PARAM_CONNECTION_STRING)
        if (!isConnectionStringValid(address)) {
            return false
        }
        // Get the BluetoothDevice object
        synchronized(mAdapter!!) {
            // The lookup runs under the adapter's lock, and the address was validated just above,
            // so getRemoteDevice is given a well-formed string.
            remoteDevice = mAdapter.getRemoteDevice(address)
        }
        return this.startConnectThread(remoteDevice!!, mDeviceParams)
    }

    @Synchronized
    override fun stopConnectThread() {
        if (D) Log.d(TAG, "stopConnectThread")

        // Discovery is cancelled even when no connect thread is running. An existing thread is
        // cancelled and its reference cleared, so a later request starts a fresh one.
        mAdapter!!.cancelDiscovery()
        if (mConnectThread != null) {
            mConnectThread!!.cancel()
            mConnectThread = null
        }
    }
}
