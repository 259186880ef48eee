/*
 * Holds a fixed number of EpochStat slots plus a motion event counter, and maps arbitrary channel
 * numbers to those slots. addSample, getStats and getStatsAtIndex all resolve the slot through
 * getIndex. As a result, even a read claims a free slot for an unseen channel. resetStats clears
 * the stats and the counter but keeps the channel-to-slot mapping.
 */
package com.elbefen.signalprocessing.tools.epochStats

class EpochStats(statsCount: Int) {
    object TpsStatsIndex {
        const val TPS_EPOCH_STATS_HR = 0
        const val TPS_EPOCH_STATS_SC = 1
        const val TPS_EPOCH_STATS_TEMP = 2
        const val TPS_EPOCH_STATS_VLF = 3
        const val TPS_EPOCH_STATS_LF = 4
        const val TPS_EPOCH_STATS_HF = 5
        const val TPS_EPOCH_STATS_LFPOWER = 6
        const val TPS_EPOCH_STATS_COUNT = 7
    }

    val statChannelCount: Int
        get() = mEpochStat.size

    private var motionDetectEventCount: Int = 0
    private val mEpochStat: Array<EpochStat> = Array(statsCount) { EpochStat() }
    /**
     * Entry i holds the channel number assigned to slot i, and -1 marks a free slot.
     */
    private val mappingIndexChannel: IntArray = IntArray(statsCount) { -1 }



    fun addMotionDetectEvent() {
        motionDetectEventCount += 1
    }

    fun addSample(index: Int, sample: Double) {
        try {
            mEpochStat[getIndex(index)].addSample(sample)
        } catch (e: IndexOutOfBoundsException) {
            // When every slot is already taken by other channels, the sample is dropped and only
            // this message is printed.
            println("IndexOutOfBoundsException, Channel Count is " + mappingIndexChannel.size + " And there is no more place to add statistic related to channel: " + index)
        }
    }

    /**
     * Example with three slots. Channel 1 takes slot 1 through the fast path. Channel 7 is out of
     * range, so the scan gives it slot 0. A later channel 0 finds slot 0 held by 7, and the scan
     * then stops at free slot 2.
     */
    private fun getIndex(channel: Int): Int {

        // Fast path: the channel maps to the slot with the same index
        if (channel >= 0 && channel < mEpochStat.size) {
            if (mappingIndexChannel[channel] == -1) {
                mappingIndexChannel[channel] = channel
                return channel
            } else if (mappingIndexChannel[channel] == channel) {
                return channel
            }
        }

        // Incremental
        for (index in mappingIndexChannel.indices) {
            if (mappingIndexChannel[index] == channel) return index
            if (mappingIndexChannel[index] == -1) {
                mappingIndexChannel[index] = channel
                return index
            }
        }

        // This exception is reached only when all slots hold other channels. addSample catches it,
        // but getStats and getStatsAtIndex let it propagate.
        throw IndexOutOfBoundsException()
    }

    fun getStats(channelIndex: Int): EpochStat {
        return mEpochStat[getIndex(channelIndex)]
    }

    fun getStatsAtIndex(statIndex: Int): EpochStat {
        return mEpochStat[getIndex(statIndex)]
    }

    fun resetStats() {
        for (index in mEpochStat.indices) {
            mEpochStat[index].reset()
        }
        // mappingIndexChannel is not cleared here, so channels keep their slots after a reset.
        motionDetectEventCount = 0
    }

    override fun toString(): String {
        val toStr = StringBuilder()
        toStr.append("\nTpsEpochStats.toString() :")
        toStr.append(", mMotionDetectEventCount = $motionDetectEventCount")
        toStr.append(", getStatChannelCount() = $statChannelCount")

        for (index in mEpochStat.indices) toStr.append(", mEpochStat[$index]= ${mEpochStat[index]}")

        return toStr.toString()

    }

}
