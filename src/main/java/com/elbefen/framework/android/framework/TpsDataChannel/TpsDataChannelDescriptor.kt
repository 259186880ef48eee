/*
 * Tracks one numbered data channel: its latest sample value, the elapsed-realtime timestamp of
 * that sample, and a sample count. The counter starts at minus the skip count, so the first
 * samples only raise it toward zero and are not stored. reset restores that starting point. equals
 * and hashCode cover all of this mutable state, so both change whenever addSample or reset runs.
 */
package com.elbefen.framework.android.framework.TpsDataChannel

import android.os.SystemClock

import org.apache.commons.lang3.builder.ToStringBuilder
import org.apache.commons.lang3.builder.ToStringStyle

class TpsDataChannelDescriptor {
    // Fields
    private var mIdentifier: String? = null
    /**
     * Number of leading samples that addSample discards after each reset.
     */
    private var mSkipInitialSamples: Int = 0
    /**
     * Negative while samples are being skipped. With skip 3 it runs -3, -2, -1, 0. The fourth
     * sample is then stored and the counter becomes 1.
     */
    private var mSampleCounter: Int = 0

    var index: Int = 0
        private set

    var lastSampleValue: Double = 0.0
        private set
    var lastSampleTimeStamp: Long = 0
        private set

    /**
     * Clamped, so it reports how many samples have actually been stored.
     */
    val sampleCounter: Int
        get() = if (mSampleCounter < 0) 0 else mSampleCounter // cannot be negative

    /**
     * TpsDataChannelDescriptorMap ignores inactive descriptors when it computes sample age and the
     * synchronization check.
     */
    var isActive: Boolean = false
        private set

    /**
     * Defaults: active, no identifier, no samples skipped.
     */
    constructor(index: Int) {
        init(index, null, true, 0)
    }

    constructor(index: Int, identifier: String) {
        init(index, identifier, true, 0)
    }

    constructor(index: Int, identifier: String, active: Boolean, skipInitialSamples: Int) {
        init(index, identifier, active, skipInitialSamples)
    }

    private fun init(index: Int, identifier: String?, active: Boolean, skipInitialSamples: Int) {
        isActive = active
        this.index = index
        mIdentifier = identifier
        mSkipInitialSamples = skipInitialSamples
        // Must come after the skip count is set, because reset derives the counter from it.
        this.reset()
    }

    fun addSample(newVal: Double) {
        if (mSampleCounter < 0) {
            mSampleCounter++
        } else {
            // elapsedRealtime counts milliseconds since boot and is unaffected by wall-clock
            // changes.
            lastSampleTimeStamp = SystemClock.elapsedRealtime()
            lastSampleValue = newVal
            mSampleCounter++
        }
    }

    override fun hashCode(): Int {
        // Only the low two bits of index survive. For example, 5 shl 30 gives 0x40000000. All the
        // additions below wrap on overflow.
        var result: Int = index shl 30   // Store index number within top 2bits.
        result += mSkipInitialSamples
        // Truncation toward zero: 2.9 gives 2 and -2.9 gives -2.
        result += lastSampleValue.toInt() // Last sample value, truncated to an integer.
        result += mSampleCounter
        result += lastSampleTimeStamp.toInt()

        // Add in the string identifier
        if (null != mIdentifier) {
            for (i in mIdentifier!!.toCharArray().indices) {
                // A plain sum of character codes, so "ab" and "ba" contribute the same amount.
                result += mIdentifier!!.get(i).toInt()
            }
        }
        // Adding Int.MIN_VALUE flips the top bit.
        if (isActive) result += Int.MIN_VALUE

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other.javaClass != javaClass) return false
        val otherObject = other as TpsDataChannelDescriptor

        // Compare all of the primitive fields
        if (this.isActive != otherObject.isActive) return false
        if (this.index != otherObject.index) return false
        if (this.mSkipInitialSamples != otherObject.mSkipInitialSamples) return false
        if (this.mSampleCounter != otherObject.mSampleCounter) return false
        if (this.lastSampleValue != otherObject.lastSampleValue) return false
        if (this.lastSampleTimeStamp != otherObject.lastSampleTimeStamp) return false
        // equals() on string just compares matching characters.
        return if (this.mIdentifier != otherObject.mIdentifier) false else true
    }

    /**
     * Index, identifier, active flag and skip count are kept.
     */
    fun reset() {
        mSampleCounter = 0 - mSkipInitialSamples  // Force skip of initial samples
        lastSampleValue = 0.0
        lastSampleTimeStamp = 0
    }

    override fun toString(): String {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE)
    }
}
