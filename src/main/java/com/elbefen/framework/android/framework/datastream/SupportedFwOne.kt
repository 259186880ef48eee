package com.elbefen.framework.android.framework.datastream

class SupportedFwOne: ITpsFw {
    override val fwVersion: String
        get() = "01.00.00.00"

    override val dataServiceUuid: String
        get() = "00001854-0000-1000-8000-00805f9b34fb"

    override val dataCharacteristicUuid: String
        get() = "00002b08-0000-1000-8000-00805f9b34fb"

    override val dataDescriptorUuid: String
        get() = "00002902-0000-1000-8000-00805f9b34fb"

    override val versionAsLong: Long
        get() = 1000000

}
