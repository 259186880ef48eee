/*
 * Base for device adapters driven by BaseService through connect, disconnect, status and
 * channel-data calls, which also hook themselves into the service's data wrapper.
 */
package com.elbefen.framework.api.service

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper

abstract class ServiceAdapter protected constructor(
    protected var mBaseService: BaseService
) : Device.CustomDataWrapperCB {
    abstract fun onConnectSuccess()
    abstract fun onDisconnect()
    abstract fun isStatusNormal(): Boolean
    abstract fun onChannelData(channelIndex: Short, channelData: Double)



    /**
     * Does nothing while the service has no data wrapper.
     */
    fun registerDataWrapperCB() {
        if (mBaseService.dataWrapper != null)
            setDataWrapperCB(mBaseService.dataWrapper!!)
    }
}
