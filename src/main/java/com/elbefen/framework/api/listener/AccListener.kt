/*
 * Data callback receiving one acceleration value and the axis Dimension it belongs to.
 */
package com.elbefen.framework.api.listener

interface AccListener : TpsDataListener {
    fun onAcc(acc: Double, dimension: Dimension)
}
