/*
 * Turns a stream of samples into a beat rate and spectral band metrics. Each hrProcess call runs
 * the sample through a fixed-coefficient biquad, tracks its running magnitude and a peak envelope,
 * and lets DetectPeak flag beats whose implied rate passes two limits. setBps then corrects for
 * missed beats and reports through iHeartRateCallback. Every 75th call the current beat interval
 * goes into the Fourier buffer, and once that buffer is ready the band powers go to
 * iHrvMetricsCallback. hrInit must supply the sample rate before processing, hrReset restores the
 * start state, and HR_GetOutput reads any result by selector code.
 */
package com.elbefen.tpsjpl3.tps.AlgBVPtoHR

import java.util.Random

class AlgBVPtoHR {

    companion object {
        //CONSTANTS
        private val NoBeat: Int = 0
        private val RawBeat: Int = 1
        private val ValidBeat: Int = 2
        /**
         * Selector codes for HR_GetOutput; codes from FFT_OUT_OFFSET to FFT_OUT_OFFSET+127 read
         * spectrum bins instead.
         */
        val BEATS_PER_SECOND: Int = 0
        val LAST_FACTOR: Int = 1
        val UNCORRECTED_BPS: Int = 2
        val FILTERED_BPS_ESTIMATOR: Int = 3
        val BEAT_DETECTION: Int = 4
        val PEAK_VALUE: Int = 5
        val BPF_VALUE: Int = 6
        val FILT_PEAK_VALUE: Int = 7
        val BPF_LIMIT_VALUE: Int = 8
        val BEAT_INFO: Int = 9
        val VLF_POWER: Int = 10
        val LF_POWER: Int = 11
        val HF_POWER = 12
        val LF_HF_RATIO = 13
        val BEATS_PER_MINUTE = 20
        private val FFT_INPUT_DECIMATION: Int = 75

        private val FFT_RUN_RATE_DIVISOR: Int = 1

        private val FFT_SIZE: Int = 256
        val FFT_OUT_OFFSET: Int = 100
        /**
         * Largest multiplier setBps tries when assuming beats were missed.
         */
        private val MAX_MISSING_BEATS: Int = 6
        /**
         * DetectPeak divides this by 60, giving a limit of about 3.33 beats per second.
         */
        private val MAX_BPM_VALUE: Int = 200

        /**
         * Bin ranges summed per band: VLF is bins 1 to 2, LF bins 3 to 9, HF bins 10 to 25
         * inclusive.
         */
        private val FIRST_VLF_INDEX: Int = 1
        private val FIRST_LF_INDEX: Int = 3
        private val FIRST_HF_INDEX: Int = 10
        private val LAST_HF_INDEX: Int = 25
    }

    internal var m_VLF: Double = 0.0
    internal var m_LF: Double = 0.0
    internal var m_HF: Double = 0.0
    internal var m_LFHFratio: Double = 0.0
    internal var m_pctVLF: Double = 0.0
    internal var m_pctLF: Double = 0.0
    internal var m_pctHF: Double = 0.0

    private var m_FFT_in_dec_counter: Double = 0.0
    private var m_bReset: Boolean = false
    private var m_beatDetFilterAlpha: Double = 0.0
    private var m_beatDetection: Int = 0
    private var m_bps: Double = 0.0
    private var m_bvpMS: Double = 0.0
    private var m_bvpRMSFilterAlpha: Double = 0.0
    private var m_filterBPSEstimator: Double = 0.0
    private var m_firstHRV: Boolean = false
    private var m_firstPass: Boolean = false
    private var m_lastFactor: Int = 0
    private var m_nInpRate: Int = 0
    private var m_outBps: Double = 0.0
    private var m_peak: Double = 0.0
    private var m_pkdetFallingAlpha: Double = 0.0
    private var m_pkdetRisingAlpha: Double = 0.0
    private var m_rising: Boolean = false
    private var m_save_hpf: Double = 0.0
    private var m_save_hpf_limit: Double = 0.0
    private var m_sinceLastBeat: Int = 0
    private var m_tolerance: Double = 0.0
    private var m_uncorrectedbps: Double = 0.0

    /**
     * Biquad gain and coefficients; g_aZ1 and g_aZ2 hold its two state values and are zeroed by
     * Reset.
     */
    private val g_aCoeffs = DoubleArray(5)
    private val m_FFT_Output = DoubleArray(FFT_SIZE / 2)
    private val g_aZ1 = DoubleArray(1)
    private val g_aZ2 = DoubleArray(1)

    private val m_Fourier = Fourier(true, 1)

    private var m_HR_CB: iHeartRateCallback? = null
    private var m_HRV_MetricsCB: iHrvMetricsCallback? = null

    init {
        g_aCoeffs[0] = 0.0318081218318697
        g_aCoeffs[1] = 0.000
        g_aCoeffs[2] = 1.93736105877685
        g_aCoeffs[3] = -1.0
        g_aCoeffs[4] = -0.939062505817492

        m_HR_CB = null
        m_HRV_MetricsCB = null
        hrReset();
    }

    internal fun Reset() {
        g_aZ2[0] = 0.0
        g_aZ1[0] = 0.0
    }

    /**
     * Advances the biquad by one sample; both state updates must use z0, which was computed from
     * the old g_aZ1.
     */
    private fun Eval(x:Double): Double {
        // input is scaled by the gain before entering the biquad section
        val xs : Double = g_aCoeffs[0]*x
        val z0 : Double = g_aZ1[0] + xs
        g_aZ1[0] = g_aCoeffs[1]*xs + g_aZ2[0] + g_aCoeffs[2]*z0
        g_aZ2[0] = g_aCoeffs[3]*xs + g_aCoeffs[4]*z0
        return z0
    }

    fun registerHR_Callback(parent: iHeartRateCallback) {
        m_HR_CB = parent
    }

     fun registerHRV_MetricsCallback(parent: iHrvMetricsCallback) {
        m_HRV_MetricsCB = parent
    }

    /**
     * A small x gives an alpha near 1, and so slower smoothing.
     */
    private fun makeAlpha(x: Double): Double {
        return Math.exp(-x)
    }

    /**
     * Returns state*alpha + sample*(1-alpha); a NaN state is replaced by the sample. Example:
     * state 1.0, sample 0.0, alpha 0.9 gives 0.9.
     */
    private fun iirlpf(state: Double, sample: Double, alpha: Double): Double {
        var s = state
        if (s.isNaN()) {
            s = sample
        }
        return s * alpha + sample * (1 - alpha)
    }

    fun HR_GetOutput(outputType: Int): Double {
        when (outputType) {
            BEATS_PER_SECOND -> {
                return m_outBps
            }
            BEATS_PER_MINUTE -> {
                return m_outBps * 60
            }
            LAST_FACTOR -> {
                return m_lastFactor.toDouble()
            }
            UNCORRECTED_BPS -> {
                return m_uncorrectedbps
            }
            FILTERED_BPS_ESTIMATOR -> {
                return m_filterBPSEstimator
            }
            BEAT_DETECTION -> {
                return m_beatDetection.toDouble()
            }
            PEAK_VALUE -> {
                return m_peak
            }
            BPF_VALUE -> {
                return m_save_hpf
            }
            FILT_PEAK_VALUE -> {
                return m_bvpMS
            }
            BPF_LIMIT_VALUE -> {
                return m_save_hpf_limit
            }
            // Returns -1 for a raw beat, the missed-beat multiplier for a valid beat, and 0 when
            // the last sample had no beat.
            BEAT_INFO -> {
                if (RawBeat == m_beatDetection) {
                    return -1.0
                }
                if (ValidBeat == m_beatDetection) {
                    return m_lastFactor.toDouble()
                }
                return 0.0
            }
            VLF_POWER -> {
                return m_VLF
            }
            LF_POWER -> {
                return m_LF
            }
            HF_POWER -> {
                return m_HF
            }
            LF_HF_RATIO -> {
                return m_LFHFratio
            }

        }

        // Code 100 reads bin 0 and code 227 reads bin 127; any other unknown code gives NaN.
        if (outputType >= FFT_OUT_OFFSET && outputType < FFT_OUT_OFFSET + 128) {
            return m_FFT_Output[outputType - FFT_OUT_OFFSET]
        }

        return Double.NaN
    }

    /**
     * Only this sets the rate-dependent alphas, so call it before hrProcess. With alpha =
     * exp(-c/rate), one second of samples always decays by exp(-c), so the time constants stay the
     * same in seconds at any rate.
     */
    fun hrInit(inpRate: Int) {
        m_nInpRate = inpRate
        m_pkdetRisingAlpha = makeAlpha(28.16 / m_nInpRate)
        m_pkdetFallingAlpha = makeAlpha(0.768 / m_nInpRate)
        m_beatDetFilterAlpha = makeAlpha(0.0256 / m_nInpRate)
        m_bvpRMSFilterAlpha = makeAlpha(0.25 / m_nInpRate)
        m_Fourier.SetSize(FFT_SIZE, FFT_RUN_RATE_DIVISOR)
        hrReset()
    }

    /**
     * Output stays NaN until the second validated beat. The assumed rate starts at 1 beat per
     * second and the estimator at 1.25. The filter is precharged on the next sample.
     */
    public fun hrReset() {
        m_firstHRV = true
        m_firstPass = true
        m_sinceLastBeat = 0
        m_peak = 0.0
        m_bps = 1.0
        m_uncorrectedbps = 1.0
        m_outBps = Double.NaN
        m_rising = true
        m_lastFactor = 1

        m_bvpMS = 0.01
        m_filterBPSEstimator = 60.0 / 48.0

        Reset()
        m_bReset = true;
        m_FFT_in_dec_counter = FFT_INPUT_DECIMATION.toDouble()
        // setBps shrinks this toward 0.2 on each valid beat.
        m_tolerance = 0.5

        m_Fourier.ClearBuffers()
    }

    fun hrProcess(x: Double): Double {
        var calledDetPeak = false
        var validBeat = false
        var newBps = 0.0;

        // Cleared on each call, so the beat state describes only this sample.
        m_beatDetection = NoBeat
        if (m_bReset) {
            ResetFilter(x)
        }

        var hpf: Double = Eval(x)

        // Smooths the magnitude with a time constant of 4 seconds, since alpha^rate = exp(-0.25).
        m_bvpMS = iirlpf(m_bvpMS, Math.abs(hpf), m_bvpRMSFilterAlpha)
        val valmax: Double = m_bvpMS

        // Counts samples since the last valid beat; DetectPeak divides the rate by it.
        m_sinceLastBeat++

        val valLimit: Double = valmax * 2.5

        // clip the filtered signal to the limit derived from its running magnitude
        m_save_hpf = hpf
        // Only the upper side is clipped, and negative values pass unchanged. Example: a magnitude
        // mean of 0.4 gives a limit of 1.0.
        if (hpf > valLimit) {
            hpf = valLimit
        }
        m_save_hpf_limit = hpf

        // A sample above the envelope means the signal is rising. Otherwise the envelope decays
        // and the falling state is set, which arms the next detection.
        if (hpf > m_peak) {
            // Run the tregoubov peak detect
            val triple = DetectPeak(hpf, false, false, 0.0)
            newBps = triple.first
            calledDetPeak = triple.second
            validBeat = triple.third
        } else {
            // decay the peak
            m_peak = iirlpf(m_peak, hpf, m_pkdetFallingAlpha)
            m_rising = false
        }

        // Averages a series that is m_nInpRate on raw detections and 0 otherwise, so it tracks raw
        // detections per second. Example: at 100 samples per second, a raw beat every 80 samples
        // gives 100/80 = 1.25.
        m_filterBPSEstimator = iirlpf(m_filterBPSEstimator, if (calledDetPeak) m_nInpRate.toDouble() else 0.0, m_beatDetFilterAlpha)

        if (validBeat) {
            setBps(newBps)
        }

        // The counter steps down from 75 by whole numbers, so the equality test is exact and fires
        // on every 75th call.
        m_FFT_in_dec_counter-=1.0
        if(m_FFT_in_dec_counter==0.0){
            fftCalcAndAddSampleToFftBuffer()
        }

        return hpf
    }

    private fun fftCalcAndAddSampleToFftBuffer(){
        m_FFT_in_dec_counter = FFT_INPUT_DECIMATION.toDouble()
        // Feeds the current beat interval in seconds, so the spectrum describes interval variation
        // sampled once every 75 input samples.
        m_Fourier.Add(1.0 / m_bps)

        if (m_firstHRV) {
            m_firstHRV = false
        }

        // Before the buffer is ready, the metrics keep their prior values.
        if (!m_Fourier.IsReady()) {
            return
        }

        m_Fourier.Power(m_FFT_Output)

        m_VLF = 0.0;
        for (k in FIRST_VLF_INDEX until FIRST_LF_INDEX) {
            m_VLF += m_FFT_Output[k]
        }

        m_LF = 0.0;
        for (k in FIRST_LF_INDEX until FIRST_HF_INDEX) {
            m_LF += m_FFT_Output[k]
        }

        m_HF = 0.0;
        for (k in FIRST_HF_INDEX..LAST_HF_INDEX) {
            m_HF += m_FFT_Output[k]
        }

        // A zero HF sum would divide by zero. The ratio, the percentages and the callback are then
        // skipped, and the old values stay.
        if (m_HF == 0.0) {
            return
        }

        m_LFHFratio = m_LF / m_HF

        val total = m_VLF + m_LF + m_HF
        if (total == 0.0) {
            return
        }

        // The callback gets each band as a percentage of the three-band total, plus LF times 1000.
        m_pctVLF = 100.0 * m_VLF / total
        m_pctLF = 100.0 * m_LF / total
        m_pctHF = 100.0 * m_HF / total

        m_HRV_MetricsCB?.onHRVMetrics(m_pctVLF , m_pctLF , m_pctHF, (m_LF * 1000))
    }

    /**
     * Allows for up to five missed beats between detections.
     */
    private fun setBps(newbps: Double) {

        var imiss = 1

        m_uncorrectedbps = newbps;

        var bestdiff = Double.MAX_VALUE

        // pick the multiple of the measured rate (allowing for missed beats) closest to the current rate
        for (i in 1..MAX_MISSING_BEATS) {
            val lbps = i * newbps
            val diff = Math.abs(lbps - m_bps)
            if (diff < bestdiff) {
                // A multiple counts only inside the estimator's tolerance band; if none qualifies,
                // imiss stays 1. Example: newbps 0.6, m_bps 1.2, estimator 1.25, tolerance 0.5.
                // Then i=1 fails (0.65 ≥ 0.625), and i=2 gives 1.2 with diff 0, so imiss is 2.
                if (Math.abs(lbps - m_filterBPSEstimator) < m_filterBPSEstimator * m_tolerance) {
                    bestdiff = diff
                    imiss = i
                }
            }
        }

        // With 0.2 as the state, this gives 0.01 + 0.95*tolerance, moving it 5% toward 0.2 per
        // beat (0.5 becomes 0.485).
        m_tolerance = iirlpf(0.2, m_tolerance, 0.05)
        m_bps = newbps * imiss
        m_lastFactor = imiss

        // The first validated beat is not reported, as m_outBps stays NaN for it.
        if (!m_firstPass) m_HR_CB?.onHeartRateData(m_bps * 60)

        if (m_firstPass) {
            m_outBps = Double.NaN
            m_firstPass = false
        } else {
            m_outBps = m_bps
        }


    }

    /**
     * Raises the envelope toward the sample. If the previous sample was falling, this first rise
     * becomes a beat candidate. The inputs come back unchanged when no beat is found.
     */
    private fun DetectPeak(hpf: Double, rawBPMdet: Boolean, validatedBPMdet: Boolean, newbps: Double): Triple<Double, Boolean, Boolean> {
        var rawBPMdet1 = rawBPMdet
        var validatedBPMdet1 = validatedBPMdet
        var newbps1 = newbps
        // Find a peak detection
        m_peak = iirlpf(m_peak, hpf, m_pkdetRisingAlpha)
        if (!m_rising) {
            // Test for local max. Therefore we must already be falling.
            val bps: Double = m_nInpRate.toDouble() / m_sinceLastBeat
            // Example at 100 samples per second: 80 samples gives 1.25, which is under 3.33, while
            // 25 samples gives 4.0 and is ignored. A valid beat must also be at most 1.2 times the
            // larger of the estimator and the current rate.
            if (bps <= MAX_BPM_VALUE.toDouble() / 60) {
                m_beatDetection = RawBeat

                if (bps <= Math.max(m_filterBPSEstimator, m_bps) * 1.2) {
                    m_beatDetection = ValidBeat
                    m_HR_CB?.onBitDetected(1)
                    // Only a valid beat restarts the count, so a rejected peak lengthens the next
                    // interval.
                    m_sinceLastBeat = 0
                    rawBPMdet1 = true
                    validatedBPMdet1 = true
                    newbps1 = bps
                } else {
                    // this could be a false negative... don't do a timeout
                    rawBPMdet1 = true
                }
            }
        }
        // Set after any rise, so only the first rise after a fall can detect a beat.
        m_rising = true
        return Triple(newbps1, rawBPMdet1, validatedBPMdet1)
    }


    /**
     * Lets the biquad state settle to the first sample's level; hrProcess then filters that sample
     * once more.
     */
    private fun ResetFilter(x: Double){
        // precharge the filter with the first sample
        for (i in 0 until 1201) {
            Eval(x)
        }
    m_bReset = false
    }

    private fun fillFFTTableWithRandom() {
        val r = Random()
        while (!m_Fourier.IsReady()) {
            val fd = r.nextFloat() * 10.0 + 60.0
            m_Fourier.Add(1.0 / fd);
        }
    }

}
