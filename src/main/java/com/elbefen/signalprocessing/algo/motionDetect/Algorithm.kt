/*
 * Classifies accelerometer motion from raw three-axis samples. processXYZ scales counts to g, and
 * Motion measures how far each sample sits from a slowly tracked baseline vector. Detect then
 * feeds that magnitude through a START/QUIET/MOVE/SPIKE state machine. Thresholds and hold times
 * come from ResetB and the baseline weight from ResetA, and both run at construction. Every state
 * change goes through SetStateAndThrow, which tells the parent callback only when the state
 * actually differs.
 */
package com.elbefen.signalprocessing.algo.motionDetect

open class Algorithm(protected var mParent: MotionDetectCallbacks, countsPerG: Int, alpha: Double, sensitivity: Double, acceRate: Float, includeSpikes: Boolean, useSensitivity: Boolean) {

    lateinit var state: MOTIONSTATE
        internal set

    /**
     * Hold times in samples; m_dtPending counts the samples of the current unconfirmed excursion.
     */
    internal var m_dtQuiet = 0
    internal var m_dtMove = 0
    internal var m_dtPending = 0

    /**
     * Thresholds in g: falling below m_nQuiet ends motion, reaching m_nMove starts it, and
     * m_nSpike is the peak a short burst needs; m_ySpike holds that burst's running peak.
     */
    internal var m_nQuiet = 0.0
    internal var m_nMove = 0.0
    internal var m_nSpike = 0.0
    internal var m_ySpike = 0.0
    /**
     * Baseline smoothing weight in [0, 1]; a higher value keeps more of the previous baseline on
     * each sample.
     */
    private var m_nAlpha = 0.0
    private val m_vOffset = DoubleArray(AXIS_COUNT)
    private var m_bReset = false

    private val COUNTS_PER_G: Int
    private val INCLUDE_SPIKES: Boolean
    private val USE_SENSITIVITY: Boolean

    private var m_AccAllZeroCount = 0 // number of all-zero samples received

    /**
     * Holds the magnitude last computed by Modulus, so after Motion it is the deviation from the
     * baseline.
     */
    var lastMotionValue: Double = 0.0
        private set

    init {
        this.COUNTS_PER_G = countsPerG
        this.INCLUDE_SPIKES = includeSpikes
        this.USE_SENSITIVITY = useSensitivity

        ResetA(alpha, 0f)
        ResetB(sensitivity, acceRate)
    }

    enum class MOTIONSTATE {
        ACC_ZERO, START, QUIET, MOVE, SPIKE
    }

    fun processXYZ(xData: Int, yData: Int, zData: Int): MOTIONSTATE {
        if (xData == 0 && yData == 0 && zData == 0) {
            // Consecutive zero samples are counted; the tenth sticks the state at ACC_ZERO until
            // ResetB sets START again.
            if (++m_AccAllZeroCount >= ACC_ALL_ZERO_COUNT) {
                SetStateAndThrow(MOTIONSTATE.ACC_ZERO)
            }
        } else m_AccAllZeroCount = 0

        if (MOTIONSTATE.ACC_ZERO == state) {
            return state
        }

        val x = xData.toFloat() / COUNTS_PER_G
        val y = yData.toFloat() / COUNTS_PER_G
        val z = zData.toFloat() / COUNTS_PER_G

        val nEffort = Motion(x, y, z)

        return Detect(nEffort)
    }

    private fun Modulus(a: Double, b: Double, c: Double): Double {
        // magnitude of the 3D vector
        lastMotionValue = Math.sqrt(a * a + b * b + c * c)
        return lastMotionValue
    }

    private fun ResetA(nA: Double, rate: Float) {
        m_nAlpha = nA
        if (m_nAlpha < 0) m_nAlpha = 0.0
        if (m_nAlpha > 1) m_nAlpha = 1.0

        m_bReset = true
    }

    fun Motion(x: Float, y: Float, z: Float): Double {
        var a: Double
        var b: Double
        var c: Double

        // Only the first sample after ResetA seeds the baseline: the sample is divided by its
        // magnitude, with the divisor clamped to at least 1. So (2,0,0) g seeds (1,0,0), while
        // (0.5,0,0) seeds itself.
        if (m_bReset == true) {
            m_bReset = false
            a = x.toDouble()
            b = y.toDouble()
            c = z.toDouble()
            var d = Modulus(a, b, c)
            if (d < 1) {
                d = 1.0
            }
            m_vOffset[0] = a / d
            m_vOffset[1] = b / d
            m_vOffset[2] = c / d
        } else {
            // Later samples blend into the baseline; with alpha 0.9, an axis baseline of 1.0 and a
            // sample of 2.0, that axis moves to 1.1.
            m_vOffset[0] = m_vOffset[0] * m_nAlpha + (1 - m_nAlpha) * x
            m_vOffset[1] = m_vOffset[1] * m_nAlpha + (1 - m_nAlpha) * y
            m_vOffset[2] = m_vOffset[2] * m_nAlpha + (1 - m_nAlpha) * z
        }

        a = x - m_vOffset[0]
        b = y - m_vOffset[1]
        c = z - m_vOffset[2]

        return Modulus(a, b, c)
    }

    internal fun ResetB(s: Double, rate: Float) {
        var sensitivity = s

        if (USE_SENSITIVITY) {
            if (sensitivity < 0) {
                sensitivity = 0.0
            }
            if (sensitivity > 1) {
                sensitivity = 1.0
            }
        }

        m_nQuiet = NOISE_G
        // Hold time rounded to whole samples; at 75 samples per second, 0.2 s gives (15 +
        // 0.5).toInt() = 15.
        m_dtQuiet = (DELAY_S * rate + 0.5).toInt()

        if (USE_SENSITIVITY) {
            // Sensitivity 0 puts the move threshold at FORCE_G and sensitivity 1 puts it at
            // NOISE_G. Sensitivity 0.2 gives 0.08 + 0.8 × 0.42 = 0.416 g, which makes m_nSpike
            // 1.248 g.
            m_nMove = m_nQuiet + (1 - sensitivity) * (FORCE_G - m_nQuiet)
        } else {
            // Without sensitivity mode the value is taken as the threshold in g, and it is never
            // below NOISE_G.
            m_nMove = if (sensitivity < m_nQuiet) m_nQuiet else sensitivity
        }
        m_dtMove = (DELAY_S * rate + 0.5).toInt()

        m_nSpike = SPIKE_R * m_nMove

        m_AccAllZeroCount = 0
        // Assigned directly, with no callback; this is also the only way out of ACC_ZERO.
        state = MOTIONSTATE.START
    }

    protected fun SetState(eState: MOTIONSTATE) {
        state = eState
    }

    /**
     * Notifies mParent only on a real change, so repeated calls with the same state stay silent.
     */
    protected open fun SetStateAndThrow(eState: MOTIONSTATE) {
        if (state != eState) {
            SetState(eState)

            // Forward state to application
            mParent.onMotionDetectStateChange(eState)
        }
    }

    protected open fun Detect(n: Double): MOTIONSTATE {
        // A SPIKE lasts one sample: the next call reports QUIET and then evaluates this sample as
        // QUIET.
        if (MOTIONSTATE.SPIKE == state) {
            SetStateAndThrow(MOTIONSTATE.QUIET)
        }

        when (state) {
            MOTIONSTATE.START -> {
                // START decides from the first sample alone.
                val eState = if (n < m_nMove) {
                    MOTIONSTATE.QUIET
                } else {
                    MOTIONSTATE.MOVE
                }
                SetStateAndThrow(eState)
                m_dtPending = 0
                m_ySpike = 0.0
            }

            MOTIONSTATE.QUIET -> {
                if (m_dtPending == 0 && n < m_nMove) {
                    return state
                }
                if (m_ySpike < n) {
                    m_ySpike = n
                }
                // Staying at or above m_nMove for m_dtQuiet samples becomes MOVE; dropping below
                // earlier becomes SPIKE only if spikes are included and the peak reached m_nSpike,
                // otherwise the burst is ignored.
                if (++m_dtPending < m_dtQuiet) {
                    if (m_nMove <= n) {
                        return state
                    }
                }
                if (m_nMove <= n) {
                    SetStateAndThrow(MOTIONSTATE.MOVE)
                } else if (INCLUDE_SPIKES && m_nSpike <= m_ySpike) {
                    SetStateAndThrow(MOTIONSTATE.SPIKE)
                }
                m_dtPending = 0
                m_ySpike = 0.0
            }

            MOTIONSTATE.MOVE -> {
                // MOVE holds while the magnitude stays at or above m_nQuiet. It needs m_dtMove
                // samples in a row below m_nQuiet to become QUIET, and any sample at or above
                // m_nQuiet before then clears the pending count.
                if (m_dtPending == 0 && m_nQuiet <= n) {
                    return state
                }
                if (++m_dtPending < m_dtMove) {
                    if (n < m_nQuiet) {
                        return state
                    }
                }
                if (n < m_nQuiet) {
                    SetStateAndThrow(MOTIONSTATE.QUIET)
                }
                m_dtPending = 0
            }

            else -> {
            }
        }

        return state
    }

    companion object {
        private val DELAY_S = 0.2
        private val FORCE_G = 0.5
        private val NOISE_G = 0.08
        private val SPIKE_R = 3.0

        private val SENSITIVITY_MEDIUM = 0.2f

        private val AXIS_COUNT = 3

        private val DEFAULT_ALPHA = .9f
        private val ACC_RATE = 75f

        private val ACC_ALL_ZERO_COUNT = 10
    }
}
