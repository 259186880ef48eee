/*
 * Records each set of HRV metrics into the wrapper's epoch statistics under four separate indices,
 * then forwards the same values to the optional listener. Nothing is recorded or forwarded until
 * the wrapper reports its initial synchronization as done.
 */
package com.elbefen.framework.android.framework.TpsDataChannel.callback

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.signalprocessing.tools.epochStats.EpochStats.TpsStatsIndex
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHrvMetricsCallback

//Callback used to propagate the callback event...
internal class CtrlHRVMetricsCallback(
    private val listener: iHrvMetricsCallback?,
    private val mTpsDataWrapper: TpsDataWrapper
) : iHrvMetricsCallback {

    override fun onHRVMetrics(
        newVLF: Double,
        newLF: Double,
        newHF: Double,
        lfPower: Double
    ) {
        // Metrics arriving before synchronization are dropped rather than buffered, so the
        // listener misses them too.
        if (!mTpsDataWrapper.isInitialSynchronizationDone)
            return

        // If the wrapper has no epoch stats manager yet, all four adds are skipped but the
        // listener is still called.
        mTpsDataWrapper.tpsEpochStatsMgr?.addSample(
            TpsStatsIndex.TPS_EPOCH_STATS_VLF,
            newVLF
        )
        mTpsDataWrapper.tpsEpochStatsMgr?.addSample(
            TpsStatsIndex.TPS_EPOCH_STATS_LF,
            newLF
        )
        mTpsDataWrapper.tpsEpochStatsMgr?.addSample(TpsStatsIndex.TPS_EPOCH_STATS_HF, newHF)
        mTpsDataWrapper.tpsEpochStatsMgr?.addSample(
            TpsStatsIndex.TPS_EPOCH_STATS_LFPOWER,
            lfPower
        )

        listener?.onHRVMetrics(newVLF, newLF, newHF, lfPower)
    }
}
