// Stand-in for a TPS sensor reached over Bluetooth, test scope: under Robolectric it turns
// Bluetooth on, bonds a device named like a TPS, and streams TpsFrameSource's frames, paced at
// the sensor's 300 frames a second, into the RFCOMM socket the framework opens (classic) or as
// notifications of the GATT data characteristic once the framework enables them (BLE).
// Tests that use it run with @Config(shadows = [ShadowTpsBluetoothDevice::class]).
package tpsdevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.util.UUID

class TpsBluetoothStandIn(
    val ble: Boolean = false,
    val name: String = "TPS 0042",
    val address: String = "00:07:80:00:00:42",
) {
    val source = TpsFrameSource(v2 = ble)
    /** Multiple of the real frame rate at which frames go out. */
    @Volatile var speed = 1.0
    @Volatile private var sending = true
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** Turns Bluetooth on and adds this device to the bonded ones. */
    fun install(): TpsBluetoothStandIn {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val bonded = adapter.bondedDevices?.toMutableSet() ?: mutableSetOf()
        bonded.add(device)
        shadowOf(adapter).setBondedDevices(bonded)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        if (ble) {
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
            shadowOf(device).setGattConnectionInterceptor { gatt -> Thread { serveGatt(gatt) }.start() }
        } else {
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            standIns[address] = this
        }
        return this
    }

    /** The device goes quiet, as a sensor that is switched off or out of range. */
    fun stopSending() {
        sending = false
    }

    private fun attach(socket: BluetoothSocket) {
        val feeder: OutputStream = shadowOf(socket).inputStreamFeeder
        Thread { stream { frames -> feeder.write(frames); feeder.flush() } }.start()
    }

    /** Sends the frames due since this link's start, a few at a time, until stopped or the link is gone. */
    private fun stream(send: (ByteArray) -> Unit) {
        val start = System.nanoTime()
        val sentBefore = source.framesSent
        try {
            while (sending) {
                val due = ((System.nanoTime() - start) / 1e9 * TpsFrameSource.FRAME_RATE * speed).toLong()
                val count = minOf(due - (source.framesSent - sentBefore), MAX_FRAMES_PER_PACKET.toLong()).toInt()
                if (count > 0) send(source.frames(count)) else Thread.sleep(5)
            }
        } catch (e: Exception) {
            // the framework closed the link
        }
    }

    private fun serveGatt(gatt: BluetoothGatt) {
        val info = BluetoothGattService(UUID.fromString(INFO_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val firmware = BluetoothGattCharacteristic(
            UUID.fromString(FIRMWARE_CHARACTERISTIC), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
        )
        firmware.setValue("01.00.00.00")
        info.addCharacteristic(firmware)
        val data = BluetoothGattService(UUID.fromString(DATA_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val stream = BluetoothGattCharacteristic(
            UUID.fromString(DATA_CHARACTERISTIC),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        stream.setValue(byteArrayOf(0))
        val config = BluetoothGattDescriptor(UUID.fromString(CONFIG_DESCRIPTOR), BluetoothGattDescriptor.PERMISSION_WRITE)
        stream.addDescriptor(config)
        data.addCharacteristic(stream)
        val shadowGatt = shadowOf(gatt)
        shadowGatt.addDiscoverableService(info)
        shadowGatt.addDiscoverableService(data)
        shadowGatt.allowCharacteristicNotification(stream)
        shadowGatt.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Streams while the framework keeps the notifications of the data characteristic enabled.
        while (sending && !config.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) Thread.sleep(5)
        stream { frames ->
            if (!config.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) throw IllegalStateException()
            shadowGatt.gattCallback.onCharacteristicChanged(gatt, stream, frames)
        }
    }

    companion object {
        private const val MAX_FRAMES_PER_PACKET = 20
        private const val INFO_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb"
        private const val FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb"
        private const val DATA_SERVICE = "00001854-0000-1000-8000-00805f9b34fb"
        private const val DATA_CHARACTERISTIC = "00002b08-0000-1000-8000-00805f9b34fb"
        private const val CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb"
        private val standIns = java.util.concurrent.ConcurrentHashMap<String, TpsBluetoothStandIn>()

        /** Called by the device shadow when the framework opens an RFCOMM socket to [device]. */
        internal fun onSocketCreated(device: BluetoothDevice, socket: BluetoothSocket) {
            standIns[device.address]?.attach(socket)
        }
    }
}
