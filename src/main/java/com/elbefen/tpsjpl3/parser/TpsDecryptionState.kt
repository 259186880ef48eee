package com.elbefen.tpsjpl3.parser

/**
 * Decryption state, based on FW version and handshake messages.
 */
class TpsDecryptionState : TpsDebugging() {
    /** Current state, initially uninitialized. */
    private var mState = 0

    /**
     * There is no range check. Values outside 0 to 4 are stored and print as unexpected.
     */
    var state:Int
        get() = mState
        set(newState) {
            // Setting the same state again logs nothing.
            if ( mState != newState ) {
                mState = newState
                @Suppress("RedundantCompanionReference")
                tpsTraceInfo("***** SWITCHING DECRYPTION STATE --- %s ---", toString())
            }
        }

    override fun toString(): String {
        return when (state) {
            // State 0 prints the same text as an unknown value.
            TPS_DECST_UNINITIALIZED -> "Unexpected decryption state "
            TPS_DECST_IDLE_PASS_THROUGH -> "TPS_DECST_IDLE_PASS_THROUGH "
            TPS_DECST_WAITING_POLY_INDEX -> "TPS_DECST_WAITING_POLY_INDEX"
            TPS_DECST_WAITING_WHOLE_SEED -> "TPS_DECST_WAITING_WHOLE_SEED"
            TPS_DECST_DECRYPTING -> "TPS_DECST_DECRYPTING        "
            else -> "Unexpected decryption state "
        }
    }

    companion object {
        /** Not initialized. */
        const val TPS_DECST_UNINITIALIZED = 0x00

        /** Idle, passing data through. */
        const val TPS_DECST_IDLE_PASS_THROUGH = 0x01

        /** Waiting for the polynomial index. */
        const val TPS_DECST_WAITING_POLY_INDEX = 0x02

        /** Waiting for the whole seed. */
        const val TPS_DECST_WAITING_WHOLE_SEED = 0x03

        /** Decrypting. */
        const val TPS_DECST_DECRYPTING = 0x04
    }
}
