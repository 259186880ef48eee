/*
 * Receives connection, motion and battery events from the TPS data wrapper and keeps the latest
 * connection status, movement flag and battery state. It forwards each change to at most one
 * DeviceStateChangeListener as a status plus a Bundle. Connect failure, disconnect success and I/O
 * failure all pass through lostConnection, which drops a repeated status and clears the movement
 * flag. The listener can be replaced or set to null at any time; with no listener, events only
 * update the fields. The session, file and epoch callbacks, and several others, return without
 * effect.
 */
package com.elbefen.framework.api.service

import android.os.Bundle

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapperCallbacks
import com.elbefen.framework.api.listener.DeviceStateChangeListener
import com.elbefen.framework.api.utils.Constants
import com.elbefen.signalprocessing.tools.epochStats.EpochStatsManagerCB
import com.elbefen.tpsjpl3.parser.BatteryChargeState
import com.elbefen.tpsjpl3.parser.iBatteryLevelMonitorCallback

import java.io.IOException

class DataWrapperCallback : TpsDataWrapperCallbacks, EpochStatsManagerCB, iBatteryLevelMonitorCallback {
    /**
     * Starts as DISCONNECTED, so an onDisconnectSuccess or onIoFailure before any connection
     * notifies nobody, while onConnectFailure still does.
     */
    var connectionStatus: Constants.DeviceStatus = Constants.DeviceStatus.DISCONNECTED
        private set
    var mIsMovement: Boolean = false
    var mBatteryState: Constants.BatteryState = Constants.BatteryState.UNKNOWN

    private var mDevStateChangeCB: DeviceStateChangeListener? = null

    fun setDeviceStateChangeListener(cb: DeviceStateChangeListener?) {
        mDevStateChangeCB = cb
    }

    override fun onBatteryChargeStateChanged(newState: BatteryChargeState) {
        // The mapping goes by ordinal, so the charge state at ordinal 2 becomes
        // BatteryState.values()[2]. Both enums must list their constants in the same order, and an
        // ordinal past the end of BatteryState throws.
        mBatteryState = Constants.BatteryState.values()[newState.ordinal]

        // The Bundle is built only when a listener exists. Its key is the BATTERY_STATE_CHANGE
        // name and its value is the BatteryState ordinal.
        if (mDevStateChangeCB != null) {
            val b = Bundle()
            b.putInt(Constants.DeviceStatus.BATTERY_STATE_CHANGE.name, mBatteryState.ordinal)
            mDevStateChangeCB?.onDeviceStateChange(Constants.DeviceStatus.BATTERY_STATE_CHANGE, b)
        }
    }

    override fun onSessionStarted() {
        return
    }

    override fun onSessionFinished() {
        return
    }

    override fun onSessionBaselineReset() {
        return
    }

    override fun onSessionFileCreateSuccess() {
        return
    }

    override fun onSessionFileCreateFailure(reason: TpsDataWrapperCallbacks.SESSION_CREATION_FAILURE_REASON) {
        return
    }

    override fun onSessionFileCreateFailure(e: IOException) {
        return
    }

    override fun onSessionFileWriteFailure() {
        return
    }

    override fun onSessionFileCloseSuccess() {
        return
    }

    override fun onSessionFileCloseFailure() {
        return
    }

    override fun onSessionTerminatingStepUpdate(message: String) {
        return
    }

    override fun onConnectSuccess() {
        // Makes a repeated connect success send no second notification.
        if (connectionStatus == Constants.DeviceStatus.CONNECT_SUCCESS) {
            return
        }
        connectionStatus = Constants.DeviceStatus.CONNECT_SUCCESS
        mDevStateChangeCB?.onDeviceStateChange(Constants.DeviceStatus.CONNECT_SUCCESS, Bundle())
    }

    override fun onDeviceWaitInfoTimeout() {
        return
    }

    override fun onConnectFailure(reason: TpsDataWrapperCallbacks.SESSION_CONNECTION_FAILURE_REASON) {
        lostConnection(Constants.DeviceStatus.CONNECT_FAILURE)
    }

    override fun onConnectionLost() {
        return
    }

    override fun onConnectCanceled() {
        return
    }

    override fun onDisconnectSuccess() {
        lostConnection(Constants.DeviceStatus.DISCONNECTED)
    }

    override fun onDisconnectFailure() {
        return
    }

    override fun onIoFailure() {
        lostConnection(Constants.DeviceStatus.DISCONNECTED)
    }

    /**
     * A repeat of the current status returns early. For example, onDisconnectSuccess followed by
     * onIoFailure maps both to DISCONNECTED, so only the first one notifies.
     */
    private fun lostConnection(status: Constants.DeviceStatus) {
        if (connectionStatus == status) {
            return
        }

        connectionStatus = status
        // Clears movement without sending MOVEMENT_STOP.
        mIsMovement = false
        mDevStateChangeCB?.onDeviceStateChange(status, Bundle())
    }

    override fun onMotionDetectEventStarted(eventCount: Int) {
        // Unlike the connection events, motion events are never deduplicated, and eventCount is
        // ignored.
        mIsMovement = true
        mDevStateChangeCB?.onDeviceStateChange(Constants.DeviceStatus.MOVEMENT_START, Bundle())
    }

    override fun onMotionDetectEventEnded() {
        mIsMovement = false
        mDevStateChangeCB?.onDeviceStateChange(Constants.DeviceStatus.MOVEMENT_STOP, Bundle())
    }

    override fun onSessionEpochStarted(epochId: Int) {
        return
    }

    override fun onSessionEpochFinished(epochId: Int) {
        return
    }
}
