package com.elbefen.framework.api.service

import android.content.Context

import com.elbefen.framework.api.utils.Constants.BatteryState

import java.io.File

open class DeviceManager protected constructor(ctx: Context) : Device(ctx) {
    /**
     * Data counts as valid only while connected and no motion event is in progress.
     */
    open val isCurrentDataValid: Boolean
        get() = isConnected && baseCallback != null && !baseCallback!!.mIsMovement

    val isMovement: Boolean
        get() = isConnected && baseCallback != null && baseCallback!!.mIsMovement

    /**
     * Reports UNKNOWN whenever disconnected, even if a state was reported earlier.
     */
    val batteryState: BatteryState
        get() = if (isConnected && baseCallback?.mBatteryState != null) baseCallback!!.mBatteryState else BatteryState.UNKNOWN

    /**
     * enable the raw channel file recording of the TTL device
     * @param folder the path to the folder where to save the recorded raw data TPS file.
     */
    fun recordRawFile(folder: String?) {
        // Null, empty or non-directory paths are ignored silently, and raw recording stays off.
        if (folder == null || folder.isEmpty()) {
            return
        }

        val dir = File(folder)

        if (!dir.isDirectory) {
            return
        }

        this.setRawFileFolder(folder)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
