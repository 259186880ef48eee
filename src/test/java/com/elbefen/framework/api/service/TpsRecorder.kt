/*
 * Collects what DeviceService passes to its listeners so that tests can poll for it. States go
 * into their own list. Every other callback appends its arguments, as one list of doubles, under a
 * name such as sc, bvp or accX. Tests read values with of or last, and drop a name with clear to
 * see only fresh values. They wait with await, which also moves Robolectric's main looper along
 * while polling.
 */
package com.elbefen.framework.api.service

import android.os.Bundle
import android.os.Looper
import com.elbefen.framework.api.listener.AccListener
import com.elbefen.framework.api.listener.BvpListener
import com.elbefen.framework.api.listener.DeviceStateChangeListener
import com.elbefen.framework.api.listener.Dimension
import com.elbefen.framework.api.listener.FrameCountListener
import com.elbefen.framework.api.listener.HeartRateListener
import com.elbefen.framework.api.listener.HeartbitListener
import com.elbefen.framework.api.listener.HrvListener
import com.elbefen.framework.api.listener.SkinConductanceListener
import com.elbefen.framework.api.listener.TemperatureListener
import com.elbefen.framework.api.utils.Constants.DeviceStatus
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Records what a DeviceService hands its listeners: each callback's values under its name. */
class TpsRecorder : DeviceStateChangeListener, HeartRateListener, HeartbitListener, BvpListener,
    SkinConductanceListener, TemperatureListener, HrvListener, FrameCountListener, AccListener {
    /**
     * Copy-on-write lists and a concurrent map let the test thread read while callbacks append.
     */
    val states = CopyOnWriteArrayList<DeviceStatus>()
    private val values = ConcurrentHashMap<String, CopyOnWriteArrayList<List<Double>>>()

    /**
     * A name never recorded, or just cleared, gives an empty list, and last then gives null.
     */
    fun of(name: String): List<List<Double>> = values[name] ?: emptyList()
    fun last(name: String): List<Double>? = of(name).lastOrNull()
    private fun add(name: String, vararg v: Double) {
        values.getOrPut(name) { CopyOnWriteArrayList() }.add(v.toList())
    }

    /** Removes what was recorded so far under [name], so later checks see only new values. */
    fun clear(name: String) = values.remove(name)

    override fun onDeviceStateChange(newState: DeviceStatus, bundle: Bundle?) {
        states.add(newState)
    }
    override fun onBitDetected(bitDetected: Int) {}
    override fun onHeartRate(heartRate: Double) = add("heartRate", heartRate)
    override fun onHeartBit(heartBit: Int) = add("heartBit", heartBit.toDouble())
    override fun onBvp(bvp: Double) = add("bvp", bvp)
    override fun onSkinConductance(skinConductance: Double) = add("sc", skinConductance)
    override fun onTemperature(temparature: Double) = add("temperature", temparature)
    override fun onHrv(vlf: Double, lf: Double, hf: Double, lfPower: Double) = add("hrv", vlf, lf, hf, lfPower)
    /**
     * The key is "acc" plus the dimension's name, giving accX, accY and accZ.
     */
    override fun onAcc(acc: Double, dimension: Dimension) = add("acc" + dimension.name, acc)
    override fun onFrameCountReceived(sentByTps: Int, receivedByApp: Int, lost: Int, wrongByChecksum: Int) =
        add("frameCount", sentByTps.toDouble(), receivedByApp.toDouble(), lost.toDouble(), wrongByChecksum.toDouble())

    companion object {
        /**
         * Checks [condition] until it holds, failing after [timeoutMs]. Meanwhile Robolectric's
         * clock (SystemClock, which paces file playback) and the main looper follow real time.
         */
        fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            var last = System.nanoTime()
            // The condition is checked first, so one that already holds returns without touching
            // the looper.
            while (!condition()) {
                assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
                Thread.sleep(10)
                val now = System.nanoTime()
                // Advancing the main looper by the real time since the last pass keeps its clock
                // in step with the wall clock; e.g. a pass that took 12 ms idles it for 12 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
                last = now
            }
        }
    }
}
