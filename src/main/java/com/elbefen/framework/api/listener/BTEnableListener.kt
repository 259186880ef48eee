/*
 * Callback invoked once the Bluetooth adapter reports that it is enabled.
 */
package com.elbefen.framework.api.listener

interface BTEnableListener {
    fun onBTEnabled()
}
