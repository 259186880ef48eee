package com.elbefen.tpsjpl3.parser

/**
 * Indicates the state of the battery charge, from full down to critical.
 */
@SuppressWarnings("PMD.FieldNamingConventions")
enum class BatteryChargeState {
    /**
     * Reported before the first sample and after reset. Unlike the other states, it never starts a
     * hold-off period.
     */
    UNKNOWN,
    CHARGING,
    FULL,
    HIGH,
    MEDIUM,
    LOW,
    CRITICAL
}
