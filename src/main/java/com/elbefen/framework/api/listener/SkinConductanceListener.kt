/*
 * Data callback that delivers each new skin conductance reading as a Double.
 */
package com.elbefen.framework.api.listener

interface SkinConductanceListener : TpsDataListener {
    fun onSkinConductance(skinConductance: Double)
}
