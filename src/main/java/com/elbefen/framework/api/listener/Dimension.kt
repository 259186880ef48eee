/*
 * Four tags, X, Y, Z and S, that label which acceleration value is reported.
 */
package com.elbefen.framework.api.listener

enum class Dimension {
    X,
    Y,
    Z,
    S
}
