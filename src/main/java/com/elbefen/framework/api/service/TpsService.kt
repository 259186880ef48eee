/*
 * Turns TPS data-wrapper callbacks into calls on the registered data listeners and tracks
 * electrode contact. setDataWrapperCB subscribes this object for presence, heart-rate, HRV and
 * frame-count events, while raw channel samples arrive through onChannelData. onChannelData
 * converts skin conductance and temperature before forwarding them. Each handler asks the base
 * service for one DataType's listener set and casts every member to that type's interface, which
 * holds as long as sets are filled the way ListenerManager fills them. Contact state starts as
 * unknown at construction and on each successful connect, and every electrode change is reported
 * back to the base service.
 */
package com.elbefen.framework.api.service

import com.elbefen.framework.android.framework.TpsDataChannel.TpsDataWrapper
import com.elbefen.framework.android.framework.TpsDataChannel.TpsElectrodesState
import com.elbefen.framework.android.framework.TpsDataChannel.TpsScPresenceMonitorCallbacks
import com.elbefen.framework.api.listener.AccListener
import com.elbefen.framework.api.listener.BvpListener
import com.elbefen.framework.api.listener.Dimension
import com.elbefen.framework.api.listener.FrameCountListener
import com.elbefen.framework.api.listener.HeartRateListener
import com.elbefen.framework.api.listener.HeartbitListener
import com.elbefen.framework.api.listener.HrvListener
import com.elbefen.framework.api.listener.SkinConductanceListener
import com.elbefen.framework.api.listener.TemperatureListener
import com.elbefen.framework.api.utils.Constants.DataType
import com.elbefen.framework.api.utils.Constants.DeviceStatus
import com.elbefen.tpsjpl3.parser.BaseChannels
import com.elbefen.tpsjpl3.parser.ITpsFrameCount
import com.elbefen.tpsjpl3.parser.TpsChannels
import com.elbefen.tpsjpl3.parser.TpsScTempCalc
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHeartRateCallback
import com.elbefen.tpsjpl3.tps.AlgBVPtoHR.iHrvMetricsCallback

class TpsService
    (base: BaseService) :
    ServiceAdapter(base), TpsScPresenceMonitorCallbacks,
    iHeartRateCallback, iHrvMetricsCallback, ITpsFrameCount {
    // Last converted readings, cleared to zero by reset.
    private var mSkinConductance = 0.0
    private var mTemperature = 0.0
    // Only CONTACT_OFF makes isStatusNormal return false.
    private var mTpsContact: DeviceStatus? = null

    init {
        reset()
    }

    // Unknown contact counts as normal, so after a connect the status stays normal until the
    // electrodes report NOT_CONNECTED.
    override fun isStatusNormal(): Boolean {
        return mTpsContact != DeviceStatus.CONTACT_OFF
    }


    private fun reset() {
        mTpsContact = DeviceStatus.CONTACT_UNKNOWN
        mSkinConductance = 0.0
        mTemperature = 0.0
    }

    override fun onConnectSuccess() {
        reset()
    }

    override fun onHRVMetrics(newVLF: Double, newLF: Double, newHF: Double, lfPower: Double) {
        // A missing set means nothing is dispatched.
        val listeners = mBaseService.getDataListeners(DataType.TTL_HRV) ?: return
        for (l in listeners) {
            (l as HrvListener).onHrv(newVLF, newLF, newHF, lfPower)
        }
    }

    override fun onHeartRateData(newHR_value: Double) {
        val listeners = mBaseService.getDataListeners(DataType.TTL_HR) ?: return
        for (l in listeners) {
            (l as HeartRateListener).onHeartRate(newHR_value)
        }
    }

    override fun onBitDetected(bitDetected: Int) {
        val listeners = mBaseService.getDataListeners(DataType.TTL_BIT) ?: return
        for (l in listeners) {
            (l as HeartbitListener).onHeartBit(bitDetected)
        }
    }

    override fun onChannelData(channelIndex: Short, channelData: Double) {
        // Channel 0 is forwarded raw as BVP, 1-3 as acceleration X, Y and Z, 4 becomes skin
        // conductance and 5 temperature; any other index is dropped.
        if (channelIndex.toInt() in 1..3) {
            // channelIndex - 1 turns indices 1, 2 and 3 into Dimension entries 0, 1 and 2, so the
            // enum's order decides which axis each sample is labelled with.
            val listeners = mBaseService.getDataListeners(DataType.TTL_ACC) ?: return
            for (l in listeners) {
                (l as AccListener).onAcc(channelData, Dimension.entries[channelIndex - 1])
            }
        } else if (channelIndex == BaseChannels.FAST_CHANNEL) {
            val listeners = mBaseService.getDataListeners(DataType.TTL_BVP) ?: return
            for (l in listeners) {
                (l as BvpListener).onBvp(channelData)
            }
        } else if (channelIndex == TpsChannels.TPS_CHANNEL_SC) {
            // The double is truncated to Int and then narrowed to Short, so only the low 16 bits
            // reach calc_sc; 70000.7 becomes 70000, then 4464. The result is scaled by one
            // million.
            mSkinConductance = TpsScTempCalc.calc_sc(channelData.toInt().toShort()) * 1000000
            // The converted value is stored even when no listener set exists.
            val listeners = mBaseService.getDataListeners(DataType.TTL_SC)
            if (listeners != null) {
                for (l in listeners) {
                    (l as SkinConductanceListener).onSkinConductance(mSkinConductance)
                }
            }
        } else if (channelIndex == TpsChannels.TPS_CHANNEL_TEMP) {
            // Same truncation to Short as for skin conductance; the temperature is stored before
            // listeners are looked up.
            mTemperature = TpsScTempCalc.calc_temp(channelData.toInt().toShort())
            val listeners = mBaseService.getDataListeners(DataType.TTL_TEMP) ?: return
            for (l in listeners) {
                (l as TemperatureListener).onTemperature(mTemperature)
            }
        }
    }

    override fun onTpsElectrodesStatesChanged(state: TpsElectrodesState) {
        // Any state other than CONNECTED or NOT_CONNECTED maps to CONTACT_UNKNOWN.
        mTpsContact =
            if (state == TpsElectrodesState.CONNECTED) {
                DeviceStatus.CONTACT_NORMAL
            } else if (state == TpsElectrodesState.NOT_CONNECTED) {
                DeviceStatus.CONTACT_OFF
            } else {
                DeviceStatus.CONTACT_UNKNOWN
            }
        // Reported on every callback, even when the mapped state is unchanged; the second argument
        // is always null here.
        mBaseService.onDeviceStateChange(mTpsContact!!, null)
    }

    // Reached through registerDataWrapperCB; once it runs, presence, heart-rate, HRV and
    // frame-count events from this wrapper arrive on this object.
    override fun setDataWrapperCB(dataWrapper: TpsDataWrapper) {
        dataWrapper.registerTpsScPresenceMonitorCallbacks(this)
        dataWrapper.registerHeartRateCallback(this)
        dataWrapper.registerHRVMetricsCallback(this)
        dataWrapper.registerFrameCountCallback(this)
    }

    // Contact state and readings are kept as they are; only the next onConnectSuccess resets them.
    override fun onDisconnect() {
    }

    override fun onFrameCountReceived(
        sentByTps: Int,
        receivedByApp: Int,
        lost: Int,
        wrongByChecksum: Int
    ) {
        // The four counters are passed through unchanged.
        val listeners = mBaseService.getDataListeners(DataType.TTL_FRAME_COUNT) ?: return
        for (l in listeners) {
            (l as FrameCountListener).onFrameCountReceived(
                sentByTps, receivedByApp,
                lost, wrongByChecksum
            )
        }
    }
}
