/*
 * One-method listener that receives each new temperature value as a Double.
 */
package com.elbefen.tpsjpl3.parser

interface iTpsTemperatureCallback {
    fun onTemperatureData(newData: Double)
}
