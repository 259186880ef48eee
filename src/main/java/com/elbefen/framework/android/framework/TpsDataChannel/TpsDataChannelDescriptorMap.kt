/*
 * Holds up to 64 channel descriptors, one array slot per descriptor index. It routes incoming
 * samples to them by index and answers aggregate questions about the active ones. mMaxIndex
 * records the highest index added, so scans and sample routing stop there. A descriptor must be
 * added before samples for its index are accepted.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

import android.os.SystemClock

import org.apache.commons.lang3.builder.ToStringBuilder
import org.apache.commons.lang3.builder.ToStringStyle

class TpsDataChannelDescriptorMap {
    /**
     * addDescriptor silently drops descriptors whose index is outside 0..63.
     */
    private val MAXIMUM_ARRAY_SIZE: Int = 64
    internal var mDataChannels: Array<TpsDataChannelDescriptor?>
    /**
     * Rises with each accepted add, including one that replaces a descriptor already in its slot.
     */
    private var mItemCount: Int = 0
    /**
     * Starts at 0, so slot 0 is always scanned; empty slots are passed over by the null checks.
     */
    private var mMaxIndex: Int = 0

    /**
     * Largest gap in ms between now and an active channel's last sample. A channel with no stored
     * sample has timestamp 0, so its age equals the whole time since boot and dominates the
     * result.
     */
    val ageOfOldestSample: Long
        // -1 when there is no active descriptor.
        get() {
            var result = -1L
            val nowTimeStamp = SystemClock.elapsedRealtime()
            for (i in 0..mMaxIndex) {
                if (mDataChannels[i] != null && mDataChannels[i]!!.isActive) {
                    val tmp = nowTimeStamp - mDataChannels[i]!!.lastSampleTimeStamp
                    if (tmp > result) result = tmp
                }
            }
            return result
        }

    /**
     * Also true when no descriptor is active.
     */
    val isInitialSynchronizationCompleted: Boolean
        // Test all active Descriptors - all their Sample Counters should be >0.
        get() {
            for (i in 0..mMaxIndex) {
                if (mDataChannels[i] != null && mDataChannels[i]!!.isActive) {
                    if (mDataChannels[i]!!.sampleCounter < 1) return false
                }
            }
            return true
        }

    init {
        mItemCount = 0
        mMaxIndex = 0
        mDataChannels = arrayOfNulls<TpsDataChannelDescriptor>(MAXIMUM_ARRAY_SIZE)
    }

    fun addDescriptor(newDescriptor: TpsDataChannelDescriptor) {
        if (newDescriptor.index >= 0 && newDescriptor.index < mDataChannels.size) {
            // Replaces any descriptor already at this index.
            mDataChannels[newDescriptor.index] = newDescriptor
            mItemCount++
            // Find max key index (just for optimized searching).
            mMaxIndex = Math.max(mMaxIndex, newDescriptor.index)
        }
    }

    fun addSample(dataChannelKeyIndex: Int, sampleValue: Double) {
        // The bound is mMaxIndex, not the array size, so samples for indices above every added
        // descriptor are dropped.
        if (dataChannelKeyIndex >= 0 && dataChannelKeyIndex <= mMaxIndex) {
            if (mDataChannels[dataChannelKeyIndex] != null) {
                mDataChannels[dataChannelKeyIndex]!!.addSample(sampleValue)
            }
        }
    }

    /**
     * Returns 0.0 for an invalid or empty index, which looks the same as a real 0.0 sample.
     */
    fun getLastSampleValue(dataChannelKeyIndex: Int): Double {
        var result = 0.0
        if (dataChannelKeyIndex >= 0 && dataChannelKeyIndex < mDataChannels.size) {
            if (mDataChannels[dataChannelKeyIndex] != null) {
                result = mDataChannels[dataChannelKeyIndex]!!.lastSampleValue
            }
        }
        return result
    }

    /**
     * Descriptors stay in place; only their sample state and counters restart.
     */
    fun reset() {
        for (descriptor in mDataChannels) {
            descriptor?.reset()
        }
    }

    override fun toString(): String {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE)
    }

    companion object {
        private val TAG: String = "TpsDataChannelDescriptorMap"
    }
}
