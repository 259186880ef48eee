// Stand-in for the TPS sensor hardware, test scope: encodes synthetic readings as the frames the
// parser in com.elbefen.tpsjpl3.parser reads (V1, 7 bytes, for classic Bluetooth, TCP and files;
// V2, 8 bytes with a frame number, for BLE). The round-robin fields carry polynomial index 0 and
// seeds 0, so the values go out as they are.
package tpsdevice

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

class TpsFrameSource(private val v2: Boolean = false) {
    /** Readings, settable at any time: a pulsing BVP at [heartRateBpm], raw SC and temperature. */
    @Volatile var heartRateBpm = 72.0
    @Volatile var bvpAmplitude = 1000
    @Volatile var conductanceRaw = 1000
    @Volatile var temperatureRaw = 2600
    @Volatile var batteryMillivolts = 3950
    @Volatile var bvpBias = 0
    /** Acceleration in counts, 128 per g, 10 bits each. */
    @Volatile var accX = 0
    @Volatile var accY = 0
    @Volatile var accZ = 128
    @Volatile var firmwareRevision = 30
    @Volatile var serialNumber = "00420042"

    var framesSent = 0L
        private set
    private var slowIndex = 0

    val frameSize get() = if (v2) 8 else 7

    /** One frame: SOF, BVP (int16 LE), RR data (int16 LE), RR index, [frame number,] checksum. */
    fun nextFrame(): ByteArray {
        val n = framesSent++
        val (index, data) = field(n)
        val bvp = (bvpAmplitude * sin(2 * PI * heartRateBpm / 60.0 * n / FRAME_RATE)).toInt()
        val frame = ByteArray(frameSize)
        frame[1] = bvp.toByte()
        frame[2] = (bvp shr 8).toByte()
        frame[3] = data.toByte()
        frame[4] = (data shr 8).toByte()
        frame[5] = index.toByte()
        if (v2) frame[6] = n.toByte()
        frame[frame.size - 1] = (-frame.sum()).toByte()
        return frame
    }

    fun frames(count: Int): ByteArray {
        val out = ByteArrayOutputStream(count * frameSize)
        repeat(count) { out.write(nextFrame()) }
        return out.toByteArray()
    }

    /**
     * The RR field of frame [n]: in every 20 frames, acceleration (17, 18) every 4 frames (75 Hz),
     * skin conductance (2) and temperature (3) once (15 Hz), the other 8 slots cycle through the
     * device info and key fields.
     */
    private fun field(n: Long): Pair<Int, Int> {
        val p = (n % 20).toInt()
        return when {
            p % 4 == 0 -> 17 to (acc().ushr(16))
            p % 4 == 1 -> 18 to (acc() and 0xFFFF)
            p == 2 -> 2 to conductanceRaw
            p == 3 -> 3 to temperatureRaw
            else -> slowField(n)
        }
    }

    private fun slowField(n: Long): Pair<Int, Int> {
        val index = SLOW_FIELDS[slowIndex]
        val entry = slowIndex
        slowIndex = (slowIndex + 1) % SLOW_FIELDS.size
        return index to when (index) {
            1 -> FRAME_RATE
            5 -> (firmwareRevision shl 8) or 1
            6 -> 0x0100
            16 -> batteryMillivolts
            in 23..26 -> serialNumber[(index - 23) * 2].code shl 8 or serialNumber[(index - 23) * 2 + 1].code
            15 -> DIVISORS[entry - SLOW_FIELDS.indexOf(15)]
            8 -> (n and 0xFFFF).toInt()
            27 -> bvpBias
            else -> 0 // 4 app flags, 7 config, 29 ld count, 9 polynomial index, 10 and 11 seeds
        }
    }

    /** X, Y and Z packed as the parser unpacks them: low 8 bits in bytes 3, 2, 1, bits 8-9 below. */
    private fun acc(): Int {
        var word = 0
        for ((axis, value) in listOf(accX, accY, accZ).withIndex()) {
            val v = value and 0x3FF
            word = word or ((v and 0xFF) shl (24 - 8 * axis)) or ((v shr 8) shl (2 * axis))
        }
        return word
    }

    companion object {
        const val FRAME_RATE = 300
        private val SLOW_FIELDS = intArrayOf(1, 5, 6, 7, 16, 23, 24, 25, 26, 15, 15, 15, 15, 4, 29, 8, 9, 10, 11, 27)
        /** Low byte: the field; high byte: its divisor of the frame rate (20 fields per 50 frames). */
        private val DIVISORS = intArrayOf(20 shl 8 or 2, 20 shl 8 or 3, 4 shl 8 or 17, 50 shl 8 or 27)
    }
}
