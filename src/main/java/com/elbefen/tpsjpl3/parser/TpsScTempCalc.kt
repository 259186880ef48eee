/*
 * Converts raw Short readings to Double values: calc_sc uses a ratio formula built on fixed
 * reference constants, and calc_temp uses a cubic polynomial.
 */
package com.elbefen.tpsjpl3.parser

object TpsScTempCalc {
    private val TPS_ADC_FULLSCALE = 4950.0

    private val SC_RREF = 301000.0

    private val SC_RSER = 36500.0

    private val SC_REF_COND = 1.0 / SC_RREF

    private val SC_RSER_ADJ = (SC_RSER + SC_RREF) / SC_RREF - 1.0

    private val SC_ZERO_OUT_COUNT = -3620.0
    private val SC_OUT_SCALE = 2.01266672e8

    private val TEMP_TC3 = 1.3833649064e-09
    private val TEMP_TC2 = -8.9473709779e-06
    private val TEMP_TC1 = 0.040474897205
    private val TEMP_TC0 = -41.350530149

    private val TEMP_ZERO_COUNT_TEMP = 27.67

    private val TEMP_COUNT_PER_DEGC = 226.253

    @JvmStatic
    fun calc_sc(rawSC: Short): Double {
        return if (rawSC == 0.toShort()) {
            0.0
        } else SC_REF_COND / ((TPS_ADC_FULLSCALE - rawSC) / rawSC - SC_RSER_ADJ)

    }

    @JvmStatic
    fun calc_temp(rawTemp: Short): Double {

        // The product rawTemp*rawTemp fits in an Int, so the cube is taken in Double to keep it
        // from overflowing Int.
        return ((TEMP_TC3 * ((rawTemp * rawTemp).toDouble() * rawTemp) + TEMP_TC2 * (rawTemp * rawTemp))
                + TEMP_TC1 * rawTemp) + TEMP_TC0
    }
}
