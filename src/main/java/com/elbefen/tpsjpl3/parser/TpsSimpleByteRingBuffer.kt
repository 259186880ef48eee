/*
 * Fixed-capacity circular byte queue. enqueue writes at one index and dequeue reads at another;
 * each index wraps to 0 at capacity, and size counts the bytes between them.
 */
package com.elbefen.tpsjpl3.parser

class TpsSimpleByteRingBuffer {

    private var mArray: ByteArray? = null
    private var mCapacity: Int = 0
    private var mDequeueIndex: Int = 0
    private var mEnqueueIndex: Int = 0

    var capacity: Int
        get() = if (mArray == null) 0 else mCapacity
        set(newCapacity) {
            // Only a changed capacity reallocates and clears the buffer; assigning the same value
            // keeps the stored bytes.
            if (this.capacity != newCapacity) {
                mArray = ByteArray(newCapacity)
                mCapacity = newCapacity
                clear()
            }
        }

    var size: Int = 0
        private set

    @JvmOverloads
    constructor(capacity: Int = 0) {
        initMembers()
        this.capacity = capacity
    }

    fun create(capacity: Int) {
        this.capacity = capacity
    }

    private fun initMembers() {
        mDequeueIndex = 0
        mEnqueueIndex = 0
        size = 0
        mCapacity = 0
    }

    fun clear() {
        mEnqueueIndex = 0
        mDequeueIndex = 0
        size = 0
    }

    fun dequeue(): Byte {
        // Precondition: size > 0. This method doesn't check it, and it always decrements size.
        val b = mArray!![mDequeueIndex++]
        if (mDequeueIndex >= this.capacity) {
            mDequeueIndex = 0
        }
        size--
        return b
    }

    fun enqueue(item: Byte) {
        // When full, the oldest byte is dropped to make room.
        if (size > 0 && size == mCapacity) dequeue()
        if (size == 0) {
            // An empty buffer is first filled with the incoming byte, so unused slots hold that
            // value instead of stale data.
            fillWholeArrayWithValue(item)
        }
        val array = mArray
        // With capacity 0 there is no array, so the write is skipped, but the index and size still
        // advance.
        if (array != null && mEnqueueIndex < array.size) {
            array[mEnqueueIndex] = item
        }
        mEnqueueIndex++
        if (mEnqueueIndex >= this.capacity) {
            mEnqueueIndex = 0
        }
        size++
    }

    fun fillWholeArrayWithValue(value: Byte) {
        for (i in 0 until this.capacity) {
            mArray!![i] = value
        }
    }
}
