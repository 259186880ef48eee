/*
 * Wraps the two temperature scales as a nested enum.
 */
package com.elbefen.tpsjpl3.parser

class TpsTemperatureUnit {
    enum class TEMPERATUREUNIT {CELSIUS, FAHRENHEIT}
}
