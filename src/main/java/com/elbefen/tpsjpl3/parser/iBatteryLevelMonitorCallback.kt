/*
 * One-method listener that receives the new BatteryChargeState when the charge state changes.
 */
package com.elbefen.tpsjpl3.parser

interface iBatteryLevelMonitorCallback {
    fun onBatteryChargeStateChanged(newState: BatteryChargeState): Unit
}
