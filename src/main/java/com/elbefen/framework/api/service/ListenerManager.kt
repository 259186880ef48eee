/*
 * Keeps two registries: device-state listeners, and data listeners split into one set per
 * Constants.DataType. A data listener is filed under every type whose listener interface it
 * implements, so each type's set holds only listeners that can be cast to that type's interface.
 * TpsService's dispatch casts rely on this. reset builds the sets once and afterwards only empties
 * them, so set references handed out by the getters keep seeing later registrations.
 */
package com.elbefen.framework.api.service

import com.elbefen.framework.api.listener.AccListener
import com.elbefen.framework.api.listener.BvpListener
import com.elbefen.framework.api.listener.DataListener
import com.elbefen.framework.api.listener.DeviceStateChangeListener
import com.elbefen.framework.api.listener.FrameCountListener
import com.elbefen.framework.api.listener.HeartRateListener
import com.elbefen.framework.api.listener.HeartbitListener
import com.elbefen.framework.api.listener.HrvListener
import com.elbefen.framework.api.listener.SkinConductanceListener
import com.elbefen.framework.api.listener.TemperatureListener
import com.elbefen.framework.api.utils.Constants

import java.util.HashMap
import java.util.concurrent.CopyOnWriteArraySet

class ListenerManager {
    // Listeners notified when a device's state changes.
    private var mDevStateChangeListener: MutableSet<DeviceStateChangeListener>? = null

    // Data listener sets, keyed by the name of a Constants.DataType.
    private var mDataListener: HashMap<String, MutableSet<DataListener>>? = null


    /**
     * Returns the live set itself, not a copy; it is non-null after construction because init runs
     * reset.
     */
    fun getDeviceStateChangeListener(): Set<DeviceStateChangeListener>? {
        return mDevStateChangeListener
    }

    /**
     * Scratch flags indexed by DataType ordinal; each fillListenerType call rewrites them, and
     * addDataListener or removeDataListener reads them straight afterwards.
     */
    private var mListenerType: BooleanArray? = null

    init {
        reset()
    }

    /**
     * Can be called again: the first call creates the sets, later calls clear them in place so
     * existing references stay valid and every DataType keeps its key.
     */
    fun reset() {
        if (mDevStateChangeListener == null) {
            mDevStateChangeListener = CopyOnWriteArraySet()
        } else {
            mDevStateChangeListener!!.clear()
        }
        if (mDataListener == null) {
            mDataListener = HashMap()
            // Creates one copy-on-write set per DataType, so a lookup by any type's name finds a
            // set; the reversed order has no effect on the map's contents.
            for (i in Constants.DataType.entries.indices.reversed()) {
                mDataListener!![Constants.DataType.entries[i].name] =
                    CopyOnWriteArraySet()
            }
        } else {
            for (i in Constants.DataType.entries.indices.reversed()) {
                val listenerList = mDataListener!![Constants.DataType.entries[i].name]
                listenerList?.clear()
            }
        }

        if (mListenerType == null) {
            // Sized to the enum so every ordinal is a valid index; a later reset leaves the array
            // as it is.
            mListenerType = BooleanArray(Constants.DataType.entries.size)
        }
    }

    /**
     * Marks each DataType whose interface l implements; for example, a listener implementing both
     * HeartRateListener and BvpListener sets the TTL_HR and TTL_BVP flags and leaves the rest
     * false.
     */
    private fun fillListenerType(l: DataListener) {
        // Cleared first because the array still holds the previous listener's flags; a listener
        // matching none of the checks below ends with every flag false and is filed nowhere.
        for (i in mListenerType!!.indices) {
            mListenerType!![i] = false
        }
        if (l is HeartRateListener) {
            mListenerType!![Constants.DataType.TTL_HR.ordinal] = true
        }
        if (l is HeartbitListener) {
            mListenerType!![Constants.DataType.TTL_BIT.ordinal] = true
        }
        if (l is BvpListener) {
            mListenerType!![Constants.DataType.TTL_BVP.ordinal] = true
        }
        if (l is SkinConductanceListener) {
            mListenerType!![Constants.DataType.TTL_SC.ordinal] = true
        }
        if (l is TemperatureListener) {
            mListenerType!![Constants.DataType.TTL_TEMP.ordinal] = true
        }
        if (l is HrvListener) {
            mListenerType!![Constants.DataType.TTL_HRV.ordinal] = true
        }
        if (l is FrameCountListener) {
            mListenerType!![Constants.DataType.TTL_FRAME_COUNT.ordinal] = true
        }

        if (l is AccListener) {
            mListenerType!![Constants.DataType.TTL_ACC.ordinal] = true
        }
    }

    /**
     * Removing a listener that was never added leaves each set unchanged.
     */
    private fun removeDataListener(l: DataListener) {
        fillListenerType(l)
        for (i in mListenerType!!.indices) {
            if (mListenerType!![i]) {
                mDataListener!![Constants.DataType.entries[i].name]?.remove(l)
            }
        }
    }

    /**
     * Adding the same listener twice leaves a single entry, since the sets ignore duplicates.
     */
    private fun addDataListener(l: DataListener) {
        fillListenerType(l)
        for (i in mListenerType!!.indices) {
            if (mListenerType!![i]) {
                mDataListener!![Constants.DataType.entries[i].name]?.add(l)
            }
        }
    }

    /**
     * Each argument is filed on its own; a call with no arguments changes nothing.
     */
    fun registerListener(vararg listener: DataListener) {
        for (i in listener) {
            addDataListener(i)
        }
    }

    fun unregisterListener(vararg listener: DataListener) {
        for (i in listener) {
            removeDataListener(i)
        }
    }

    /**
     * Returns the live set, not a copy; iterating a CopyOnWriteArraySet walks a snapshot, so
     * registering or removing during a dispatch does not disturb that loop.
     */
    fun getDataListeners(type: Constants.DataType): MutableSet<DataListener>? {
        return mDataListener!![type.name]
    }

    fun registerListener(l: DeviceStateChangeListener?) {
        // A null listener is ignored.
        if (mDevStateChangeListener != null && l != null) {
            mDevStateChangeListener!!.add(l)
        }
    }

    fun unregisterListener(l: DeviceStateChangeListener?) {
        if (mDevStateChangeListener != null && l != null) {
            mDevStateChangeListener!!.remove(l)
        }
    }
}
