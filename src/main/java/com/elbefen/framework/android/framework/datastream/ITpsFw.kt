package com.elbefen.framework.android.framework.datastream

/**
 * The three UUID getters name the service, characteristic and descriptor of the raw byte stream.
 * Enabling the descriptor starts the stream.
 */
interface ITpsFw {
    /**
     * @return the firmware version as a long.
     */
    val versionAsLong: Long

    /**
     *
     * @return the service uuid that is providing the raw byte stream.
     */
    val dataServiceUuid: String?

    /**
     *
     * @return the characteristic uuid that is providing the raw byte stream.
     */
    val dataCharacteristicUuid: String?

    /**
     *
     * @return descriptor uuid that when enabled will turn on the raw byte stream.
     */
    val dataDescriptorUuid: String?
    val fwVersion: String?
}
