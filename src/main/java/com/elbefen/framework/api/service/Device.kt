package com.elbefen.framework.api.service

import android.content.Context
import android.os.Bundle

import com.elbefen.framework.android.framework.Globals
import com.elbefen.framework.android.framework.SessionConfigurationParameters
import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.framework.api.listener.BTEnableListener
import com.elbefen.framework.api.listener.DeviceStateChangeListener
import com.elbefen.framework.api.utils.Constants
import com.elbefen.framework.api.utils.Constants.DeviceStatus
import com.elbefen.framework.api.utils.DataFileManager

import java.io.File

/**
 * Base connection logic. Each connect builds a new DataWrapperCallback and TpsDataWrapper, and
 * their events are fanned out to listeners held by listenerManager.
 */
open class Device protected constructor(ctx: Context) : BluetoothManager(ctx), DeviceStateChangeListener {
    // data wrapper
    var dataWrapper: TpsDataWrapper? = null
        private set
    // custom data wrapper callback (e.g., any Service that is using wrapper created API)
    private var mDataWrapperCB: CustomDataWrapperCB? = null

    protected var baseCallback: DataWrapperCallback? = null
        private set
    private var mRawFileFolder: String? = null
    private var mStreamingURL: String? = null
    private var mIsRecordingRawFile = false
    private var mLastConnectedDev: String? = null

    protected val listenerManager: ListenerManager = ListenerManager() // Listener manager, for registering/unregistering listeners

    // check if connected to the device, can be used by outer processes
    val isConnected: Boolean
        get() = baseCallback != null && baseCallback!!.connectionStatus === Constants.DeviceStatus.CONNECT_SUCCESS

    /**
     * One-shot read. It returns the name saved by disconnect() and clears it, so later reads fall
     * back to deviceName.
     */
    private val lastConnectedDevName: String?
        get() {
            if (mLastConnectedDev != null) {
                val str = mLastConnectedDev
                mLastConnectedDev = null
                return str
            }

            return deviceName
        }

    /**
     * Public connection related method call
     * @param streamingAddr the BT address of your TTL device
     * @param cl any listener interested in listening to *connection* state changes.
     */
    fun connect(streamingAddr: String?, cl: DeviceStateChangeListener?, isRawBvpChannel: Boolean = false) {
        // 1. check if bluetooth is enabled
        if (!isBTEnabled() && cl != null) {
            // Only reported when a listener is given. Without one, connect goes on and asks
            // enableBT to turn Bluetooth on.
            cl.onDeviceStateChange(DeviceStatus.BLUETOOTH_DISABLED, Bundle())
            return
        }

        // 2. check URL validity
        if (streamingAddr == null || streamingAddr.isEmpty()) {
            cl?.onDeviceStateChange(DeviceStatus.CONNECT_FAILURE, Bundle())
            return
        }

        // 3. reset listener manager
        listenerManager.reset()
        listenerManager.registerListener(cl)

        // 4. create a data wrapper and start a session
        enableBT(object : BTEnableListener {
            override fun onBTEnabled() {
                connectDevice(streamingAddr, isRawBvpChannel)
            }
        })
    }

    private fun connectDevice(macAddr: String, isRawBvpChannel: Boolean) {
        // Only paired devices are eligible, and addresses are compared case-insensitively. If none
        // matches, CONNECT_FAILURE goes to the registered listeners.
        for (dev in loadPairedDevice()) {
            if (dev.address.equals(macAddr, ignoreCase = true)) {
                mBTDevice = dev
                mStreamingURL = macAddr
                // The session setup runs on its own thread, not the caller's.
                ConnectTtlDeviceTask(isRawBvpChannel).start()
                return
            }
        }

        onDeviceStateChange(DeviceStatus.CONNECT_FAILURE, Bundle())
    }

    /**
     * Allow services using wrapper created API to set wrapper's callback
     * When using the API to create new data wrapper, super has to have logic as:
     * 1. create data wrapper
     * 2. set the received wrapper to CB (see the CustomDataWrapperCB for details)
     * 3. start session
     * @param cb the callback for the custom data wrapper
     */
    protected fun setCustomDataWrapperCB(cb: CustomDataWrapperCB) {
        mDataWrapperCB = cb
    }

    /**
     * set the folder to store TTL raw file and enable raw file recording
     * @param folder the folder path
     */
    protected fun setRawFileFolder(folder: String) {
        mRawFileFolder = folder
        // This is the only place raw recording is turned on. Without it a default folder is still
        // used, but no raw file is recorded.
        mIsRecordingRawFile = true
    }

    /**
     * Disconnection method call
     */
    fun disconnect() {
        if (isConnected && dataWrapper != null) {
            dataWrapper!!.requestDeviceDisconnect()
        }

        // Saved so the later DISCONNECTED event reports this device's name through
        // lastConnectedDevName.
        mLastConnectedDev = deviceName
    }

    /**
     * Detaching the callback stops further events from the old wrapper reaching this object.
     */
    private fun resetOnDisconnect() {
        if (baseCallback != null) {
            baseCallback!!.setDeviceStateChangeListener(null)
        }

        listenerManager.reset()
    }

    /**
     * Called when there was a device status change (e.g. movement started or the battery is charging) that
     * was received by the corresponding communication channels (eg BT).
     * @param newState the new device status; inquire list of statuses by looking at the DeviceStatus enum.
     * @param bundle data associated with the new state.
     */
    override fun onDeviceStateChange(newState: DeviceStatus, bundle: Bundle?) {
        val list = listenerManager.getDeviceStateChangeListener() ?: return

        if (list.isEmpty()) {
            return
        }

        // Listeners are copied into a set before dispatch, so a listener that registers or
        // unregisters during the loop does not disturb iteration. A listener registered twice is
        // called once.
        val listeners = HashSet<DeviceStateChangeListener>(list.size)
        listeners.addAll(list)
        // A caller-supplied bundle is modified in place with the device name.
        val b = bundle ?: Bundle()

        if (newState == DeviceStatus.DISCONNECTED) {
            b.putString(Constants.TTL_DEVICE_NAME, lastConnectedDevName)
        } else {
            b.putString(Constants.TTL_DEVICE_NAME, deviceName)
        }

        for (l in listeners) {
            l.onDeviceStateChange(newState, b)
        }

        // Reset runs after dispatch, so current listeners still receive DISCONNECTED before they
        // are dropped.
        if (newState == DeviceStatus.DISCONNECTED) {
            resetOnDisconnect()
        }
    }

    fun setIsRawBvpChannel(isRawBvpChannel: Boolean) {
        if (dataWrapper != null) {
            dataWrapper!!.setIsRawBvpChannel(isRawBvpChannel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disconnect()
        // Runs right after the disconnect request, so the listener link is cut whether or not a
        // DISCONNECTED event follows.
        resetOnDisconnect()
    }

    interface CustomDataWrapperCB {
        /**
         * Make sure the access to data wrapper is through set
         * Everytime the server resets the data wrapper, send an update
         * @param dataWrapper the data wrapper created by the API user
         */
        fun setDataWrapperCB(dataWrapper: TpsDataWrapper)
    }

    /**
     * Each run replaces baseCallback and dataWrapper, and the one callback object serves all three
     * callback roles.
     */
    private inner class ConnectTtlDeviceTask(private val isRawBvpChannel: Boolean) : Thread() {
        override fun run() {
            if (mStreamingURL == null) {
                return
            }

            // end a previous session first; its events no longer reach this object
            baseCallback?.setDeviceStateChangeListener(null)
            dataWrapper?.requestDeviceDisconnect()

            // create a new data wrapper for the new device
            baseCallback = DataWrapperCallback()
            dataWrapper = TpsDataWrapper(mContext, baseCallback!!, baseCallback!!,
                    isRawBvpChannel)

            if (dataWrapper != null) {
                // send data wrapper to custom callback
                mDataWrapperCB?.setDataWrapperCB(dataWrapper!!)
                dataWrapper?.registerBatteryLevelMonitorCallback(baseCallback!!)
            }

            // From here on, wrapper events reach onDeviceStateChange of this object or its
            // override.
            baseCallback!!.setDeviceStateChangeListener(baseService)

            if (mRawFileFolder == null) {
                // The default folder is stored, so later connections reuse it.
                mRawFileFolder = DataFileManager.fmkBaseFolder
            }
            val rawFolder = File(mRawFileFolder!!)

            val params: SessionConfigurationParameters = SessionConfigurationParameters()
            // The session is not time-limited and records until the device disconnects.
            params.sessionDuration = Globals.INFINITE_SESSION_DURATION
            dataWrapper!!.copySessionConfigParameters(params)
            dataWrapper!!.connectAndStartRecording(mStreamingURL!!, rawFolder, mIsRecordingRawFile)
        }
    }

    private val baseService: Device
        get() = this
}
