/*
 * Data callback that receives each new Bvp value as a Double.
 */
package com.elbefen.framework.api.listener

interface BvpListener : TpsDataListener {
    fun onBvp(bvp: Double)
}
