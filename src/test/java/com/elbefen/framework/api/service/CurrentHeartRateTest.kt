/*
 * Connects a DeviceService to a TpsBluetoothStandIn sending 90 bpm. It checks that
 * dataWrapper.currentHR matches the heart rate last delivered to a HeartRateListener. Rates are
 * collected on a blocking queue; each poll waits up to 20 seconds, and a timeout yields null,
 * which !! turns into a failing exception.
 */
package com.elbefen.framework.api.service

import com.elbefen.framework.api.listener.HeartRateListener
import com.elbefen.framework.api.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tpsdevice.ShadowTpsBluetoothDevice
import tpsdevice.TpsBluetoothStandIn
import tpsdevice.mountExternalStorage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTpsBluetoothDevice::class])
class CurrentHeartRateTest {
    @Test
    fun currentHRIsTheHeartRateLastDelivered() {
        val app = RuntimeEnvironment.getApplication()
        mountExternalStorage(app)
        val standIn = TpsBluetoothStandIn().install()
        standIn.source.heartRateBpm = 90.0
        val service = DeviceService(app, Constants.DeviceType.TTL_TPS)
        service.connect(standIn.address, null)
        val rates = LinkedBlockingQueue<Double>()
        service.addListener(object : HeartRateListener {
            override fun onBitDetected(bit: Int) {}
            override fun onHeartRate(heartRate: Double) { rates.add(heartRate) }
        })
        // The "HR" descriptor skips its first sample, so currentHR follows the rates from the second on.
        rates.poll(20, TimeUnit.SECONDS)!!
        var rate = 0.0
        // Earlier rates may still be settling, so samples are skipped until one lies within 3 bpm
        // of the 90 set on the source.
        while (Math.abs(rate - 90.0) > 3.0) rate = rates.poll(20, TimeUnit.SECONDS)!!
        assertEquals(rate, service.dataWrapper!!.currentHR.toDouble(), 3.0)
        standIn.stopSending()
    }
}
