/*
 * Narrows the adapter's paired devices to those whose names fit the current device type, and maps
 * between display names and MAC addresses. loadPairedDevice feeds every lookup here:
 * getMacAddressByName, getDeviceNameByMac and deviceNameList. isTtlDevice decides which devices
 * qualify based on mDevType. getFriendlyDeviceName removes a leading prefix and its space before a
 * name is shown. deviceName and deviceMacAddress read mBTDevice and are null while it is unset.
 */
package com.elbefen.framework.api.service

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.elbefen.framework.api.utils.Constants

import java.util.Locale

open class BluetoothManager protected constructor(context: Context) : Bluetooth(context) {
    /**
     * Indexed by DeviceType ordinal, since isTtlDevice reads the TTL_TPS slot, so the order must
     * follow the enum. Entries must be uppercase because names are uppercased before matching.
     */
    private val DEV_PREFIX = arrayOf<String?>(
            null,
            "TPS",
            null,
            "EVU",
            null
    )
    /**
     * The same prefixes with a trailing space, so a prefix is stripped only when a space follows
     * it. For example, "tps ab1" uppercases to "TPS AB1" and becomes "AB1".
     */
    private val REDUNDANT_DEV_PREFIX = arrayOf<String?>(
            null,
            "TPS ",
            null,
            "EVU ",
            null
    )
    private val FILE_SIMULATOR_NAME = "File Simulator"
    protected var mDevType = Constants.DeviceType.TTL_UNKNOWN
    protected var mBTDevice: BluetoothDevice? = null
    val deviceName: String?
        get() = if (mBTDevice != null) {
            getFriendlyDeviceName(mBTDevice!!.name?:"")
        } else null

    val deviceMacAddress: String?
        get() = if (mBTDevice != null) {
            mBTDevice!!.address
        } else null

    /**
     * Get the device name list paired with this device.
     *
     * @return List of Bluetooth device name
     */
    val deviceNameList: MutableList<String>
        get() {
            val nameList = ArrayList<String>()
            for (btDevice in loadPairedDevice()) {
                val name: String = btDevice.getName()
                // A non-null input always yields a non-null result from getFriendlyDeviceName, so
                // this !! holds.
                nameList.add(getFriendlyDeviceName(name)!!)
            }
            return nameList
        }

    override fun onDestroy() {
        super.onDestroy()
    }

    protected fun loadPairedDevice(): MutableList<BluetoothDevice> {
        val btDeviceList: MutableList<BluetoothDevice> = ArrayList()
        // With no adapter the list stays empty, so the lookups below return null or an empty list.
        mBTAdapter?.let { adapter ->
            val pairedDevs: Set<BluetoothDevice> = adapter.bondedDevices
            for (btDev in pairedDevs) {
                // A device without a name is no TTL device.
                if (isTtlDevice(btDev.getName() ?: "")) {
                    btDeviceList.add(btDev)
                }
            }
        }
        return btDeviceList
    }

    fun getMacAddressByName(name: String?): String? {
        if (name != null && name.length != 0) {
            val btDeviceList = loadPairedDevice()
            for (btDevice in btDeviceList) {
                val btName: String = btDevice.getName()
                // Case-insensitive substring match where the first paired device wins, e.g. the
                // query "12" matches "TPS 123".
                if (btName.uppercase(Locale.getDefault())
                                .contains(name.uppercase(Locale.getDefault()))
                ) {
                    return btDevice.address
                }
            }
        }
        return null
    }

    fun getDeviceNameByMac(mac: String?): String? {
        if (mac != null && mac.length != 0) {
            val btDeviceList = loadPairedDevice()
            for (btDevice in btDeviceList) {
                if (btDevice.getAddress().equals(mac, ignoreCase = true)) {
                    val btName: String = btDevice.getName()
                    return getFriendlyDeviceName(btName)
                }
            }
        }
        return null
    }

    private fun isTtlDevice(deviceName: String): Boolean {
        var isTtl = false
        // With an unknown type, any non-empty prefix is accepted. TPS types require the TPS
        // prefix, and every other type accepts all names.
        if (mDevType == Constants.DeviceType.TTL_UNKNOWN) {
            for (devName in DEV_PREFIX) {
                if (devName != null && devName.length != 0 && deviceName.uppercase(Locale.getDefault())
                                .contains(devName)
                ) {
                    isTtl = true
                    break
                }
            }
        } else if (mDevType == Constants.DeviceType.TTL_TPS || mDevType == Constants.DeviceType.TTL_FILE_TPS) {
            isTtl =
                    deviceName.uppercase(Locale.getDefault()).contains(DEV_PREFIX[Constants.DeviceType.TTL_TPS.ordinal]!!)
        } else {
            isTtl = true
        }
        return isTtl
    }

    private fun getFriendlyDeviceName(rawDeviceName: String?): String? {
        var rawDeviceName: String = rawDeviceName ?: return null
        if (rawDeviceName != null) {
            for (devName in REDUNDANT_DEV_PREFIX) {
                if (devName != null && devName.length != 0 && rawDeviceName.uppercase(Locale.getDefault())
                                .startsWith(devName)) {
                    // The replacement runs on the uppercased name, so the returned friendly name
                    // is uppercase. The prefixes are letters and a space, so the regex matches
                    // them literally.
                    rawDeviceName = devName.toRegex().replaceFirst(
                            rawDeviceName.uppercase(Locale.getDefault()),
                            ""
                    )
                    rawDeviceName = rawDeviceName.trim { it <= ' ' }
                }
            }
            return rawDeviceName.trim { it <= ' ' }
        }
        return null
    }

}
