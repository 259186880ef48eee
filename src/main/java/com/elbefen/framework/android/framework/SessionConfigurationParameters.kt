package com.elbefen.framework.android.framework

import android.os.Parcel
import android.os.Parcelable

import com.elbefen.framework.android.model.SensitivityLevel
import com.elbefen.framework.tps.TpsFileWriter.EXPORT_FILE_TYPE

import org.apache.commons.lang3.builder.ReflectionToStringBuilder
import org.apache.commons.lang3.builder.ToStringStyle

/**
 * Configuration parameters of a session.
 */
class SessionConfigurationParameters : Parcelable {
    var name: String? = null
    var description: String? = null
    var baselineDuration = 0.0
    var epochDuration = 0.0
    var sessionDuration = 0 // number of epochs
    private var motionDetectorSensitivity = 0.0
    private var motionDetectorAlpha = 0.0
    private var motionDetectorRefractoringPeriod = 0.0
    private var mMotionDetectLevels: MutableList<SensitivityLevel>? = null
    var minimalMeanHrChange = 0.0
    var minimalMeanScChange = 0.0
    var minimalMeanTempChangeInCelsius = 0.0
    var temperatureUnit : TEMPERATURE_UNITS? = null
    var exportFileType: EXPORT_FILE_TYPE? = null
    var writeEpochStats = false
    var password: String? = null // Session password

    /**
     * The minimum amount of disk space that must be available before starting a new recording.
     */
    var minMediaFreeSpace = 0L
        private set

    enum class TEMPERATURE_UNITS{
        TPS_TU_CELSIUS,
        TPS_TU_FAHRENHEIT
    }

    /**
     * Construct session meta-data from passed in parcel.
     *
     * @param in Memory containing session meta-data to load.
     */
    private constructor(`in`: Parcel) {
        // Fields are read in exactly the order writeToParcel writes them, so a change to one
        // method must be mirrored in the other or every later field is misread.
        name = `in`.readString()
        description = `in`.readString()
        baselineDuration = `in`.readDouble()
        epochDuration = `in`.readDouble()
        sessionDuration = `in`.readInt()
        motionDetectorSensitivity = `in`.readDouble()
        motionDetectorAlpha = `in`.readDouble()
        motionDetectorRefractoringPeriod = `in`.readDouble()
        // The level count comes first and is followed by that many levels. A count of zero yields
        // an empty list, and a negative count makes the ArrayList constructor throw.
        val levelCount = `in`.readInt()
        mMotionDetectLevels = ArrayList<SensitivityLevel>(levelCount)
        var n = 0
        while (n < levelCount) {
            mMotionDetectLevels!!.add(SensitivityLevel.CREATOR.createFromParcel(`in`))
            ++n
        }
        minimalMeanHrChange = `in`.readDouble()
        minimalMeanScChange = `in`.readDouble()
        minimalMeanTempChangeInCelsius = `in`.readDouble()
        n = `in`.readInt()
        // Enum values travel as ordinals, so reordering TEMPERATURE_UNITS changes what a stored
        // parcel decodes to. An ordinal matching neither unit leaves temperatureUnit null.
        if (n == TEMPERATURE_UNITS.TPS_TU_CELSIUS.ordinal) {
            temperatureUnit = TEMPERATURE_UNITS.TPS_TU_CELSIUS
        } else if (n == TEMPERATURE_UNITS.TPS_TU_FAHRENHEIT.ordinal) {
            temperatureUnit = TEMPERATURE_UNITS.TPS_TU_FAHRENHEIT
        }
        n = `in`.readInt()
        // Any ordinal other than CSV or SSF falls back to EFT_NONE, unlike the temperature unit,
        // which stays null.
        if (n == EXPORT_FILE_TYPE.EFT_CSV.ordinal) {
            exportFileType = EXPORT_FILE_TYPE.EFT_CSV
        } else if (n == EXPORT_FILE_TYPE.EFT_SSF.ordinal) {
            exportFileType = EXPORT_FILE_TYPE.EFT_SSF
        } else {
            exportFileType = EXPORT_FILE_TYPE.EFT_NONE
        }
        // Any non-zero int reads as true; writeToParcel only ever writes 1 or 0.
        writeEpochStats = `in`.readInt() != 0
        password = `in`.readString()
        minMediaFreeSpace = `in`.readLong()
    }

    /**
     * Baseline duration in milliseconds.
     * @return duration in milliseconds
     */
    val baselineDurationMs: Long
        get() = (1e3 * baselineDuration).toLong()

    /**
     * Session live (the main part of the session) duration in milliseconds
     * @return duration in ms
     */
    val sessionMainDurationMs: Long
        get() = (sessionDuration * (1e3 * epochDuration)).toLong()

    /**
     * Total time of session in milliseconds.
     * @return duration in ms
     */
    val sessionFullDurationMs: Long
        get() = sessionMainDurationMs + baselineDurationMs

    /**
     * Getter for minimalMeanTempChangeInFahrenheit.
     * @return the temperature high/low cut-off in Fahrenheit units.
     */
    fun getMinimalMeanTempChangeInFahrenheit(): Double {
        // This is a temperature change, not an absolute reading, so only the 9/5 scale applies
        // with no +32 offset: 0.5 °C becomes 0.9 °F.
        return minimalMeanTempChangeInCelsius * 9.0 / 5.0
    }

    /**
     * Setter for minimalMeanTempChangeInFahrenheit
     * @param newVal The new temperature high/low cut-off to set in Fahrenheit units.
     */
    fun setMinimalMeanTempChangeInFahrenheit(newVal: Double) {
        // The value is always stored in Celsius; this converts a Fahrenheit change back with 5/9
        // and no offset.
        minimalMeanTempChangeInCelsius = newVal * 5.0 / 9.0
    }

    /**
     * Gets the motion detector sensitivity levels.
     * @return List of levels.
     */
    fun getMotionDetectLevels(): MutableList<SensitivityLevel>? {
        return mMotionDetectLevels
    }

    /**
     * Sets the motion detector sensitivity levels.
     * @param aSens New sensitivity levels to set.
     */
    fun setMotionDetectLevels(aSens: MutableList<SensitivityLevel>?) {
        mMotionDetectLevels = aSens
    }

    /**
     * Gets sensitivity of motion detector.
     * @return Value.
     */
    fun getMotionDetectorSensitivity(): Double {
        return motionDetectorSensitivity
    }

    /**
     * Sets sensitivity of motion detector.
     * @param motionDetectorSensitivity New value
     */
    fun setMotionDetectorSensitivity(motionDetectorSensitivity: Double) {
        this.motionDetectorSensitivity = motionDetectorSensitivity
    }

    /**
     * Gets alpha of motion detector.
     * @return Value.
     */
    fun getMotionDetectorAlpha(): Double {
        return motionDetectorAlpha
    }

    /**
     * Sets alpha of motion detector.
     * @param motionDetectorAlpha New value.
     */
    fun setMotionDetectorAlpha(motionDetectorAlpha: Double) {
        this.motionDetectorAlpha = motionDetectorAlpha
    }

    /**
     * Gets refractoring period of motion detector value
     * @return Value
     */
    fun getMotionDetectorRefractoringPeriod(): Double {
        return motionDetectorRefractoringPeriod
    }

    /**
     * Refractoring period of motion detector
     * @param motionDetectorRefractoringPeriod New value
     */
    fun setMotionDetectorRefractoringPeriod(motionDetectorRefractoringPeriod: Double) {
        this.motionDetectorRefractoringPeriod = motionDetectorRefractoringPeriod
    }

    /**
     * Checks whether a password is set.
     * @return true if a non-empty password is set.
     */
    fun isPassword(): Boolean {
        // Both null and an empty string count as no password.
        return password != null && password!!.isNotEmpty()
    }

    /**
     * Sets defaults for internal values.
     */
    fun setDefaults() {
        name = DEFAULT_NAME
        description = DEFAULT_DESCRIPTION
        exportFileType = DEFAULT_EXPORT_FILE_TYPE
        baselineDuration = DEFAULT_BASELINE_DURATION
        epochDuration = DEFAULT_EPOCH_DURATION
        sessionDuration = DEFAULT_SESSION_DURATION
        motionDetectorSensitivity = DEFAULT_MOTION_DETECT_SENSITIVITY
        // Each reset builds a list and levels of its own, so editing them leaves other instances
        // and DEFAULT_MOTION_DETECT_LEVELS as they are.
        mMotionDetectLevels = GET_DEFAULT_MOTION_DETECT_LEVELS()
        motionDetectorAlpha = DEFAULT_MOTION_DETECT_ALPHA
        motionDetectorRefractoringPeriod = DEFAULT_MOTION_DETECT_REFRACTORING_PERIOD
        minimalMeanHrChange = DEFAULT_MIN_HR_CHANGE
        minimalMeanScChange = DEFAULT_MIN_SC_CHANGE
        minimalMeanTempChangeInCelsius = DEFAULT_MIN_TEMP_CHANGE
        temperatureUnit = DEFAULT_TEMPERATURE_UNIT
        writeEpochStats = DEFAULT_WRITE_EPOCH_STATS
        password = DEFAULT_PASSWORD
        // minMediaFreeSpace has a private setter, so only setDefaults, copyFrom and the parcel
        // constructor assign it.
        minMediaFreeSpace = DEFAULT_MIN_MEDIA_FREE_SPACE_MB
    }

    /**
     * Copies internal values from another instance.
     * @param aCfg SessionConfigurationParameters with data to copy.
     */
    fun copyFrom(aCfg: SessionConfigurationParameters) {
        name = aCfg.name
        description = aCfg.description
        exportFileType = aCfg.exportFileType
        baselineDuration = aCfg.baselineDuration
        epochDuration = aCfg.epochDuration
        sessionDuration = aCfg.sessionDuration
        motionDetectorSensitivity = aCfg.motionDetectorSensitivity
        // The source's levels must be non-null, or this throws. An empty source gets a fresh list
        // of its own.
        if (aCfg.mMotionDetectLevels!!.isEmpty()) {
            mMotionDetectLevels = ArrayList<SensitivityLevel>()
        } else {
            // a list of its own holding the source levels
            mMotionDetectLevels = ArrayList<SensitivityLevel>(aCfg.mMotionDetectLevels!!)
        }
        motionDetectorAlpha = aCfg.motionDetectorAlpha
        motionDetectorRefractoringPeriod = aCfg.motionDetectorRefractoringPeriod
        minimalMeanHrChange = aCfg.minimalMeanHrChange
        minimalMeanScChange = aCfg.minimalMeanScChange
        minimalMeanTempChangeInCelsius = aCfg.minimalMeanTempChangeInCelsius
        temperatureUnit = aCfg.temperatureUnit
        writeEpochStats = aCfg.writeEpochStats
        password = aCfg.password
        minMediaFreeSpace = aCfg.minMediaFreeSpace
    }

    /**
     * Initializes this instance to default values.
     */
    constructor() {
        setDefaults()
    }

    constructor(aCfg: SessionConfigurationParameters) {
        copyFrom(aCfg)
    }

    /**
     * Test if internal parameter values are the same as
     * the SessionConfigurationParameters passed in.
     *
     * @param aCfg The other configuration to test against.
     * @return true if this object is the same,
     * false if they are different.
     */
    fun isSameAs(aCfg: SessionConfigurationParameters): Boolean {
        // Doubles are compared exactly, so values that differ only by rounding make the
        // configurations differ.
        if (name != aCfg.name) return false
        if (description != aCfg.description) return false
        if (exportFileType != aCfg.exportFileType) return false
        if (baselineDuration != aCfg.baselineDuration || epochDuration != aCfg.epochDuration) {
            return false
        }
        if (sessionDuration != aCfg.sessionDuration) return false
        if (motionDetectorSensitivity != aCfg.motionDetectorSensitivity || motionDetectorAlpha != aCfg.motionDetectorAlpha || motionDetectorRefractoringPeriod != aCfg.motionDetectorRefractoringPeriod) {
            return false
        }
        // List inequality compares elements in order using SensitivityLevel's equals, not list
        // identity.
        if (mMotionDetectLevels != aCfg.mMotionDetectLevels) return false
        if (minimalMeanHrChange != aCfg.minimalMeanHrChange || minimalMeanScChange != aCfg.minimalMeanScChange || minimalMeanTempChangeInCelsius != aCfg.minimalMeanTempChangeInCelsius) {
            return false
        }
        if (temperatureUnit != aCfg.temperatureUnit) return false
        return if (writeEpochStats != aCfg.writeEpochStats) false else password == aCfg.password && minMediaFreeSpace == aCfg.minMediaFreeSpace
    }

    /**
     * Generates a string representation of this object.
     * Uses ToStringBuilder from Apache languages.
     *
     * @return String representation of this object.
     */
    override fun toString(): String {
        // Reflection lists every field, private ones included, except the password.
        return ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).setExcludeFieldNames("password").toString()
    }

    /**
     * Returns the string representation of this object.
     * @return String representation of object
     */
    fun toStringEnglish(): String {
        val s = StringBuilder("\n")
        s.append(name).append("\n")
        s.append(description).append("\n\n")
        s.append("Export File Type = ").append(exportFileType).append("\n")
        s.append("Temperature Units = ")
        s.append("\n")
        s.append("Baseline duration ( seconds ) = ").append(baselineDuration).append("\n")
        s.append("Epoch Duration ( seconds )  = ").append(epochDuration).append("\n")
        s.append("Session Duration ( seconds )  = ").append(sessionDuration).append("\n")
        s.append("Motion Detector Alpha Parameter = ").append(motionDetectorAlpha).append("\n")
        s.append("Motion Detector Sensitivity = ").append(motionDetectorSensitivity).append("\n")
        s.append("Motion Detector Refractoring Period = ")
            .append(motionDetectorRefractoringPeriod).append("\n")
        s.append("Min. Mean Heart Rate Change ( BPM ) = ").append(minimalMeanHrChange)
            .append("\n")
        s.append("Min. Mean Skin Conductance ( uS ) = ").append(minimalMeanScChange).append("\n")
        s.append("Min. Mean Temp. Change ")
        if (temperatureUnit == TEMPERATURE_UNITS.TPS_TU_CELSIUS) {
            s.append("( Celsius ) = ").append(minimalMeanTempChangeInCelsius).append("\n")
        } else {
            s.append("( Fahrenheit ) = ").append(getMinimalMeanTempChangeInFahrenheit())
                .append("\n")
        }
        s.append("Save Epoch Statistics = ").append(writeEpochStats).append("\n")
        return s.toString()
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes meta-data contents (same as object state) to specific parcel.
     *
     * @param dest  Parcel to store state information to.
     * @param flags Passed on to the sensitivity levels.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(description)
        dest.writeDouble(baselineDuration)
        dest.writeDouble(epochDuration)
        dest.writeInt(sessionDuration)
        dest.writeDouble(motionDetectorSensitivity)
        dest.writeDouble(motionDetectorAlpha)
        dest.writeDouble(motionDetectorRefractoringPeriod)
        // Levels, temperatureUnit and exportFileType must be non-null here or the !! throws; a
        // default-constructed instance satisfies all three.
        val levelCount = mMotionDetectLevels!!.size
        dest.writeInt(levelCount)
        var n = 0
        while (n < levelCount) {
            mMotionDetectLevels!![n].writeToParcel(dest, flags)
            ++n
        }
        dest.writeDouble(minimalMeanHrChange)
        dest.writeDouble(minimalMeanScChange)
        dest.writeDouble(minimalMeanTempChangeInCelsius)
        // Ordinals are written, so the declaration order of both enums is part of the parcel
        // format.
        dest.writeInt(temperatureUnit!!.ordinal)
        dest.writeInt(exportFileType!!.ordinal)
        // The boolean is written as an int because it is read back with readInt.
        dest.writeInt(if (writeEpochStats) 1 else 0)
        dest.writeString(password)
        dest.writeLong(minMediaFreeSpace)
    }

    companion object {

        private const val DEFAULT_NAME = "DEFAULT"
        private const val DEFAULT_DESCRIPTION = "No description"
        private const val DEFAULT_BASELINE_DURATION = 30.0
        private const val DEFAULT_EPOCH_DURATION = 15.0
        private const val DEFAULT_SESSION_DURATION = 60
        private const val DEFAULT_MOTION_DETECT_ALPHA = 0.9
        private const val DEFAULT_MOTION_DETECT_SENSITIVITY = 1.0
        private const val DEFAULT_MOTION_DETECT_REFRACTORING_PERIOD = 1.5
        private val DEFAULT_MOTION_DETECT_LEVELS = GET_DEFAULT_MOTION_DETECT_LEVELS()
        private const val DEFAULT_MIN_HR_CHANGE = 2.0
        private const val DEFAULT_MIN_SC_CHANGE = 0.5
        private const val DEFAULT_MIN_TEMP_CHANGE = 0.5
        private val DEFAULT_TEMPERATURE_UNIT = TEMPERATURE_UNITS.TPS_TU_CELSIUS
        private val DEFAULT_EXPORT_FILE_TYPE = EXPORT_FILE_TYPE.EFT_CSV
        private const val DEFAULT_WRITE_EPOCH_STATS = true
        private const val DEFAULT_PASSWORD = ""
        private const val DEFAULT_MIN_MEDIA_FREE_SPACE_MB = 10L


        /**
         * Builds the three Low, Medium and High levels that setDefaults installs. It runs when the
         * companion is initialised and on every setDefaults.
         */
        private fun GET_DEFAULT_MOTION_DETECT_LEVELS(): MutableList<SensitivityLevel> {
            val def =
                ArrayList<SensitivityLevel>(3)
            def.add(
                SensitivityLevel(
                    "Low",
                    0.9,
                    0.2
                )
            )
            def.add(
                SensitivityLevel(
                    "Medium",
                    0.9,
                    0.4456
                )
            )
            def.add(
                SensitivityLevel(
                    "High",
                    0.9,
                    0.7
                )
            )
            return def
        }


        @JvmField
        val CREATOR: Parcelable.Creator<SessionConfigurationParameters> =
            object : Parcelable.Creator<SessionConfigurationParameters> {
                override fun createFromParcel(source: Parcel): SessionConfigurationParameters {
                    return SessionConfigurationParameters(source)
                }

                // The array starts filled with nulls for the framework to populate.
                override fun newArray(size: Int): Array<SessionConfigurationParameters?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
