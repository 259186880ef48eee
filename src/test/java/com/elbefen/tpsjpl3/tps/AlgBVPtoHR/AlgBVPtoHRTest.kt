package com.elbefen.tpsjpl3.tps.AlgBVPtoHR

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class AlgBVPtoHRTest {
    /** Once HRV is computed, the VLF output is the VLF band power, in the ratio of the percentages. */
    @Test
    fun vlfPowerOutputIsTheBandPower() {
        val alg = AlgBVPtoHR()
        alg.hrInit(300)
        var percentages: Pair<Double, Double>? = null
        alg.registerHRV_MetricsCallback(object : iHrvMetricsCallback {
            override fun onHRVMetrics(newVLF: Double, newLF: Double, newHF: Double, lfPower: Double) {
                percentages = newVLF to newLF
            }
        })
        var n = 0
        while (percentages == null) {
            val bpm = 72 + 6 * sin(2 * PI * n / 3000.0)
            alg.hrProcess(1000 * sin(2 * PI * bpm / 60 * n++ / 300))
        }
        val (vlf, lf) = percentages!!
        assertEquals(vlf / lf, alg.HR_GetOutput(AlgBVPtoHR.VLF_POWER) / alg.HR_GetOutput(AlgBVPtoHR.LF_POWER), 1e-9)
    }

    /** With more samples held than are transformed, the discard keeps the newest ones in order. */
    @Test
    fun slidingFourierKeepsTheNewestSamples() {
        val sliding = Fourier(false)
        sliding.SetSize(4, 1)
        doubleArrayOf(1.0, 2.0, 3.0, 4.0, 5.0).forEach { sliding.Add(it) }
        sliding.Power(DoubleArray(2))
        val fresh = Fourier(false)
        fresh.SetSize(4, 1)
        doubleArrayOf(2.0, 3.0, 4.0, 5.0).forEach { fresh.Add(it) }
        val expected = DoubleArray(2).also { fresh.Power(it) }
        val actual = DoubleArray(2).also { sliding.Power(it) }
        assertArrayEquals(expected, actual, 1e-9)
    }
}
