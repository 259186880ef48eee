/*
 * Called each time the presence monitor commits a new electrode state.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

interface TpsScPresenceMonitorCallbacks {
    fun onTpsElectrodesStatesChanged(state: TpsElectrodesState)
}
