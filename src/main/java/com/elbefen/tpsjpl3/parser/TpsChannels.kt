package com.elbefen.tpsjpl3.parser

/**
 * TPS data channels.
 */
@SuppressWarnings("PMD.ConstantName")
object TpsChannels {
    /** BVP bias data. */
    const val TPS_CHANNEL_BVP_BIAS          :Short = 6

    /** Heart rate data. */
    const val TPS_CHANNEL_HR                :Short = 7

    /** Frame counter. */
    const val TPS_CHANNEL_FRAME_COUNT       :Short = 9

    /** Temperature data. */
    const val TPS_CHANNEL_TEMP              :Short = 5

    /** Raw BVP data. */
    const val TPS_CHANNEL_BVP_RAW           :Short = 0

    /** Counted by the app. */
    const val TPS_CHANNEL_RECEIVED_FRAME_COUNT : Short = 10

    /** Counted by the app (rejected by checksum). */
    const val TPS_CHANNEL_WRONG_FRAME_COUNT : Short = 11

    /** Accelerometers X-axis. */
    const val TPS_CHANNEL_ACC_X_AXIS        :Short = 1

    /** Accelerometers Y-axis. */
    const val TPS_CHANNEL_ACC_Y_AXIS        :Short = 2

    /** Accelerometers Z-axis. */
    const val TPS_CHANNEL_ACC_Z_AXIS        :Short = 3

    /** Galvanic Skin Response channel. */
    const val TPS_CHANNEL_SC                :Short = 4

    /**
     * Channel ids 0 to 3 match BaseChannels. Carries the beat detections from onBitDetected.
     */
    const val TPS_CHANNEL_BIT               :Short = 0x08
}
