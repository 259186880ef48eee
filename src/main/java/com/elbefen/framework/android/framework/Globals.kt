/*
 * Shared constants for epochs, session timing, intent extra keys, file names, request codes,
 * sample rates and accelerometer switching. Some values are derived from others when the object is
 * first used.
 */
package com.elbefen.framework.android.framework

object Globals {
    val BASELINE_EPOCH_INDEX: Int = 0

    val EPOCH_ID_INVALID: Int = -1

    val INFINITE_SESSION_DURATION: Int = -1

    val EPOCH_STATS_ARRAY_INITIAL_SIZE: Int = 10
    val EPOCH_STATS_ARRAY_GROW_SIZE: Int = 10
    /**
     * Epoch indices start at 1, just after the baseline index 0.
     */
    val FIRST_EPOCH_INDEX: Int = BASELINE_EPOCH_INDEX + 1
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
     */
    val DEFAULT_BUFFERING_TIME_IN_MILLISSECONDS: Int = (5 * 60 * 1000)
    /**
     * 1 × 1000 = 1,000 ms.
     */
    val DEFAULT_BACK_BACK_TIMEOUT: Int = (1 * 1000)
    val SC_TEMP_NOMINAL_SAMPLE_RATE: Double = (15.0)

    val DEVICE_NAME_PREFIX: String = ""
    val INTENT_EXTRA_SESSION_CONFIGURATION: String = "session_configuration"
    val INTENT_EXTRA_REPORT_GENERATOR_PARAMS: String = "report_generator_params"
    val INTENT_EXTRA_REPORT_PATH: String = "report_path"
    val INTENT_EXTRA_USER_IDENTIFIER: String = "user_identifier"
    val SESSIONS_SUMMARY_FILENAME: String = "sessions_summary.xml"
    val SESSION_RECORDING_DESCRIPTOR_FILENAME: String = "recorded_data_desc.xml"

    // Intent request codes
    val TPS_DEMO_INTENT_REQUEST_CONNECT_DEVICE: Int = 1
    val TPS_DEMO_INTENT_REQUEST_ENABLE_BT: Int = 2

    val TPS_DEMO_DEFAULT_SIMU_POLLING_INTERVAL: Int = 50
    val TPS_DEMO_HIGHEST_CHANNEL_INDEX: Int = 8
    val TPS_DEMO_DEFAULT_SAMPLE_BUFFER_SIZE: Int = 2048

    val TPS_DEMO_BVP_RAW_SAMPLE_RATE: Float = (300f)
    val DEFAULT_HR_IN_BPM: Float = (60f)
    val TPS_DEMO_NOMINAL_ACC_SAMPLE_RATE: Float = (75f)
    val TPS_DEMO_UPDATE_FREQ: Int = 10 // Update frequency
    /**
     * 1000 / 10 = 100 ms. This is integer division, so a frequency that does not divide 1000 is
     * truncated.
     */
    val TPS_DEMO_UPDATE_INTERVAL: Int = (1000 / TPS_DEMO_UPDATE_FREQ)
    val TPS_DEMO_UPDATE_INTERVAL_BVP: Int = 1000

    val PATIENT_CONNECTED_THRESHOLD_VALUE: Float = (0.1f)
    val PATIENT_CONNECTED_THRESHOLD_PERIOD: Int = 200

    val DEFAULT_TPS_ACCELEROMETER: Boolean = true

    /**
     * The disable and enable strings differ only in case: "a" and "A".
     */
    val TPS_DISABLE_ACCELEROMETER: String = "a"

    val TPS_ENABLE_ACCELEROMETER: String = "A"
}
