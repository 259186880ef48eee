/*
 * Collects a device's settings from values that arrive one at a time, each keyed by a round-robin
 * field index. The values are configuration, flags, revisions, battery level, per-channel divisors
 * and the serial number, which comes in four 16-bit pieces. Each value has a matching "_set" flag,
 * so an unset value can be told apart from a real zero. The setters store a value and raise its
 * flag, isComplete checks the flags, and toString prints each value or "Not set". The serial
 * number is built up in a character buffer and is moved into the TTLString only once all four
 * pieces are present.
 */
package com.elbefen.tpsjpl3.parser

import com.elbefen.TTLString
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ACC_DATA1
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_BVP_BIAS
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_RAW_SC
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_RAW_TEMP
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SC
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN1
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN2
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN3
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_SN4
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_TEMP

class TpsDeviceInfo : TpsDebugging() {

    enum class DEVICE_TYPE {
        DEVICE_TYPE_UNKNOWN,
        DEVICE_TYPE_TPS
    }

    /**
     * Every field below follows the same pattern: the value plus a boolean that only a setter,
     * clear or copyFrom changes.
     */
    private var m_appFlags : Short = 0
    private var m_appFlags_set = false

    val appFlags: Short get() = m_appFlags

    private var m_ld_cnt : Short = 0
    private var m_ld_cnt_set = false

    val ldCnt: Short get() = m_ld_cnt

    private var m_config : Short = 0
    private var m_config_set = false

    private var m_NFR : Double = 0.0
    private var m_NFR_set = false

    /**
     * Holds one divisor per physical channel, filled by setNFRD. Index 0 is fixed at 1.0, 1 to 3
     * are the accelerometer channels, 4 is SC, 5 is temperature and 6 is BVP bias. clear, copyFrom
     * and toString loop over 0..6, so the array must hold at least seven entries.
     */
    private val m_NFRD = DoubleArray(TpsDefs.TPS_DEFS_PHYSICAL_CHANNEL_COUNT)
    private val m_NFRD_set = BooleanArray(TpsDefs.TPS_DEFS_PHYSICAL_CHANNEL_COUNT)


    private var m_firmwareRevision : Short = 0
    private var m_firmwareRevision_set = false

    private var m_hardwareRevision : Short = 0
    private var m_hardwareRevision_set = false

    private var m_protocolRevision : Short = 0
    private var m_protocolRevision_set = false

    private var m_batteryLevel : Short = 0  // Units of millivolts
    private var m_batteryLevel_set = false

    /**
     * Holds eight characters, two from each of the four serial-number words, plus a zero
     * terminator at index 8. m_SN_set has one flag per word, and the loops use indices 0..3.
     */
    private val m_SN = CharArray(9)
    private val m_SN_set = BooleanArray(TpsDefs.TPS_DEFS_SN_RR_FIELD_COUNT)

    /**
     * Declared nullable, but initMembers creates it during construction, so the !! dereferences
     * elsewhere depend on init having run.
     */
    private var m_serialNumberString : TTLString? = null
    private var  m_serialNumberString_set = false;

    init {
        initMembers()
    }

    /**
     * Replaces the TTLString with a new instance before clearing, so calling this again drops the
     * old string object.
     */
    fun initMembers() {
        m_serialNumberString = TTLString()
        clear()
    }

    /**
     * Resets every value to zero and every flag to false, so isComplete returns false until all
     * fields arrive again.
     */
    fun clear()
    {
        m_serialNumberString!!.clear()
        m_serialNumberString_set = false
        m_appFlags = 0
        m_appFlags_set = false
        m_ld_cnt = 0
        m_ld_cnt_set = false
        m_config = 0;
        m_config_set = false;
        m_NFR = 0.0
        m_NFR_set = false
        m_firmwareRevision = 0
        m_firmwareRevision_set = false
        m_hardwareRevision = 0
        m_hardwareRevision_set = false
        m_protocolRevision = 0
        m_protocolRevision_set = false
        m_batteryLevel = 0
        m_batteryLevel_set = false
        for (i in 0..6) {
            m_NFRD[i] = 0.0
            m_NFRD_set[i] = false
        }
        for (i in 0..3) {
            m_SN_set[i] = false
            m_SN[i * 2] = 0.toChar()
            m_SN[i * 2 + 1] = 0.toChar()
        }
   }

    /**
     * Requires every base field, including all seven divisor flags, whichever order they arrived
     * in. The firmware revision then adds requirements: a revision above BETA_10 also needs
     * appFlags, and one above BETA_12 also needs ldCnt. For example, a revision between the two
     * constants needs appFlags but not ldCnt.
     */
    fun isComplete(): Boolean {
        if (!m_config_set)
            return false
        if (!m_NFR_set)
            return false
        if (!m_firmwareRevision_set)
            return false
        if (!m_hardwareRevision_set)
            return false
        if (!m_protocolRevision_set)
            return false
        if (!m_batteryLevel_set)
            return false
        if (!m_serialNumberString_set)
            return false
        if (!m_NFRD_set[0]) return false
        if (!m_NFRD_set[4]) return false
        if (!m_NFRD_set[5]) return false
        if (!m_NFRD_set[1]) return false
        if (!m_NFRD_set[2]) return false
        if (!m_NFRD_set[3]) return false
        if (!m_NFRD_set[6]) return false
        if (!m_firmwareRevision_set)
            return false
        if (m_firmwareRevision > TpsDefs.TPS_FW_BETA_10_REVISION) {
            if (!m_appFlags_set)
                return false
        }
        if (m_firmwareRevision > TpsDefs.TPS_FW_BETA_12_REVISION) {
            if (!m_ld_cnt_set)
                return false
        }
        return true
    }

    fun getConfig() : Short {
        return m_config;
    }

    fun setConfig(newValue: Short) {
        m_config = newValue;
        m_config_set = true;
    }

    fun setAppFlags(newValue: Short) {
        m_appFlags = newValue;
        m_appFlags_set = true;
    }

    fun setLdCnt(newValue: Short) {
        m_ld_cnt = newValue;
        m_ld_cnt_set = true;
    }

    fun getNfr() : Double {
        return m_NFR;
    }

    /**
     * The argument is not read. The first call after clear sets m_NFR to the default BVP sample
     * rate and raises the flag, and later calls change nothing.
     */
    fun setNFR(newValuel: Short) {
        if(!m_NFR_set) {
            m_NFR = TpsDefs.TPS_DEFAULT_BVP_SAMPLE_RATE.toDouble();
            m_NFR_set = true;
        };
    }

    var firmwareRevision: Short
        get() = m_firmwareRevision
        set(newVal) {
            m_firmwareRevision = newVal;
            m_firmwareRevision_set = true;
        }

    var hardwareRevision: Short
        get() = m_hardwareRevision
        set(newVal) {
            m_hardwareRevision = newVal;
            m_hardwareRevision_set = true;
        }

    var protocolRevision: Short
        get() = m_protocolRevision
        set(newVal){
            m_protocolRevision = newVal;
            m_protocolRevision_set = true;
        }

    fun getBatteryLevel() : Short {
        return m_batteryLevel;
    }

    fun setBatteryLevel(newValue: Short) {
        m_batteryLevel_set = true;
        m_batteryLevel = newValue;
    }

    /**
     * The getter returns the TTLString's character content. The setter is private, so only
     * setSNchars can assign the string and mark it set.
     */
    var serialNumberString : CharArray
        get() { return m_serialNumberString!!.get()!! }
        private set(newVal) {
            m_serialNumberString!!.assign(newVal);
            m_serialNumberString_set = true;
        }

    /**
     * Stores the high byte of the word first, then the low byte, in the slot pair picked by the
     * field index. For example, SN2 with 0x4142 puts 0x41 into m_SN[2] and 0x42 into m_SN[3]. An
     * index that matches none of the four stores nothing, but the completeness check below still
     * runs.
     */
    fun setSNchars(rr_index: Short, sn_data: Short) {
        if (rr_index == TPS_RR_INDEX_SN1) {
            m_SN[0] = (sn_data.toInt() shr 8).toChar()
            m_SN[1] = (sn_data.toInt() and 0xFF).toChar()
            m_SN_set[0] = true
        }
        else if (rr_index == TPS_RR_INDEX_SN2) {
            m_SN[2] = (sn_data.toInt() shr 8).toChar()
            m_SN[3] = (sn_data.toInt() and 0xFF).toChar()
            m_SN_set[1] = true
        }
        else if (rr_index == TPS_RR_INDEX_SN3) {
            m_SN[4] = (sn_data.toInt() shr 8).toChar()
            m_SN[5] = (sn_data.toInt() and 0xFF).toChar()
            m_SN_set[2] = true
        }
        else if (rr_index == TPS_RR_INDEX_SN4) {
            m_SN[6] = (sn_data.toInt() shr 8).toChar()
            m_SN[7] = (sn_data.toInt() and 0xFF).toChar()
            m_SN_set[3] = true
        }

        // once all four character pairs are known, terminate and store the serial number
        if (m_SN_set[0] && m_SN_set[1] && m_SN_set[2] && m_SN_set[3]) {
            // Writes the terminator, then assigns through the private setter, which raises
            // m_serialNumberString_set. Once all four flags are up, every later serial-number word
            // reassigns the whole string.
            m_SN[8] = 0.toChar()
            serialNumberString = m_SN

        }

    }

    /**
     * Reads the array directly with no range check, so an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    fun getChannelNFRD(channel_index: Short) : Double {
        return m_NFRD[channel_index.toInt()]
    }

    /**
     * Sets channel 0 to 1.0 on every call, even when the field index is not recognised. The single
     * accelerometer field fills all three accelerometer channels with the same divisor. Unknown
     * indices store nothing else and are reported through tpsTraceError.
     */
    fun setNFRD(rr_field_index: Short,  divisor: Short ) {
        m_NFRD[0] = 1.0
        m_NFRD_set[0] = true
        if ((rr_field_index == TPS_RR_INDEX_SC) || (rr_field_index == TPS_RR_INDEX_RAW_SC)) {
            m_NFRD[4] = divisor.toDouble()
            m_NFRD_set[4] = true
        }
        else if ((rr_field_index == TPS_RR_INDEX_TEMP) || (rr_field_index == TPS_RR_INDEX_RAW_TEMP)) {
            m_NFRD[5] = divisor.toDouble()
            m_NFRD_set[5] = true
        }
        else if (rr_field_index == TPS_RR_INDEX_ACC_DATA1) {
            m_NFRD[1] = divisor.toDouble()
            m_NFRD[2] = divisor.toDouble()
            m_NFRD[3] = divisor.toDouble()
            m_NFRD_set[1] = true
            m_NFRD_set[2] = true
            m_NFRD_set[3] = true
        }
        else if (rr_field_index == TPS_RR_INDEX_BVP_BIAS) {
            m_NFRD[6] = divisor.toDouble()
            m_NFRD_set[6] = true
        }
        else {
            tpsTraceError("Unexpected values for setNFRD(...) --- rr_field_index 0x%02X, divisor=0x%02X\n",
                    rr_field_index, divisor)
      }

    }

    /**
     * Replaces the contents of the caller's TTLString with a multi-line report. string1 is a
     * scratch formatter reused for every value.
     */
    fun toString(string: TTLString) {
        var string1 = TTLString()
        string.assign("TpsDeviceInfo.toString() :")
        string.append("\nm_config               = ")
        if (!m_config_set)
            string.append("Not set")
        else
            string.append(string1.format("0x%04X", m_config))
        string.append("\nm_appFlags             = ")
        if (!m_appFlags_set)
            string.append("Not set")
        else {
            string.append(string1.format("0x%04X", m_appFlags.toInt()))
            // 0x7fff.inv() keeps only bit 15 and the sign-extended bits above it. A flags value of
            // 0x8000, stored as the Short -32768, gives -32768 after toInt and masking, so the
            // critical-battery line is printed.
            if ((m_appFlags.toInt() and 0x7fff.inv()) == -32768
            )
                string.append(string1.format("\n\tTPS_DEFS_APP_FLAGS_BATT_LEVEL_CRITICAL"))
            if ((m_appFlags.toInt() and TpsDefs.TPS_DEFS_APP_FLAGS_BATT_LEVEL_LOW) == TpsDefs.TPS_DEFS_APP_FLAGS_BATT_LEVEL_LOW
            )
                string.append(string1.format("\n\tTPS_DEFS_APP_FLAGS_BATT_LEVEL_LOW"))
            if ((m_appFlags.toInt() and TpsDefs.TPS_DEFS_APP_FLAGS_LD) == TpsDefs.TPS_DEFS_APP_FLAGS_LD
            )
                string.append(string1.format("\n\tTPS_DEFS_APP_FLAGS_LD"))
        }
        string.append("\nm_ld_cnt               = ")
        if (m_ld_cnt_set)
            string.append(string1.format("%d", m_ld_cnt).get())
        else
            string.append("Not set")

        string.append("\nm_NFR                  = ")
        if (m_NFR_set) string.append(string1.format("%6.3f", m_NFR).get())
        else
            string.append("Not set")

        string.append("\nm_firmwareRevision     = ")
        if (m_firmwareRevision_set) string.append(string1.format("%d", m_firmwareRevision.toInt()).get())
        else
            string.append("Not set")

        string.append("\nm_hardwareRevision     = ")
        if (m_hardwareRevision_set) string.append(string1.format("%d", m_hardwareRevision.toInt()).get())
        else
            string.append("Not set")

        string.append("\nm_protocolRevision     = ")
        // Prints the high byte as major and the low byte as minor. For example, 0x0102 prints as
        // "1.2".
        if (m_protocolRevision_set) string.append(
                string1.format(
                        "%d.%d", (m_protocolRevision.toInt() shr 8) and 0xFF,
                        m_protocolRevision.toInt() and 0xFF
                ).get()
        )
        else
            string.append("Not set")

        string.append("\ngetBatteryLevel()      = ")
        if (m_batteryLevel_set) string.append(string1.format("%d millivolts", getBatteryLevel().toInt()).get())
        else
            string.append("Not set")

        // Prints each divisor slot on its own line, so slots that were never set show up as "Not
        // set".
        for (i in 0..6) {
            string.append(string1.format("\nm_NFRD[%d]              = ", i))
            if (m_NFRD_set[i])
                string.append(string1.format("%6.3f", m_NFRD[i]).get())
            else
                string.append("Not set")
        }

        // Prints each two-character pair separately, so a partly received serial number shows
        // which words are missing.
        for (i in 0..3) {
            string.append(string1.format("\nm_SN[%d]                = ", i))
            if (m_SN_set[i])
                string.append(string1.format("%c%c", m_SN[i * 2], m_SN[i * 2 + 1]).get())
            else
                string.append("Not set")
        }

        string.append("\ngetSerialNumberString()= ")
        if (m_serialNumberString_set)
            string.append(serialNumberString)
        else
            string.append("Not set")

    }

    /**
     * Copies every value together with its flag, so a field that is unset in the source also ends
     * up unset here. The serial number is assigned into this object's own TTLString instead of
     * taking over the source's reference. Terminator slot 8 is not part of the copy loop.
     */
    fun copyFrom(sourceObject: TpsDeviceInfo) {
        m_appFlags = sourceObject.m_appFlags;
        m_appFlags_set = sourceObject.m_appFlags_set;
        m_ld_cnt = sourceObject.m_ld_cnt;
        m_ld_cnt_set = sourceObject.m_ld_cnt_set;
        m_config = sourceObject.m_config;
        m_config_set = sourceObject.m_config_set;
        m_NFR = sourceObject.m_NFR;
        m_NFR_set = sourceObject.m_NFR_set;
        m_firmwareRevision  = sourceObject.m_firmwareRevision;
        m_firmwareRevision_set = sourceObject.m_firmwareRevision_set;
        m_hardwareRevision  = sourceObject.m_hardwareRevision;
        m_hardwareRevision_set = sourceObject.m_hardwareRevision_set;
        m_protocolRevision = sourceObject.m_protocolRevision;
        m_protocolRevision_set = sourceObject.m_protocolRevision_set;
        m_batteryLevel = sourceObject.m_batteryLevel;
        m_batteryLevel_set = sourceObject.m_batteryLevel_set;
        m_serialNumberString!!.assign(sourceObject.m_serialNumberString!!);
        m_serialNumberString_set = sourceObject.m_serialNumberString_set;
        for (i in 0..6) {
            m_NFRD[i] = sourceObject.m_NFRD[i]
            m_NFRD_set[i] = sourceObject.m_NFRD_set[i];
        }
        for (i in 0..3) {
            m_SN_set[i] = sourceObject.m_SN_set[i];
            m_SN[i * 2] = sourceObject.m_SN[i * 2]
            m_SN[i * 2+1] = sourceObject.m_SN[i * 2 + 1]
        }

    }

}
