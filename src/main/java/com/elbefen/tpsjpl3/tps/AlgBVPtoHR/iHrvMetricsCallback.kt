/*
 * Callback that receives the VLF, LF and HF percentages, plus LF power times 1000.
 */
package com.elbefen.tpsjpl3.tps.AlgBVPtoHR

interface iHrvMetricsCallback {
    fun onHRVMetrics(newVLF: Double, newLF: Double, newHF: Double, lfPower: Double)
}
