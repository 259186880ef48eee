package com.elbefen.tpsjpl3.parser

/**
 * TPS Device definitions that apply to all sampling rates, device
 * configuration and other settings.
 * These are non-changing values.
 */
@Suppress(
	"MagicNumber",
    "PMD.ConstantName"
)
/**
 * These are const values inlined where they are used, so code that uses them must be recompiled
 * after a change.
 */
object TpsDefs {

    /** BVP sampling rate in Hz. */
    const val TPS_DEFAULT_BVP_SAMPLE_RATE = 300

    /** APP_FLAG bitmask for LD. */
    const val TPS_DEFS_APP_FLAGS_LD = 0x2000

    /** APP_FLAG bitmask for TPSMS_BATT_LEVEL_CRITICAL. */
    const val TPS_DEFS_APP_FLAGS_BATT_LEVEL_CRITICAL = 0x8000

    /** APP_FLAG bitmask for TPSMS_BATT_LEVEL_LOW. */
    const val TPS_DEFS_APP_FLAGS_BATT_LEVEL_LOW = 0x4000

    /** Messages received from TPS are of 7 bytes. */
    const val TPS_DEFS_FRAME_LENGTH = 7

    /** Number of shift register shifts per decrypted sample. */
    const val TPS_DEFS_LFSR_SHIFTS = 3

    /**
     * At 10 samples per second, one battery level arrives every 100 ms.
     */
    const val TPS_DEFS_BATTERY_LEVEL_RATE = 10

    /** Serial Number string has 8 characters. */
    const val TPS_DEFS_SERIAL_NUMBER_STRING_LENGTH = 8

    const val TPS_DEFS_SC_MAX_COUNT_VALUE = 4018
    /**
     * In decimal, 0xC37 is 3127 and 0x6ED is 1773.
     */
    const val TPS_DEFS_TEMP_MAX_COUNT_VALUE = 0xC37
    const val TPS_DEFS_TEMP_MIN_COUNT_VALUE = 0x6ED

    /** Library version, to be imported by the App. */
    const val TPS_DEFS_LIBRARY_VERSION_MAJOR = 1

    /** Library version, to be imported by the App. */
    const val TPS_DEFS_LIBRARY_VERSION_MINOR = 3

    /** Library version, to be imported by the App. */
    const val TPS_DEFS_LIBRARY_VERSION_BUILD = 6

    /** Library version, to be imported by the App. */
    const val TPS_DEFS_LIBRARY_VERSION_BUGFIX = 0

    /** Settle thershold, used by the app to detect settling in the signal. */
    const val TPS_DEFS_SETTLE_THRESHOLD_FC = 32

    // For Physical Channel RRs
    const val TPS_DEFS_PHYSICAL_CHANNEL_COUNT = 7

    // Firmware beta revisions.
    const val TPS_FW_BETA_10_REVISION = 25

    /**
     * Revision numbers are not contiguous. 26 lies between beta 10 and beta 11 and has its own
     * polynomial rule in TpsDecryption.
     */
    const val TPS_FW_BETA_11_REVISION = 27

    const val TPS_FW_BETA_12_REVISION = 28

    // Number of RR fields holding the serial number.
    const val TPS_DEFS_SN_RR_FIELD_COUNT = 4
}
