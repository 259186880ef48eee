package com.elbefen.framework.android.framework.datastream

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import java.io.Closeable
import java.io.IOException

abstract class StreamingServiceBase(var mPlaybackServiceCallbacks: StreamingServiceCallbacks?, protected val mDeviceParams: Intent) : IStreamingService {

	/**
	 * False whenever no connected thread exists.
	 */
	override val isConnected: Boolean get() = mConnectedThread?.isConnected ?: false

	var mConnectedThread: ConnectedThread? = null // handles command in and out streams
	var mConnectThread: ConnectThread? = null // handles connection, disconnection

	// Should not be modified concurrently
	protected var mState: State = State.NONE
	/**
	 * Reset to 0 each time startConnectThread runs.
	 */
	var mRequestDisconnect: Byte = 0 // 1 = Set to close connected thread
	var mRequestCancelConnection: Byte = 0 // 1 = cancel pending connection
	protected var mIoError: Byte = 0
	protected var mKeepAlive: Boolean = false

	// Role : Thin service interface for abstraction
    // Connection is established upon receiving this request
	@Synchronized override fun requestConnect(): Boolean {
        // An empty Intent is passed as the device Parcelable; the source is identified only by
        // mDeviceParams.
        return startConnectThread(Intent(), mDeviceParams)
    }

    override fun addCommand(cmd: String): Boolean {
		// This method is not synchronized. It returns false until startConnectedThread has stored
		// a thread, and commands sent before then are dropped.
		if (mConnectedThread != null) {
		    mConnectedThread!!.addCommand(cmd)
		    return true
        }
        // connectedThread is initialized only after connection is established - Which may take a while to complete
        // addCommand should not be called before connect is established
        if (D) Log.w(TAG, "addCommand " + cmd + " ignored cause: addCommand called before start connection")
        return false
    }

    override fun setKeepAliveFlag(flag: Boolean) {
		mKeepAlive = flag
    }
    override fun requestDisconnect() {
		mRequestDisconnect = 1
    }
    // Cancels pending connection operation
	fun requestCancelConnection() {
		mRequestCancelConnection = 1
		mConnectThread?.cancel()
    }

	override fun requestStop() {
		stopConnectedThread()
	}
	@Synchronized fun stopService() {

		if (D) Log.d(TAG, "stopService")

		// The connect thread stops before the connected thread. Each wait is bounded, so this can
		// block for about 200 ms while holding the lock.
		stopConnectThread()
		stopConnectedThread()
    }

    // Role: Start to collect data from source (network or file)
    @Synchronized
    protected fun startConnectThread(device: Parcelable, deviceParams: Intent): Boolean {
		INVARIANTS()

        // Stale requests from a previous session are cleared before the new thread starts.
        mRequestDisconnect = 0
        mRequestCancelConnection = 0
        mIoError = 0
        mConnectThread = createConnectThread(device, deviceParams, this)
        // A null factory result leaves the state unchanged and returns false.
        val thread = mConnectThread ?: return false

        thread.start()
        setState(State.CONNECTING)

        return true
    }
    // Role: Start the data stream thread on an established connection
    @Synchronized
    fun startConnectedThread(socket: Closeable?, deviceParams: Intent): Boolean {
		if (D) Log.d(TAG, "startConnectedThread")
		// A null socket means there is no hardware link, so no connected thread is created and
		// the connection fails.
		if (socket == null) {
			setState(State.HW_NOT_AVAILABLE)
			mPlaybackServiceCallbacks!!.onConnectFailure()
			return false
		}
		mConnectedThread = createConnectedThread(socket, deviceParams)
		val thread = mConnectedThread ?: return false
		thread.start()
		setState(State.CONNECTED)

		return true
	}
	@Synchronized open fun stopConnectThread() {
		if (D) Log.d(TAG, "stopConnectThread")

		if (mConnectThread != null) {
            // The flag is raised first, then the join waits at most THREAD_WAIT_TIMEOUT_MS (100
            // ms). cancel runs afterwards whether or not the thread has ended.
            mRequestCancelConnection = 1
            try {
				mConnectThread!!.join(THREAD_WAIT_TIMEOUT_MS.toLong())
            } catch (e: InterruptedException) {
				e.printStackTrace()
            }
			mConnectThread!!.cancel()
			mConnectThread = null
        }
    }
	@Synchronized fun stopConnectedThread() {
		if (D) Log.d(TAG, "stopConnectedThread")

		if (mConnectedThread != null) {
            // Same order as stopConnectThread: raise the flag, do a bounded join, then force a
            // cancel.
            mRequestDisconnect = 1
            try {
				mConnectedThread!!.join(THREAD_WAIT_TIMEOUT_MS.toLong())
            } catch (e: InterruptedException) {
				e.printStackTrace()
            }
			mConnectedThread!!.cancel()
			mConnectedThread = null
        }
    }

    // Role: Return thread to idle state
    fun helperCancelledConnectedThread() {
        setState(State.IDLE)
    }
    // Role: Return thread to idle state
    fun helperConnectCanceled() {
        setState(State.IDLE)
        // Throws if mPlaybackServiceCallbacks has been set to null; every helper that notifies
        // behaves the same way.
        mPlaybackServiceCallbacks!!.onConnectCanceled()
    }
    // Role: Return thread to idle state
    fun helperCloseConnectionError() {
        setState(State.IDLE)
        mPlaybackServiceCallbacks!!.onDisconnectFailure()
    }
    // Role: Return thread to idle state
    fun helperCloseConnectionSuccessfull() {
        setState(State.IDLE)
        mPlaybackServiceCallbacks!!.onDisconnectSuccess()
    }
    // Role:	Handle unexpected connection errors
    fun helperConnectionFailed(e: IOException) {
		if (D) Log.e(TAG, "unable to connect socket :", e)
		INVARIANTS()
        setState(State.IDLE)
        mPlaybackServiceCallbacks!!.onConnectFailure()
    }
    // Role: Handle unexpected connection errors
    private fun helperConnectionLost() {
        setState(State.HANDLING_IO_ERROR)
        mPlaybackServiceCallbacks!!.onConnectionLost()
    }
    // Role: Handle unexpected disconnection errors
    private fun helperIdleDisconnected() {
        setState(State.IDLE)
    }
    // Role: Handle unexpected data I/O errors
	fun helperIoError(e: IOException) {
		if (D) Log.e(TAG, "Bluetooth I/O Error caugh.", e)
		setState(State.HANDLING_IO_ERROR)
		mPlaybackServiceCallbacks!!.onIoFailure()
    }

    @Synchronized
    fun getState(): State {
		synchronized (mState) {
			return mState
		}
    }
    @Synchronized
    private fun setState(newState: State) {

		val oldState = getState()
        // Setting the current state again is a no-op and logs nothing.
        if (oldState != newState) {
			if (D) Log.d(TAG, "setState() " + oldState + " -> " + newState)
			synchronized (mState) { mState = newState }
        }
    }

	/**
	 * Hook for subclasses; the base version checks nothing.
	 */
	protected open fun INVARIANTS() {
		when (getState()) {
			else -> {}
        }
    }

    // Role: create device instance to access connected hardware
	protected abstract fun createConnectThread(device: Parcelable, deviceParams: Intent, service: StreamingServiceBase): ConnectThread?
    // Role: initialize resource that will be used to access data stream from hardware and concatenated stream to file
	protected abstract fun createConnectedThread(socket: Closeable, deviceParams: Intent): ConnectedThread?

	protected open fun isDeviceAvailable(): Boolean = false

    /**
     * mState starts at NONE. The helper methods return it to IDLE after a cancel, a failure or a
     * disconnect.
     */
    enum class State {
        NONE,  // we're doing nothing
        HW_NOT_AVAILABLE, // Requested hardware not available
        IDLE,
        CONNECTING,  // now initiating an outgoing connection
        CONNECTED,  // now connected to a remote device
        DISCONNECTING,
        HANDLING_IO_ERROR
    }

    companion object {
        private const val D = false
        const val SERVICE_PARAM_CONNECTION_STRING = "svc_param_connection_string"
		private const val TAG = "StreamingServiceBase"

		private const val THREAD_WAIT_TIMEOUT_MS = 100

		fun paramsToIntent(connectionString: String): Intent {
			val intent = Intent()
			intent.putExtra(SERVICE_PARAM_CONNECTION_STRING, connectionString)
			return intent
		}

        /**
         * Null or empty strings are rejected, whereas NullStreamingService accepts both.
         */
        protected fun isConnectionStringValid(connectionString: String?): Boolean {
            return !(connectionString == null || connectionString.isEmpty())
				}
    }
}
