/*
 * Constants shared across the framework: enums for device status events, battery levels, cloud
 * environments, device kinds and data channels, plus fixed values in the companion object that are
 * read as Constants members.
 */
package com.elbefen.framework.api.utils

import com.elbefen.framework.BuildConfig

interface Constants {

    enum class DeviceStatus {
        BLUETOOTH_DISABLED,
        DISCONNECTED,
        CONNECT_SUCCESS,
        CONNECT_FAILURE,
        DEVICE_READY,
        CONTACT_OFF,
        CONTACT_NORMAL,
        CONTACT_UNKNOWN,
        MOVEMENT_START,
        MOVEMENT_STOP,
        BATTERY_STATE_CHANGE
    }

    enum class BatteryState {
        UNKNOWN,
        CHARGING,
        FULL,
        HIGH,
        MEDIUM,
        LOW,
        CRITICAL
    }

    companion object {
        val TTL_DEVICE_NAME = "ttl_dev_name"
        /**
         * This is true only in debug builds, because it mirrors the generated BuildConfig.DEBUG
         * flag.
         */
        val QA_LOG_FILE_ENABLED: Boolean = BuildConfig.DEBUG
        val ENCRYPTION_SERVER_VERSION = CloudPlatformEnvironment.DevEncrypted
        val MIN_SESSION_DURATION = 250000
    }

    enum class CloudPlatformEnvironment {
        DevEncrypted, DevUnencrypted, QA
    }

    enum class DeviceType {
        TTL_UNKNOWN, TTL_TPS, TTL_FILE_TPS
    }

    enum class DataType {
        TTL_BVP, TTL_SC, TTL_TEMP, TTL_HR, TTL_SI, TTL_HRV, TTL_BIT, TTL_FRAME_COUNT, TTL_ACC
    }
}
