package com.elbefen.framework.android.framework.datastream

class SupportedFwTwo: ITpsFw {
    override val fwVersion: String
        get() = "01.00.01.00"

    override val dataServiceUuid: String
        get() = "0200180d-4202-eba1-ed11-5e727adcdef0"

    override val dataCharacteristicUuid: String
        get() = "02002b08-4202-eba1-ed11-5e727adcdef0"

    override val dataDescriptorUuid: String
        get() = "00002902-0000-1000-8000-00805f9b34fb"

    override val versionAsLong: Long
        get() = 1000100
}
