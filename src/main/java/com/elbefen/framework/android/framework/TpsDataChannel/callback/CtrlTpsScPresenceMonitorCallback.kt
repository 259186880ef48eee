package com.elbefen.framework.android.framework.TpsDataChannel.callback

import com.elbefen.framework.android.framework.TpsDataChannel.TpsElectrodesState
import com.elbefen.framework.android.framework.TpsDataChannel.TpsScPresenceMonitorCallbacks

//Callback used to extend the callback event, to be propagated...
internal class CtrlTpsScPresenceMonitorCallback(
    private val listener: TpsScPresenceMonitorCallbacks
) : TpsScPresenceMonitorCallbacks {

    /**
     * The electrode state changed
     */
    override fun onTpsElectrodesStatesChanged(state: TpsElectrodesState) {
        // Unlike the other wrappers, this listener is non-null, so every electrode state change
        // always reaches it.
        listener.onTpsElectrodesStatesChanged(state)
    }
}
