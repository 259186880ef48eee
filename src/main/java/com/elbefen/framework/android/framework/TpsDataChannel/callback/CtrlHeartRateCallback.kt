package com.elbefen.framework.android.framework.TpsDataChannel.callback

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataChannelDescriptorMap
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHeartRateCallback

//Callback used to propagate the callback event...
internal class CtrlHeartRateCallback(
    // Read on every sample: the wrapper replaces its channel map when the device is detected.
    private val mDataChannelsDescriptors: () -> TpsDataChannelDescriptorMap,
    private val listener: iHeartRateCallback?) : iHeartRateCallback {

    override fun onHeartRateData(newHR: Double) {
        // Heart rate is stored as item 7 of the descriptor map before the listener hears of it.
        mDataChannelsDescriptors().addSample( 7 , newHR)
        listener?.onHeartRateData(newHR)
    }
    override fun onBitDetected(bitDetected: Int) {
        // Stored as item 8; converted because addSample takes a Double here.
        mDataChannelsDescriptors().addSample(8 , bitDetected.toDouble())
        listener?.onBitDetected(bitDetected)
    }

}
