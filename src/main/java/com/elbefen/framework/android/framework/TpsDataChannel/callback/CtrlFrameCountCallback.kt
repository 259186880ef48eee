/*
 * Relays frame-count statistics from the parser unchanged to an optional listener; when no
 * listener was given, each report is silently dropped.
 */
package com.elbefen.framework.android.framework.TpsDataChannel.callback

import com.elbefen.tpsjpl3.parser.ITpsFrameCount

//Callback used to propagate the callback event...
internal class CtrlFrameCountCallback(
    private val listener: ITpsFrameCount?
) : ITpsFrameCount {

    override fun onFrameCountReceived(
        sentByTps: Int,
        receivedByApp: Int,
        lost: Int,
        wrongByChecksum: Int
    ) {
        listener?.onFrameCountReceived(sentByTps, receivedByApp, lost, wrongByChecksum)
    }
}
