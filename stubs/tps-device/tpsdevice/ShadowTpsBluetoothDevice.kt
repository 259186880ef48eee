// Stand-in for the Bluetooth stack, test scope: Robolectric shadows the secure RFCOMM socket call
// (with one socket for all calls) but not the insecure one the framework uses; this shadow answers
// it with a new socket each time, as a phone does, and hands it to the TPS stand-in device.
package tpsdevice

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@Implements(BluetoothDevice::class)
class ShadowTpsBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        TpsBluetoothStandIn.onSocketCreated(device, socket)
        return socket
    }
}
