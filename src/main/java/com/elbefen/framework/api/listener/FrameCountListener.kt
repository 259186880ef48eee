/*
 * Callback with four frame counts: sent by device, received, lost and checksum failures.
 */
package com.elbefen.framework.api.listener

interface FrameCountListener : TpsDataListener {
    fun onFrameCountReceived(
            sentByTps: Int,
            receivedByApp: Int,
            lost: Int,
            wrongByChecksum: Int
    )
}
