/*
 * Data callback that delivers each new temperature reading as a Double.
 */
package com.elbefen.framework.api.listener

interface TemperatureListener : TpsDataListener {
    fun onTemperature(temparature: Double)
}
