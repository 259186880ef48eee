package com.elbefen.framework.android.framework.TpsDataChannel

import java.io.IOException

/**
 * Callbacks from the data wrapper to the UI for session file, connection, baseline and motion
 * detect events.
 */
interface TpsDataWrapperCallbacks {
    /**
     * Reasons passed to onSessionFileCreateFailure when a new session cannot be set up. They cover
     * storage, Bluetooth and battery checks.
     */
    enum class SESSION_CREATION_FAILURE_REASON {
        NONE,
        ERR_EXTERNAL_MEDIA_NOT_AVAILABLE,
        ERR_NO_WRITE_ACCESS_TO_EXTERNAL_MEDIA,
        ERR_NOT_ENOUGH_SPACE_ON_EXTERNAL_MEDIA,
        ERR_NOT_ENOUGH_SPACE_IN_TEMP,
        ERR_SESSIONS_FOLDER_NOT_CREATED,
        ERR_FAILED_TO_CREATE_NEW_SESSION_FOLDER,
        ERR_BLUETOOTH_NOT_AVAILABLE,
        ERR_BLUETOOTH_NOT_ENABLED,
        ERR_NO_PAIRED_DEVICE_FOUND,
        ERR_NO_PREFERRED_DEVICE_SELECTED,
        ERR_ANDROID_LOW_BATTERY_LEVEL,
        /**
         * Low and critical TPS battery are separate reasons, so the UI can treat them differently.
         */
        ERR_TPS_LOW_BATTERY_LEVEL,
        ERR_TPS_CRITICAL_BATTERY_LEVEL
    }

    /**
     * Update UI with result of attempt to create new Session.
     */
    fun onSessionFileCreateFailure(reason: SESSION_CREATION_FAILURE_REASON)

    /**
     * Update UI with result of attempt to create new Session File.
     */
    fun onSessionFileCreateFailure(e: IOException)

    /**
     * Update UI with result of attempt to create new Session File.
     */
    fun onSessionFileCreateSuccess()

    /**
     * Update UI with result of attempt to write to Session File.
     */
    fun onSessionFileWriteFailure()

    /**
     * Update UI with result of attempt to close Session File.
     */
    fun onSessionFileCloseSuccess()

    /**
     * Update UI with result of attempt to close Session File.
     */
    fun onSessionFileCloseFailure()

    /**
     * Update UI with the current step of the Termination Sequence.
     */
    fun onSessionTerminatingStepUpdate(message: String)

    // Methods to allow UI to respond to link events.
    enum class SESSION_CONNECTION_FAILURE_REASON {
        // Reasons passed to onConnectFailure. The first two repeat Bluetooth checks also listed
        // for session creation.
        BLUETOOTH_NOT_AVAILABLE,
        BLUETOOTH_NOT_ENABLED,
        BLUETOOTH_REMOTE_DEVICE_NOT_ANSWERING,
        BLUETOOTH_REMOTE_DEVICE_REFUSED_CONNECTION
    }

    /**
     * Update UI with result of attempt to connect to the TPS.
     */
    fun onConnectFailure(reason: SESSION_CONNECTION_FAILURE_REASON)

    /**
     * Update UI with result of attempt to connect to the TPS.
     */
    fun onConnectSuccess()

    /**
     * Update UI with Connection Canceled indication.
     */
    fun onConnectCanceled()

    /**
     * Update UI with Disconnect Successful indication.
     */
    fun onDisconnectSuccess()

    /**
     * Update UI with Disconnect Failure indication.
     */
    fun onDisconnectFailure()

    /**
     * Show dialog to indicate connection lost and prompt user for a choice as to what to do next.
     */
    fun onConnectionLost()

    /**
     * Indicate timeout for Device Wait Info condition has expired. Update UI with Timeout indication and
     * prompt user for a choice as to what to do next.
     */
    fun onDeviceWaitInfoTimeout()

    /**
     * Show catastrophic error dialog.
     */
    fun onIoFailure()

    /**
     * Tells the UI that the session baseline was reset.
     */
    fun onSessionBaselineReset()

    /**
     * Update UI to show the start of a Motion Detect event.
     */
    fun onMotionDetectEventStarted(eventCount: Int)

    /**
     * Update UI to allow for return to normal display following a Motion Detect event.
     */
    fun onMotionDetectEventEnded()
}
