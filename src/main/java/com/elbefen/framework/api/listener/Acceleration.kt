/*
 * Collects x, y and z acceleration values one at a time and combines them into a single magnitude
 * once all three are set.
 */
package com.elbefen.framework.api.listener

import kotlin.math.abs
import kotlin.math.pow

class Acceleration {
    var x: Double? = null

    var y: Double? = null

    var z: Double? = null
    fun checkFull(): Boolean {
        return x != null && y != null && z != null
    }

    /**
     * Sum of absolute axis values, e.g. 1, -2, 3 gives 6; it throws if any axis is null, so check
     * checkFull first.
     */
    fun sumCoordinates(): Double {
        return abs(x!!) + abs(y!!) + abs(z!!)
    }

    // Returns the vector length and clears the collected coordinates, or null while incomplete.
    fun distance(): Double? {
        var dis: Double? = null
        if (x != null && y != null && z != null) {
            val xD = x!!
            val yD = y!!
            val zD = z!!
            dis = Math.sqrt(xD.pow(2.0) + yD.pow(2.0) + zD.pow(2.0))
            x = null
            y = null
            z = null
        }
        return dis
    }
}
