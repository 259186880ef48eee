/*
 * Data callback that delivers a single Int value through onHeartBit.
 */
package com.elbefen.framework.api.listener

interface HeartbitListener : TpsDataListener {
    fun onHeartBit(heartBit: Int)
}
