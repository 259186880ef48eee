/*
 * Holds the metadata of one recorded session: paths, user, scores, durations, row count,
 * temperature unit and a timestamped list of motion threshold values. Assigning recordedDateTime
 * also stores a monotonic nanoTime mark, which updateRecordingDurationMs later measures against.
 * copyFrom copies another descriptor's fields and builds new event objects. isSameAs compares the
 * same set of fields one by one. isValid additionally requires the report file to exist on disk.
 */
package com.elbefen.framework.tps

import com.elbefen.framework.android.framework.SessionConfigurationParameters.TEMPERATURE_UNITS

import java.io.File
import java.util.ArrayList
import java.util.Date

import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.builder.ToStringBuilder

/*
 * Descriptor of a sub folder containing a recorded session.
 */
class SessionDescriptor {

    /**
     * Every assignment restarts the start mark, including those in the constructors and in
     * copyFrom. A later updateRecordingDurationMs therefore counts from the last assignment, not
     * from the stored date.
     */
    var recordedDateTime: Date? = null
        set(newVal) {
            mStartOfRecordingTimeStamp = System.nanoTime()
            field = newVal
        }

    // Null until assigned; copyFrom carries a null over as it is.
    var sessionFolderFullPathName: String? = null
        set(newVal) {
            field = newVal
        }

    var sessionReportFullPathName: String? = null
        set(newVal) {
            field = newVal
        }

    /**
     * Reads fall back to sessionReportFullPathName while the stored value is null or empty. For
     * example, if no relative path was ever set, the getter returns the full report path.
     */
    var sessionReportRelativePathName: String? = null
        get() = if (field == null || field!!.length == 0) sessionReportFullPathName else field

    var isPartial: Boolean = false
    /**
     * The setter asserts non-null, so assigning null throws a NullPointerException. This includes
     * copyFrom when the source's user id is null.
     */
    var userIdentification: String? = null
        set(newVal) {
            field = newVal!!
        }
    var sessionDuration: Int = 0
    var baselineDuration: Double = 0.0
    var epochDuration: Double = 0.0
    var scoreTotalPct: Double = 0.0
    var scoreHrPct: Double = 0.0
    var scoreScPct: Double = 0.0
    var scoreTempPct: Double = 0.0
    var recordingNominalRate: Double = 0.0

    /**
     * Written only by the two setRecordingDurationMs overloads and updateRecordingDurationMs, and
     * read through recordingDurationMs.
     */
    private var mRecordingDurationMs: Long = 0

    /**
     * Returns the time duration of the recorded data in milliseconds (approx).
     */
    val recordingDurationMs: Long
        get() = mRecordingDurationMs
    var recordingRowCount: Int = 0
    var temperatureUnit: TEMPERATURE_UNITS? = null

    /**
     * Every constructor assigns a list, the copy constructor doing so through copyFrom. The add
     * and index accessors below rely on this when they assert non-null.
     */
    private var mMotionThresEvents: MutableList<MotionDetectThreshEvent>? = null

    private var mStartOfRecordingTimeStamp: Long = 0 // local variable set when date is set and use to compute duration

    var isDeleted: Boolean = false

    // flag that session/data exist
    val isValid: Boolean
        get() = StringUtils.isNotBlank(sessionFolderFullPathName) &&
                StringUtils.isNotBlank(sessionReportFullPathName) &&
                StringUtils.isNotBlank(userIdentification) &&
                sessionDuration > 0 &&
                !isPartial &&
                File(sessionReportFullPathName!!).exists()

    // flag that session is not deleted
    val isActive: Boolean
        get() = !isDeleted

    /**
     * Returns 0 when the list is null, so callers can loop over it without checking.
     */
    val motionThresEventCount: Int
        get() = if (mMotionThresEvents == null) 0 else mMotionThresEvents!!.size

    /**
     * Defaults to Celsius, the current time and a placeholder user id, and starts with no
     * threshold events.
     */
    constructor() {
        temperatureUnit = TEMPERATURE_UNITS.TPS_TU_CELSIUS
        recordedDateTime = Date()
        userIdentification = "Not set"
        mMotionThresEvents = ArrayList()
    }

    /**
     * The initial threshold becomes the first event, stamped with the current time.
     */
    constructor(unit: TEMPERATURE_UNITS, initialMotionDetectThresh: Double, userId: String, nominalRate: Double) {
        temperatureUnit = unit
        recordedDateTime = Date()
        mMotionThresEvents = ArrayList()
        addMotionDetectThreshEvent(initialMotionDetectThresh)
        userIdentification = userId
        recordingNominalRate = nominalRate
    }

    constructor(copyFrom: SessionDescriptor) {
        copyFrom(copyFrom)
    }

    fun copyFrom(srcOject: SessionDescriptor) {
        // Creates a new Date instead of sharing the source's instance, and throws if the source
        // date is null. Going through the setter also restarts the nanoTime mark at copy time.
        recordedDateTime = Date(srcOject.recordedDateTime!!.time)
        scoreTotalPct = srcOject.scoreTotalPct
        scoreHrPct = srcOject.scoreHrPct
        scoreScPct = srcOject.scoreScPct
        scoreTempPct = srcOject.scoreTempPct
        baselineDuration = srcOject.baselineDuration
        epochDuration = srcOject.epochDuration
        sessionDuration = srcOject.sessionDuration
        userIdentification = srcOject.userIdentification
        isDeleted = srcOject.isDeleted
        isPartial = srcOject.isPartial
        // Copies the stored millisecond figure as is; it is not recomputed from the dates.
        setRecordingDurationMs(srcOject.recordingDurationMs)
        recordingRowCount = srcOject.recordingRowCount
        recordingNominalRate = srcOject.recordingNominalRate
        temperatureUnit = srcOject.temperatureUnit
        var i = 0

        // Builds new event objects, so later setMotionThresEvent calls on either descriptor leave
        // the other unchanged.
        mMotionThresEvents = ArrayList()
        val limit = srcOject.motionThresEventCount
        while (i < limit) {
            val TS = srcOject.getMotionThresEventTimeStamp(i)
            val value = srcOject.getMotionThresEventValue(i)
            val newMDTE = MotionDetectThreshEvent(TS, value)
            mMotionThresEvents!!.add(newMDTE)
            i++
        }
        // The relative report path is not copied, so the copy's getter falls back to the full
        // report path.
        sessionFolderFullPathName = srcOject.sessionFolderFullPathName
        sessionReportFullPathName = srcOject.sessionReportFullPathName
    }

    /**
     * Returns false at the first field that differs. The relative report path is not compared.
     */
    fun isSameAs(srcOject: SessionDescriptor): Boolean {
        if (recordedDateTime!!.time != srcOject.recordedDateTime!!.time) {
            return false
        }

        if (scoreTotalPct != srcOject.scoreTotalPct || scoreHrPct != srcOject.scoreHrPct ||
                scoreScPct != srcOject.scoreScPct || scoreTempPct != srcOject.scoreTempPct ||
                baselineDuration != srcOject.baselineDuration || epochDuration != srcOject.epochDuration) {
            return false
        }

        if (sessionDuration != srcOject.sessionDuration) {
            return false
        }

        if (userIdentification != srcOject.userIdentification) {
            return false
        }

        if (isDeleted != srcOject.isDeleted) {
            return false
        }

        if (isPartial != srcOject.isPartial) {
            return false
        }

        if (recordingDurationMs != srcOject.recordingDurationMs) {
            return false
        }

        if (recordingRowCount != srcOject.recordingRowCount) {
            return false
        }

        if (recordingNominalRate != srcOject.recordingNominalRate) {
            return false
        }

        // Identity comparison works because each enum constant is a single instance; two nulls
        // also match.
        if (temperatureUnit !== srcOject.temperatureUnit) {
            return false
        }

        var i = 0
        val mdteCount = motionThresEventCount
        // Checking the counts first keeps the indexed reads in the loop within bounds for both
        // lists.
        if (mdteCount != srcOject.motionThresEventCount) {
            return false
        }

        val limit = srcOject.motionThresEventCount
        while (i < limit) {
            // Compares millisecond values, so two distinct Date objects holding the same instant
            // count as equal.
            if (this.getMotionThresEventTimeStamp(i).time != srcOject.getMotionThresEventTimeStamp(i).time) {
                return false
            }
            if (this.getMotionThresEventValue(i) != srcOject.getMotionThresEventValue(i)) {
                return false
            }
            i++
        }

        if (sessionFolderFullPathName != srcOject.sessionFolderFullPathName ||
                sessionReportFullPathName != srcOject.sessionReportFullPathName) {
            return false
        }
        return true
    }

    fun setRecordingDurationMs(date: Date) {
        // Measures from the recorded date to the given one. For example, a recorded time of 1000
        // ms and a date of 3500 ms give 2500. The result is negative if the date is earlier than
        // the recording.
        this.mRecordingDurationMs = date.time - recordedDateTime!!.time
    }

    fun setRecordingDurationMs(newVal: Long) {
        this.mRecordingDurationMs = newVal
    }

    // updates recording duration by computing recording time interval
    fun updateRecordingDurationMs() {
        val curTimeStamp = System.nanoTime()
        // Dividing the nanosecond difference by 1,000,000 gives milliseconds; for example,
        // 2,500,000,000 ns elapsed gives 2500. nanoTime ignores wall-clock changes.
        this.mRecordingDurationMs = (curTimeStamp - mStartOfRecordingTimeStamp) / 1000000
    }

    fun incrementRowCount() {
        recordingRowCount++
    }

    fun addMotionDetectThreshEvent(newValue: Double) {
        // The new event is stamped with the current time.
        mMotionThresEvents!!.add(MotionDetectThreshEvent(newValue))
    }

    fun addMotionDetectThreshEvent(timestamp: Date, newValue: Double) {
        mMotionThresEvents!!.add(MotionDetectThreshEvent(timestamp, newValue))
    }

    /**
     * An index outside 0 until motionThresEventCount throws IndexOutOfBoundsException. The same
     * holds for the other indexed accessors.
     */
    fun getMotionThresEventTimeStamp(index: Int): Date {
        return mMotionThresEvents!![index].mTimestamp
    }

    fun getMotionThresEventValue(index: Int): Double {
        return mMotionThresEvents!![index].mThresHoldValue
    }

    fun setMotionThresEventTimeStamp(index: Int, newVal: Date) {
        // Changes the stored event in place; no new event object is created.
        mMotionThresEvents!![index].mTimestamp = newVal
    }

    fun setMotionThresEventValue(index: Int, newVal: Double) {
        mMotionThresEvents!![index].mThresHoldValue = newVal
    }

    override fun toString(): String {
        return ToStringBuilder.reflectionToString(this)
    }
}
