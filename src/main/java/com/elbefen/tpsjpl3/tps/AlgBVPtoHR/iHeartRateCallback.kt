/*
 * Callback that receives corrected beats per minute and a 1 on each valid beat.
 */
package com.elbefen.tpsjpl3.tps.AlgBVPtoHR

interface iHeartRateCallback {
    fun onHeartRateData(newHR_value: Double)
    fun onBitDetected(bitDetected: Int)
}
