package com.elbefen.tpsjpl3.parser

import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ENC_INDEX
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ENC_SEED1
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_ENC_SEED2
import com.elbefen.tpsjpl3.parser.TpsRoundRobinSchedulerFields.TPS_RR_INDEX_REV

@Suppress(
	"LargeClass",
    "MagicNumber",
    "PMD.TooManyMethods",
    "PMD.TooManyStaticImports",
    "PMD.TooManyLines"
	)
/**
 * The decryption, based on FW messages and seed, is performed on a frame
 * basis.
 */
open class TpsDecryption(parentObject: iTpsFrameCallbacks,
						 tpsProtocolSettings: ITpsProtocolSettings
) : TpsFrame(parentObject, tpsProtocolSettings) {


    /** Last frame's firmware revision received. */
    private var m_fw_rev = 0

    /** Flag used to indicate whether the first seed part has been received. */
    private var m_seed1_set = false

    /** Flag used to indicate whether the second seed part has been received. */
    private var m_seed2_set = false

    /** Flag used to indicate whether the polynomial index has been received. */
    private var m_poly_index_set = false

    /** Polynomial index. */
    private var m_polynomial_index:Short = 0

    /** Flag used to indicate whether the firmware revision has been received. */
    private var m_fw_rev_set = false

    /** Polynomial. */
    private var m_polynomial = 0

    /** Shift register. */
    internal var m_shift_register = 0

    /**
     * Holds the seed halves as they arrive. It is copied into m_shift_register only when the
     * second half is set.
     */
    internal var m_shift_register_copy = 0

    /** The MSB is isolated using this bit mask. */
    private val TPS_DEFS_LFSR_MSB = Int.MIN_VALUE

    var m_debugShowChecksumInfo = false

    var m_decryptionState : TpsDecryptionState? = null

    init {
        if ( m_decryptionState == null ) {
            m_decryptionState = TpsDecryptionState()
        }
        clear()
    }

    fun getDebugShowChecksumInfo() : Boolean {
        return m_debugShowChecksumInfo
    }

    fun setDebugShowChecksumInfo(newVal:Boolean) {
        m_debugShowChecksumInfo = newVal
    }

    override var debuggingLevel: Int
        get() = super.debuggingLevel
        set(newLevel) {
            super.debuggingLevel = newLevel
            if ( m_decryptionState == null ) {
                m_decryptionState = TpsDecryptionState()
            }
            // Keeps the trace level of the state object in step with this one.
            m_decryptionState!!.debuggingLevel = newLevel
        }

    /**
     * Resets all decryption fields and waits again for the polynomial index.
     */
    fun clearDecryptionFields() {
        // After a reset, the polynomial index must arrive before any seed is accepted.
        m_decryptionState!!.state = TpsDecryptionState.TPS_DECST_WAITING_POLY_INDEX
        m_seed1_set = false
        m_seed2_set = false
        m_poly_index_set = false
        m_fw_rev = 0
        m_fw_rev_set = false
        decryption_init()
    }

    /**
     * Return true if the object is ready to decrypt.
     * @return
     */
    fun isReadyToDecrypt() :Boolean {
        // The firmware revision is required as well as both seed halves and the polynomial index.
        return (m_fw_rev_set &&
                (m_seed1_set &&
                 m_seed2_set) &&
                 m_poly_index_set)
    }


    /**
     * Decrypt one sample in place.
     * @param sample
     * @return
     */
    fun decryptSample(sample:Short):Short {
        // Every call advances the register by TPS_DEFS_LFSR_SHIFTS shifts, so samples must be
        // decrypted in order and each only once. Only the low 16 bits of the register affect the
        // Short result.
        lfsr_calc_next_value()
        return (sample.toInt() xor m_shift_register).toShort()
    }


    fun getDecryptionState():Int {
        return m_decryptionState!!.state
    }

    fun setDecryptionState(newState:Int) {
        m_decryptionState!!.state = newState
    }

    /**
	 * Clears the decryption fields and notifies the callback of the mismatch.
	 */
    @Synchronized
    protected fun processShifttRegisterMismatch() {
        clearDecryptionFields()
        // The fields are cleared before the callback runs, so the callback already sees state 2.
        m_callback!!.onShiftRegisterMismatch()
    }

    fun checkSeed1(newVal:Short) : Boolean {
        var matched = true
        // Compares against the live register, which has advanced since the seed was set, not
        // against the stored seed.
        val high = m_shift_register ushr 16
        val newSeed = newVal.toInt() and 0xffff
        val highSeed = high and 0xffff
        if (highSeed != newSeed) {
            if (getDebugShowChecksumInfo()) {
                tpsTraceError("TpsDecryption::checkSeed1( 0x%04X ) with 0x%04X\n", newSeed, highSeed)
            }
            matched = false
        }
        return matched
    }

    fun checkSeed2(newVal:Short) : Boolean {
        var matched = true
        // Compares the lower 16 bits of the live register.
        val seed = m_shift_register and 0xffff
        val newSeed = newVal.toInt() and 0xffff
        if (seed != newSeed) {
            if (getDebugShowChecksumInfo()) {
                tpsTraceError("TpsDecryption::checkSeed2( 0x%04X ) with 0x%04X\n", newSeed, seed)
            }
            matched = false
        }
        return matched
    }

    internal fun setSeed1(newVal: Short) {
        if (getDebugShowChecksumInfo() && isShowingDebugVerbose()) {
            tpsTraceInfo("TpsDecryption::setSeed1( 0x%04X\n", newVal)
        }
        // Seed1 fills the upper half and leaves the lower half zero. For example, 0x1234 gives
        // 0x12340000.
        m_shift_register_copy = (newVal.toInt() shl 16) and 0xffff.inv()
        m_seed1_set = true
    }

    internal fun setSeed2(newVal: Short) {
        // Seed2 is ignored unless seed1 has been set, so index 10 must arrive before index 11.
        if (m_seed1_set) {
            if (getDebugShowChecksumInfo()) {
                tpsTraceInfo("TpsDecryption::setSeed2( 0x%04X\n", newVal)
            }
            // The mask stops a negative Short from sign-extending into the upper half. For
            // example, 0x12340000 combined with 0xABCD gives 0x1234ABCD.
            m_shift_register_copy = (newVal.toInt() and 0xffff) or m_shift_register_copy
            m_shift_register = m_shift_register_copy
            if (getDebugShowChecksumInfo()) {
                tpsTraceInfo("m_shift_register = 0x%08X\n", m_shift_register)
            }
            m_seed2_set = true
        }
    }

    private fun setFirmwareRevision(fw_rev:Int) {
        // Only the first revision is kept until clearDecryptionFields resets it.
        if (!m_fw_rev_set) {
            tpsTraceInfo("TpsDecryption::setFirmwareRevision( %d )\n", fw_rev)
            m_fw_rev = fw_rev
            m_fw_rev_set = true
        }
    }

    /**
	 * When receiving RR values, this method is invoked to perform firmware
	 * specific actions.
	 */
    protected fun processDecryption() {
        val rr_Data = RR_Data
        val rrIndex = RR_Index.toShort()
        // The state is read once, so a transition made below takes effect from the next RR value.
        val decryptionState = getDecryptionState()
        // Always check firmware revision, and save for later use.
        if (TPS_RR_INDEX_REV == rrIndex) {
            // The revision is the high byte of the RR data at index 5.
            setFirmwareRevision( RR_DataHighByte.toInt() )
        }

        // Process decryption specific fields per state.
        when (decryptionState) {
            TpsDecryptionState.TPS_DECST_WAITING_POLY_INDEX -> {
                if (TPS_RR_INDEX_ENC_INDEX == rrIndex) {
                    // The polynomial index is ignored until a revision has arrived, because
                    // get_polynomial depends on the revision.
                    if (m_fw_rev_set) {
                        setPolynomialIndex(rr_Data)
                        setDecryptionState(TpsDecryptionState.TPS_DECST_WAITING_WHOLE_SEED)
                    }
                }
            }
            TpsDecryptionState.TPS_DECST_WAITING_WHOLE_SEED -> {
                if (TPS_RR_INDEX_ENC_SEED1 == rrIndex) {
                    setSeed1(rr_Data)
                }
                if (TPS_RR_INDEX_ENC_SEED2 == rrIndex) {
                    setSeed2(rr_Data)
                }

                // Whole seed received, prepare object to decrypt.
                if (isReadyToDecrypt()) {
                    @Suppress("UNUSED_VARIABLE")val raw : Short = 222
                    // Advances the register by one sample step before entering state 4. The input
                    // value and the result are not used.
                    decryptSample(raw)
                    setDecryptionState(TpsDecryptionState.TPS_DECST_DECRYPTING)
                }
            }
            TpsDecryptionState.TPS_DECST_DECRYPTING -> {
                // In state 4, index 10 carries the upper half of the live register for a check. A
                // mismatch restarts from state 2.
                if (TPS_RR_INDEX_ENC_SEED1 == rrIndex) {
                    if (!checkSeed1(rr_Data)) {
                        if (getDebugShowChecksumInfo()) {
                            tpsTraceError("checkSeed1 --- failed\n")
                        }
                        processShifttRegisterMismatch()
                    } else {
                        if (getDebugShowChecksumInfo()) {
                            tpsTraceVerbose("checkSeed1 --- OK (0x%08X)\n", m_shift_register)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the polynomial index and the polynomial it selects.
     * @param newVal
     */
    private fun setPolynomialIndex(newVal: Short) {
        if (getDebugShowChecksumInfo()) {
            tpsTraceInfo("TpsDecryption::setPolynomialIndex( %d )\n", newVal)
        }
        m_polynomial = get_polynomial(newVal)
        m_polynomial_index = newVal
        m_poly_index_set = true
    }

    fun poly_seed_pairs_get_poly(index:Int):Int {
        return poly_seed_pairs_get(index, 0)
    }

    fun poly_seed_pairs_get_seed(index:Int):Int {
        return poly_seed_pairs_get(index, 1)
    }

    private fun get_polynomial(polynomial_index:Short):Int {
        if (m_fw_rev == 26 && polynomial_index.toInt() == 0) {
            return 0
        }
        // Index 0 gives 0 and any index other than 0 or 10 gives -1.
        return poly_seed_pairs_get_poly(polynomial_index.toInt())
    }


    internal fun lfsr_calc_next_value() {
        for (j in 0 until TpsDefs.TPS_DEFS_LFSR_SHIFTS) {
            // Tests bit 31, which is the only bit set in Int.MIN_VALUE.
            if ((m_shift_register and TPS_DEFS_LFSR_MSB) == TPS_DEFS_LFSR_MSB) {
                // Infix calls bind left to right, so this is ((register xor polynomial) shl 1) or
                // 1. Bit 31 is shifted out on every step.
                m_shift_register = (m_shift_register xor m_polynomial) shl 1 or 1
            } else {
                m_shift_register = m_shift_register shl 1
            }
        }
    }

    /**
     * Does not reset the seed, index or revision flags. clearDecryptionFields resets those.
     */
    internal fun decryption_init() {
        m_shift_register_copy = 0
        m_shift_register = m_shift_register_copy
        m_polynomial = 0
        m_polynomial_index = 0
    }

    /** Returns the polynomial (0) or the seed (other) of the given pair index. */
    private fun poly_seed_pairs_get(
        index: Int,
        poly_or_seed: Int
    ): Int {
        // Only indices 0 and 10 are defined. Any other index gives -1 for both the polynomial and
        // the seed.
        return when (index) {
            0 -> 0
            10 -> when (poly_or_seed) {
                0 -> 371269423
                else -> 83885882
            }
            else -> -1
        }
    }
}
