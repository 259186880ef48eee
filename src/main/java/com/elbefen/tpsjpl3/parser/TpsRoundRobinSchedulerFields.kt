/*
 * Gives names to the Short index values 1 through 29 that select a field in a round-robin slot.
 * toString maps any such index back to the exact name of its constant as text.
 */
package com.elbefen.tpsjpl3.parser

object TpsRoundRobinSchedulerFields {
    /**
     * Indices start at 1; no constant uses 0, so toString returns the unknown text for it.
     */
    const val TPS_RR_INDEX_NFR: Short = 1
    const val TPS_RR_INDEX_SC: Short = 2
    const val TPS_RR_INDEX_TEMP: Short = 3
    const val TPS_RR_INDEX_APP_FLAGS: Short = 4
    const val TPS_RR_INDEX_REV: Short = 5
    const val TPS_RR_INDEX_PROT: Short = 6
    const val TPS_RR_INDEX_CONFIG: Short = 7
    const val TPS_RR_INDEX_FRAME_COUNT: Short = 8

    const val TPS_RR_INDEX_ENC_INDEX: Short = 9
    const val TPS_RR_INDEX_ENC_SEED1: Short = 10
    const val TPS_RR_INDEX_ENC_SEED2: Short = 11
    /**
     * EMPTY is an ordinary index like the others, and toString returns its own name for it rather
     * than the unknown text.
     */
    const val TPS_RR_INDEX_EMPTY: Short = 12
    const val TPS_RR_INDEX_RAW_SC: Short = 13
    const val TPS_RR_INDEX_RAW_TEMP: Short = 14
    const val TPS_RR_INDEX_NFRD: Short = 15

    const val TPS_RR_INDEX_BATT_LEVEL: Short = 16
    const val TPS_RR_INDEX_ACC_DATA1: Short = 17
    const val TPS_RR_INDEX_ACC_DATA2: Short = 18
    const val TPS_RR_INDEX_CPU_USAGE_CNT: Short = 19
    const val TPS_RR_INDEX_STACK_REMAINING_CNT: Short = 20
    const val TPS_RR_INDEX_ENCODER_ID: Short = 21
    const val TPS_RR_INDEX_GROUP_ID: Short = 22
    const val TPS_RR_INDEX_SN1: Short = 23
    const val TPS_RR_INDEX_SN2: Short = 24
    const val TPS_RR_INDEX_SN3: Short = 25
    const val TPS_RR_INDEX_SN4: Short = 26
    const val TPS_RR_INDEX_BVP_BIAS: Short = 27
    const val TPS_RR_INDEX_RAW_BATT_LEVEL: Short = 28
    /**
     * 29 is the highest index; toString covers exactly the values 1 through 29 with no gaps.
     */
    const val TPS_RR_INDEX_LD_CNT: Short = 29

    /**
     * Compares the argument with each constant in turn and returns the name of the first match,
     * spelled exactly as the constant is declared. All the values are distinct, so the order of
     * the checks never changes the result. Example: 8 matches TPS_RR_INDEX_FRAME_COUNT and returns
     * that text, while 30 falls through every branch.
     */
    fun toString(field_index: Short): String {
        if (field_index == TPS_RR_INDEX_NFR) {
            return "TPS_RR_INDEX_NFR"
        }
        if (field_index == TPS_RR_INDEX_SC) {
            return "TPS_RR_INDEX_SC"
        }
        if (field_index == TPS_RR_INDEX_TEMP) {
            return "TPS_RR_INDEX_TEMP"
        }
        if (field_index == TPS_RR_INDEX_APP_FLAGS) {
            return "TPS_RR_INDEX_APP_FLAGS"
        }
        if (field_index == TPS_RR_INDEX_REV) {
            return "TPS_RR_INDEX_REV"
        }
        if (field_index == TPS_RR_INDEX_PROT) {
            return "TPS_RR_INDEX_PROT"
        }
        if (field_index == TPS_RR_INDEX_CONFIG) {
            return "TPS_RR_INDEX_CONFIG"
        }
        if (field_index == TPS_RR_INDEX_FRAME_COUNT) {
            return "TPS_RR_INDEX_FRAME_COUNT"
        }
        if (field_index == TPS_RR_INDEX_ENC_INDEX) {
            return "TPS_RR_INDEX_ENC_INDEX"
        }
        if (field_index == TPS_RR_INDEX_ENC_SEED1) {
            return "TPS_RR_INDEX_ENC_SEED1"
        }
        if (field_index == TPS_RR_INDEX_ENC_SEED2) {
            return "TPS_RR_INDEX_ENC_SEED2"
        }
        if (field_index == TPS_RR_INDEX_EMPTY) {
            return "TPS_RR_INDEX_EMPTY"
        }
        if (field_index == TPS_RR_INDEX_RAW_SC) {
            return "TPS_RR_INDEX_RAW_SC"
        }
        if (field_index == TPS_RR_INDEX_RAW_TEMP) {
            return "TPS_RR_INDEX_RAW_TEMP"
        }
        if (field_index == TPS_RR_INDEX_NFRD) {
            return "TPS_RR_INDEX_NFRD"
        }
        if (field_index == TPS_RR_INDEX_BATT_LEVEL) {
            return "TPS_RR_INDEX_BATT_LEVEL"
        }
        if (field_index == TPS_RR_INDEX_ACC_DATA1) {
            return "TPS_RR_INDEX_ACC_DATA1"
        }
        if (field_index == TPS_RR_INDEX_ACC_DATA2) {
            return "TPS_RR_INDEX_ACC_DATA2"
        }
        if (field_index == TPS_RR_INDEX_CPU_USAGE_CNT) {
            return "TPS_RR_INDEX_CPU_USAGE_CNT"
        }
        if (field_index == TPS_RR_INDEX_STACK_REMAINING_CNT) {
            return "TPS_RR_INDEX_STACK_REMAINING_CNT"
        }
        if (field_index == TPS_RR_INDEX_ENCODER_ID) {
            return "TPS_RR_INDEX_ENCODER_ID"
        }
        if (field_index == TPS_RR_INDEX_GROUP_ID) {
            return "TPS_RR_INDEX_GROUP_ID"
        }
        if (field_index == TPS_RR_INDEX_SN1) {
            return "TPS_RR_INDEX_SN1"
        }
        if (field_index == TPS_RR_INDEX_SN2) {
            return "TPS_RR_INDEX_SN2"
        }
        if (field_index == TPS_RR_INDEX_SN3) {
            return "TPS_RR_INDEX_SN3"
        }
        if (field_index == TPS_RR_INDEX_SN4) {
            return "TPS_RR_INDEX_SN4"
        }
        if (field_index == TPS_RR_INDEX_BVP_BIAS) {
            return "TPS_RR_INDEX_BVP_BIAS"
        }
        if (field_index == TPS_RR_INDEX_RAW_BATT_LEVEL) {
            return "TPS_RR_INDEX_RAW_BATT_LEVEL"
        }
        if (field_index == TPS_RR_INDEX_LD_CNT) {
            return "TPS_RR_INDEX_LD_CNT"
        }

        // Any value outside 1..29 ends up here, including 0 and negatives. A new constant needs
        // its own branch above, or toString returns this text for it.
        return "Unknown TPS RR index field."
    }
}
