package com.elbefen.framework.api.service

import android.content.Context
import android.os.Bundle

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.framework.api.utils.Constants.DeviceStatus
import com.elbefen.framework.api.utils.Constants.DeviceType
import com.elbefen.tpsjpl3.parser.iTpsParserCallbacks

/**
 * DeviceService implements the APIs to communicate (via Bluetooth connection)
 * with various streaming devices. Supported:
 *      - TTL streaming
 *      - TTL file streaming
 *
 * Streaming device can be accessed over Bluetooth connection or via an TTL file.
 *
 */

internal class DeviceService(context: Context) : BaseService(context),
        iTpsParserCallbacks, Device.CustomDataWrapperCB {
    internal var mServiceAdapter: ServiceAdapter? = null

    init {
        // Registered at construction, so the wrapper created on every later connect is handed to
        // setDataWrapperCB.
        setCustomDataWrapperCB(this)
    }

    constructor(context: Context, type: DeviceType) : this(context) {
        setDeviceType(type)
    }

    /**
     * Need to check if device is connected, not in movement state and data status is normal.
     * @return true if all state checks are successful, otherwise false.
     */
    override val isCurrentDataValid: Boolean
        get() = super.isCurrentDataValid && mServiceAdapter?.isStatusNormal() ?: false

    private val isFileStreaming: Boolean
        get() = mDevType === DeviceType.TTL_FILE_TPS

    private val correspondingDeviceType: DeviceType
        get() = if (isFileStreaming) DeviceType.TTL_FILE_TPS else DeviceType.TTL_TPS

    /**
     * Non-TTL types leave mDevType and the adapter unchanged. Each call creates a new TpsService,
     * replacing any previous adapter.
     */
    private fun setDeviceType(deviceType: DeviceType) { // set device type and service adapter
        if (deviceType == DeviceType.TTL_TPS || deviceType == DeviceType.TTL_FILE_TPS) {
            mDevType = deviceType
            mServiceAdapter = TpsService(this)
        }
    }

    /**
     * provide the service adapter of the correct type
     * @return the service adapter
     */
    fun getServiceAdapter(type: DeviceType): ServiceAdapter? {
        // Returns null when no adapter exists, when the type is not a TTL type, or when the
        // adapter is not a TpsService.
        if (mServiceAdapter == null) {
            return null
        }

        var service: TpsService? = null

        if (type === DeviceType.TTL_TPS || type === DeviceType.TTL_FILE_TPS) {
            if (mServiceAdapter is TpsService) {
                service = mServiceAdapter as TpsService?
            }
        }

        return service
    }

    /**
     * Registering as parser callback routes channel data to onChannelData. The adapter gets the
     * wrapper only if it already exists.
     */
    override fun setDataWrapperCB(dataWrapper: TpsDataWrapper) {
        // register this service as parser callback to get the data
        dataWrapper.registerParserCallback(this)

        if (mServiceAdapter != null) {
            mServiceAdapter!!.setDataWrapperCB(dataWrapper)
        }
    }

    /**
     * when data wrapper and service adapter information are available, notify TPS API listeners
     */
    private fun notifyDeviceReady(type: DeviceType?) {
        when (type) {
            DeviceType.TTL_TPS, DeviceType.TTL_FILE_TPS -> {
                // Both TTL variants are reported as TTL_TPS, with the ordinal stored under the
                // DEVICE_READY name.
                val b = Bundle()
                b.putInt(DeviceStatus.DEVICE_READY.name, DeviceType.TTL_TPS.ordinal)
                onDeviceStateChange(DeviceStatus.DEVICE_READY, b)
            }
            else -> {}
        }
    }

    /**
     * once a connection is established with the streaming device, need to verify if the corresponding
     * service adapter has been created.
     */
    override fun onDeviceDetected() {
        // Acts only while the type is still unknown, so a type given at construction skips this
        // path.
        if (mDevType !== DeviceType.TTL_UNKNOWN) {
            return
        }

        // With mDevType unknown, isFileStreaming is false, so this yields TTL_TPS. For example,
        // UNKNOWN leads to setDeviceType(TTL_TPS) and then DEVICE_READY.
        val correspondingType = correspondingDeviceType
        if (correspondingType === DeviceType.TTL_UNKNOWN) {
            // should not happen
        } else if (correspondingType !== mDevType) {
            setDeviceType(correspondingType) // 1. set service adapter

            if (mServiceAdapter != null) { // 2. register adapter callback if not null
                mServiceAdapter!!.registerDataWrapperCB()
            }

            if (mServiceAdapter != null) { // 3. notify adapter of connection
                mServiceAdapter?.onConnectSuccess()
            }

            notifyDeviceReady(correspondingType)
        }
    }

    /**
     * Forward connection state changes to the service adapter before notifying the listeners
     */
    override fun onDeviceStateChange(newState: DeviceStatus, bundle: Bundle?) {
        // The adapter is updated before listeners are notified, so listeners see it already
        // connected or disconnected.
        if (mServiceAdapter != null) {
            if (newState == DeviceStatus.CONNECT_SUCCESS) {
                if (mServiceAdapter != null) {
                    mServiceAdapter!!.onConnectSuccess()
                }
            } else if (newState == DeviceStatus.DISCONNECTED) {
                if (mServiceAdapter != null) {
                    mServiceAdapter!!.onDisconnect()
                }
            }
        }

        super.onDeviceStateChange(newState, bundle)
    }

    /**
     * When receiving data from TTL device, the data will be forwarded to the corresponding service
     * adapter.
     * @param channelIndex The channel index
     * @param channelData The channel value
     */
    override fun onChannelData(channelIndex: Short, channelData: Double) {
        // Channel data is dropped while no adapter is set.
        if (mServiceAdapter != null) {
            mServiceAdapter!!.onChannelData(channelIndex, channelData)
        }
    }

    override fun onSyncFound() {
        return
    }

    override fun onSyncLost() {
        return
    }

    override fun onPacketCompleted() {
        return
    }

    override fun onDataGap(estimatedFrameCount: Long, estimatedTime: Long) {
        return
    }

    override fun onUnitLockedDown() {
        return
    }
}
