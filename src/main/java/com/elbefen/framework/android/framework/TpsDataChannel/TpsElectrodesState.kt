/*
 * Electrode contact states; TpsScPresenceMonitor reports UNKNOWN when it resets.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

public enum class TpsElectrodesState {
    CONNECTED,
    NOT_CONNECTED,
    UNKNOWN
}
