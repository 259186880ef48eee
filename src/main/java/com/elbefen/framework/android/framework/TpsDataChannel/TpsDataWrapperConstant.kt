/*
 * Shared constants for the data wrapper: a stream timeout, enums naming the app connection and
 * session states, the phases of a recording session, and the kinds of session-file error. This
 * file only names them; it defines no transitions.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

object TpsDataWrapperConstant {
    val NOMINAL_STREAM_TIMEOUT_MS: Int = 10 * 1000  // 10 seconds = 10,000msec timeout

    /**
     * States of the application state machine.
     */
    enum class State {
        APP_ST_UNINITIALIZED,
        APP_ST_IDLE_NOT_CONNECTED,
        APP_ST_INITIALIZING_DEVICE,
        APP_ST_CONNECTING,
        APP_ST_CREATING_PARSER,
        APP_ST_PARSER_WAITING_INFO,
        APP_ST_DEVICE_WAIT_INFO_TIMEOUT,
        APP_ST_CREATING_NEW_SESSION,
        APP_ST_RECORDING_SESSION,
        APP_ST_TERMINATING_SESSION
    }

    /**
     * States of a recording session.
     */
    enum class SessionRecordingState {
        APP_REC_ST_UNINITIALIZED,
        APP_REC_ST_BASELINE,
        APP_REC_ST_BASELINE_ELECTRODES_NOT_CONNECTED,
        APP_REC_ST_BASELINE_MOTION_DETECT_EVENT,
        APP_REC_ST_SESSION_IN_PROGRESS,
        APP_REC_ST_SESSION_ENDED
    }

    /**
     * Names which session-file operation failed: create, write or close.
     */
    enum class TpsDataWriterErrors {
        SESSION_FILE_CREATE_EXCEPTION,
        SESSION_FILE_WRITE_EXCEPTION,
        SESSION_FILE_CLOSE_EXCEPTION
    }
}
