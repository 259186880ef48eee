/*
 * Data callback that delivers four Double values together: vlf, lf, hf and lfPower.
 */
package com.elbefen.framework.api.listener

interface HrvListener : TpsDataListener {
    fun onHrv(vlf: Double, lf: Double, hf: Double, lfPower: Double)
}
