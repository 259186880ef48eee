/*
 * Streams data from a Bluetooth LE device over GATT. requestConnect starts BleThread, which looks
 * up the address, checks the device type and calls connectGatt. The GATT callback then discovers
 * services and reads the firmware version characteristic. It picks a matching ITpsFw from
 * supportedFw, reads that firmware's data characteristic, and enables notifications by writing its
 * descriptor. Each data notification is copied and passed to onData, and the first one reports
 * onConnectSuccess. A Timer requests a stop when data stops arriving. The caller, BleThread, the
 * Timer thread and the GATT callbacks all share the state fields.
 */
package com.elbefen.framework.android.framework.datastream

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RequiresApi

import com.elbefen.tpsjpl3.parser.ITpsProtocolSettings
import com.elbefen.tpsjpl3.parser.TpsV2ProtocolSettings

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * connectionString is the device address passed to getRemoteDevice. mPlaybackServiceCallbacks
 * receives every connect, disconnect and data event, and while it is null those events are
 * dropped.
 */
class BluetoothLeStreamingService(val context: Context, var mPlaybackServiceCallbacks: StreamingServiceCallbacks?, private val connectionString: String):
    IStreamingService {
    // ********************************************************************************
    // variables

    // Variables related to data stream and connection state
    private var mIsConnected = false // Connected to device with data stream
    /**
     * Holds the newState from the latest onConnectionStateChange. requestStop uses it to choose
     * between close and the two-step disconnect, and reset sets it back to STATE_DISCONNECTED.
     */
    private var mConnectionState = BluetoothProfile.STATE_DISCONNECTED
    /**
     * requestStop sets this to true. The timeout and discovery-failure paths set it to false, and
     * the STATE_DISCONNECTED branch clears it after reporting.
     */
    private var mIsIntentionalDisconnect = false

    /**
     * Set by BleThread from connectionString. The connected callback reads its address again, and
     * reset clears it.
     */
    private var mDevice: BluetoothDevice? = null
    /**
     * Stored by BleThread right after connectGatt and again in the connected callback, and cleared
     * by reset. setCharacteristicNotification does nothing while it is null.
     */
    private var mGatt: BluetoothGatt? = null
    /**
     * reset joins this thread for at most 100 ms while it is still alive, then drops it.
     */
    private var mThread: BleThread? = null

    /**
     * Created by startTimeoutTimer and cancelled by stopTimeoutTimer, which reset also calls.
     */
    private var mTimerTask: TimerTask? = null
    private var mTimer: Timer? = null

    /**
     * dStartMillis is the elapsedRealtime of the first data notification, and 0 means none yet.
     * dBytesReceived is the sum of payload sizes. reset clears both.
     */
    private var dStartMillis: Long = 0
    private var dBytesReceived = 0


    /**
     * Null until the firmware version read matches an entry. It supplies the data service,
     * characteristic and descriptor UUIDs. reset does not clear it, so it keeps the last match
     * until the next version read.
     */
    private var tpsFw: ITpsFw? = null
    /**
     * Searched in order with firstOrNull, so when two entries share a fwVersion the first one
     * wins.
     */
    var supportedFw: Collection<ITpsFw> = listOf(SupportedFwOne(), SupportedFwTwo())

    // public variables
    @Suppress("unused")
    override val tpsProtocolSettings: ITpsProtocolSettings
        get() = TpsV2ProtocolSettings

    /**
     * Becomes true on the first data notification, not when GATT connects, and reset makes it
     * false again.
     */
    override val isConnected: Boolean
        get() = mIsConnected

    // ********************************************************************************
    // BLE connection state callback

    // Various callback methods defined by the BLE API.
    // Functions distributed by state
    private val mGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        // Runs when BLE connection state changes
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // Connection state changes arrive here. They drive service discovery on connect,
            // cleanup on disconnect, and failure reporting on any non-success status.
            super.onConnectionStateChange(gatt, status, newState)
            Log.i(TAG, "(bt)onConnectionStateChange(): newState $newState.")

            // The previous state is saved before it is overwritten. The failure branch needs it to
            // tell a dropped link from a failed attempt.
            val prevConnectionState = mConnectionState
            mConnectionState = newState

            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // The callback's gatt replaces the one stored by BleThread.
                        mGatt = gatt // save GATT object
                        // The device is fetched again from the adapter by address. A null or
                        // malformed address gives no device, so service discovery is not started
                        // and the attempt fails.
                        val device = if (BluetoothAdapter.checkBluetoothAddress(mDevice?.address)) {
                            //If valid mac-address:
                            getBTAdapter(context)?.getRemoteDevice(mDevice?.address)
                        } else {
                            null
                        }
                        // Only BOND_NONE and BOND_BONDED proceed. A device still in BOND_BONDING
                        // gets no discovery from this callback, so the attempt fails.
                        if (device != null && (device.bondState == BluetoothDevice.BOND_NONE || device.bondState == BluetoothDevice.BOND_BONDED)) {
                            // Asks for high connection priority before discovery and data
                            // streaming.
                            gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)

                            // Blocks the callback thread before discovery: 1600 ms for a bonded
                            // device on API 24 or lower, and 300 ms otherwise.
                            if (device.bondState == BluetoothDevice.BOND_BONDED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                Thread.sleep(1600)
                            } else {
                                Thread.sleep(300)
                            }
                            Log.i(
                                TAG,
                                "(bt)_BluetoothGattCallback.onConnectionStateChange(status: $status; newState: $newState): START SERVICES DISCOVERY."
                            )
                            // discoverServices returning false, or a null gatt, fails the attempt
                            // at once. Otherwise the result arrives in onServicesDiscovered.
                            if (gatt?.discoverServices() != true) {
                                stopConnectionWithFail(gatt)
                            }
                        } else {
                            stopConnectionWithFail(gatt)
                        }
                    }

                    // A clean disconnect, reached after disconnectGatt's descriptor write or after
                    // any other successful disconnect. It waits 1 s, lowers the priority, closes
                    // the GATT and resets state before reporting.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Thread.sleep(1000)
                        gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                        gatt?.close()
                        reset()
                        if (mIsIntentionalDisconnect) {
                            mPlaybackServiceCallbacks?.onDisconnectSuccess()
                            mIsIntentionalDisconnect = false
                        } else {
                            mPlaybackServiceCallbacks?.onDisconnectSuccess()
                        }
                        Log.i(TAG, "(bt)onConnectionStateChange(): Gatt is closed.")
                    }
                }
            } else {
                // A non-success status always closes and resets. If the link was connected before,
                // this is reported as a disconnect; otherwise it is a connect failure. Example: a
                // failing status while the previous state was STATE_CONNECTING calls
                // onConnectFailure.
                gatt?.close()
                reset()
                if (prevConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mPlaybackServiceCallbacks?.onDisconnectSuccess()
                } else {
                    Log.e(TAG, "(bt)_BluetoothGattCallback.onConnectionStateChange(): Connection Failure.")
                    mPlaybackServiceCallbacks?.onConnectFailure()
                }
            }

            // Written again after reset, so mConnectionState ends as the callback's newState even
            // on the paths that reset.
            mConnectionState = newState
        }

        // Discovery result. On success it starts the firmware version read and the data timeout.
        // On failure it starts a disconnect and resets.
        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            Log.i(TAG, "onServicesDiscovered(): START")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A null gatt resets without telling the callbacks.
                if (gatt == null) {
                    Log.e(TAG, "(bt)_onServicesDiscovered(): Gatt is empty.")
                    mIsIntentionalDisconnect = false
                    reset()
                    return
                }
                // The loops over services, characteristics and descriptors only log them.
                val services = gatt.services
                for (gattService in services) {
                    Log.i(
                        "tps-ble", "GattService: [ " +
                                "UUID: " + gattService.uuid + "; " +
                                "type: " + gattService.type + "; " +
                                "instanceId: " + gattService.instanceId + "; " +
                                "characteristics(" + gattService.characteristics.size + ") ]"
                    )

                    val characteristics = gattService.characteristics
                    for (ch in characteristics) {
                        Log.i(
                            "tps-ble", "\tCharacteristic: [ " +
                                    "UUID: " + ch.uuid + "; " +
                                    "wtype: " + ch.writeType + "; " +
                                    "instanceId: " + ch.instanceId + "; " +
                                    "props: " + ch.properties + "; " +
                                    "perms: " + ch.permissions + "; " +
                                    "descriptors(" + ch.descriptors.size + ") ]"
                        )

                        val descriptors = ch.descriptors
                        for (descriptor in descriptors) {
                            Log.i(
                                "tps-ble", "\t\t" +
                                        "Descriptor: [ " +
                                        "UUID: " + descriptor.uuid + "; " +
                                        "perms: " + ch.permissions + " ]"
                            )
                        }
                    }
                }

                // The read's result comes back in onCharacteristicRead, which passes the bytes to
                // handleFwCharacteristicValue.
                startReadFwVersion(gatt, TPS_BLE_INFO_SERVICE_UUID, TPS_BLE_FW_VERSION_CHARACTERISTIC_UUID)
                // The data timeout starts counting from the first timer tick after the version
                // read is requested.
                startTimeoutTimer()
            } else {
                Log.e(TAG, "(bt)_Ble device services are not discovered.")
                mIsIntentionalDisconnect = false
                // tpsFw may still be null here, and in that case disconnectGatt calls disconnect
                // without the descriptor step.
                disconnectGatt(gatt)
                reset()
            }
        }

        // The API 33+ notification overload. Its SDK check and the legacy overload's check split
        // the API levels, so on a given level only one of the two handles a notification.
        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            super.onCharacteristicChanged(gatt, characteristic, value)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Notifications from other characteristics are ignored, and while tpsFw is null
                // nothing matches.
                if (characteristic.uuid.toString() == tpsFw?.dataCharacteristicUuid) {
                    // Reports onConnectSuccess once per session, on the first data notification.
                    // reset makes it possible to report it again.
                    if (!mIsConnected) {
                        mIsConnected = true
                        mPlaybackServiceCallbacks?.onConnectSuccess()
                    }

                    // onData gets its own copy, independent of the array the callback was given.
                    val copyValue = value.copyOf()

                    // Refreshes the timestamp that the timeout task compares against DATA_TIMEOUT.
                    mLastDataReceivedMillis = SystemClock.elapsedRealtime()
                    if (dStartMillis == 0L) {
                        dStartMillis = SystemClock.elapsedRealtime()
                    }

                    dBytesReceived += copyValue.size

                    mPlaybackServiceCallbacks?.onData(copyValue, copyValue.size)
                }
            }
        }

        //depricated in API level 33
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Below API 33 the payload is read from characteristic.value. A null value becomes an
            // empty array, so onData can get a size of 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // A null characteristic gives the string "null", which matches no UUID.
                if (characteristic?.uuid.toString() == tpsFw?.dataCharacteristicUuid) {
                    if (!mIsConnected) {
                        mIsConnected = true
                        mPlaybackServiceCallbacks?.onConnectSuccess()
                    }

                    @Suppress("DEPRECATION")
                    val copyValue = characteristic?.value?.copyOf() ?: byteArrayOf()

                    mLastDataReceivedMillis = SystemClock.elapsedRealtime()
                    if (dStartMillis == 0L) {
                        dStartMillis = SystemClock.elapsedRealtime()
                    }

                    dBytesReceived += copyValue.size

                    mPlaybackServiceCallbacks?.onData(copyValue, copyValue.size)
                }
            }
        }

        // Read results drive the connect sequence. The version characteristic leads to firmware
        // matching, and the data characteristic leads to enabling notifications. Reads of any
        // other UUID are ignored.
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, data, status)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.i(TAG, "(bt)_GattCallback.onCharacteristicRead[SDK>=33](gatt, c: ${characteristic.uuid}, status: $status value: ${data.joinToString(",")})")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val characteristicUuid = characteristic.uuid.toString()
                    // The data UUID is checked first. During the version read tpsFw is still null,
                    // so this test fails and the version branch runs.
                    if (characteristicUuid == tpsFw?.dataCharacteristicUuid) {
                        Log.i(
                            TAG,
                            "(bt)_GattCallback.onCharacteristicRead[SDK>=33](gatt, c: ${characteristic.uuid}, status: $status value: ${data.joinToString(",")}); START Characteristic Notification"
                        )
                        setCharacteristicNotification(gatt, characteristic, true)
                    } else if (characteristicUuid == TPS_BLE_FW_VERSION_CHARACTERISTIC_UUID) {
                        handleFwCharacteristicValue(gatt, data)
                    }
                } else {
                    // A failed read is only logged. No failure is reported here; the data timeout
                    // stops the session about 10 s later.
                    Log.e(TAG, "(bt)_GattCallback.onCharacteristicRead(${characteristic.uuid}): ERROR: Status: $status")
                }
            }
        }

        // The legacy read callback, handled only below API 33, with the same flow as the API 33+
        // overload.
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Log.i(
                    TAG,
                    @Suppress("DEPRECATION") "(bt)_GattCallback.onCharacteristicRead[SDK<33](gatt, c: ${characteristic?.uuid}, status: $status value: ${characteristic?.value?.joinToString(",")})"
                )
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val characteristicUuid = characteristic?.uuid.toString()
                    if (characteristicUuid == tpsFw?.dataCharacteristicUuid) {
                        @Suppress("DEPRECATION")
                        Log.i(
                            TAG,
                            "(bt)_GattCallback.onCharacteristicRead[SDK<33](gatt, c: ${characteristic?.uuid}, status: $status value: ${characteristic?.value?.joinToString(",")}); START Characteristic Notification"
                        )
                        setCharacteristicNotification(gatt!!, characteristic!!, true) //characteristic is not null if reached here
                    } else if (characteristicUuid == TPS_BLE_FW_VERSION_CHARACTERISTIC_UUID) {
                        @Suppress("DEPRECATION")
                        handleFwCharacteristicValue(gatt!!, characteristic?.value ?: byteArrayOf())
                    }
                } else {
                    Log.e(TAG, "(bt)_GattCallback.onCharacteristicRead(${characteristic?.uuid}): ERROR: Status: $status")
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun handleFwCharacteristicValue(gatt: BluetoothGatt, data: ByteArray) {
            Log.i(
                TAG,
                "handleFwCharacteristicValue(): fw: ${String(data, Charsets.US_ASCII)}; value: ${data.joinToString()}"
            )

            val fw = String(data, Charsets.US_ASCII)
            tpsFw = supportedFw.firstOrNull { it.fwVersion == fw }
            if (tpsFw == null && fw.startsWith("00.")) {
                tpsFw = supportedFw.firstOrNull { it.versionAsLong == 1000000L }
            }

            if (tpsFw == null) {
                Log.e(
                    TAG,
                    "(bt)_handleFwCharacteristicValue(): FW is not supported by App: fw: ${String(data, Charsets.US_ASCII)}; value: ${data.joinToString()}"
                )
                stopConnectionWithFail(gatt)
            } else {
                // getDataCharacteristic returns null when the firmware's data service or
                // characteristic is missing on the device.
                val dataCharacteristic = getDataCharacteristic(tpsFw!!, gatt)
                if (dataCharacteristic != null) {
                    var isInfoReadSuccessfully = false
                    // A false return and a thrown exception both leave isInfoReadSuccessfully
                    // false, and that fails the connection. The SecurityException message check
                    // only changes the log text.
                    try {
                        // The result of this read arrives in onCharacteristicRead, which then
                        // enables notifications on this characteristic.
                        isInfoReadSuccessfully = gatt.readCharacteristic(dataCharacteristic)
                    } catch (securityException: SecurityException) {
                        if (securityException.message?.contains("android.permission.BLUETOOTH_PRIVILEGED") == true) {
                            Log.e(
                                TAG,
                                "(bt)_handleFwCharacteristicValue(): Unexpected android.permission.BLUETOOTH_PRIVILEGED requires. Message: ${securityException.message}",
                                securityException
                            )
                        } else {
                            Log.e(
                                TAG,
                                "(bt)_handleFwCharacteristicValue(): SecurityException thrown on BluetoothGatt.readCharacteristic(${dataCharacteristic.uuid}). Message: ${securityException.message}",
                                securityException
                            )
                        }
                    } catch (exception: Throwable) {
                        Log.e(
                            TAG,
                            "(bt)_handleFwCharacteristicValue(): An exception thrown on BluetoothGatt.readCharacteristic(${dataCharacteristic.uuid}). Message: ${exception.message}",
                            exception
                        )
                    }
                    if (!isInfoReadSuccessfully) {
                        stopConnectionWithFail(gatt)
                    }
                } else {
                    Log.e(
                        TAG,
                        "(bt)_handleFwCharacteristicValue(): Unexpected FW Data Characteristics: fw: ${String(data, Charsets.US_ASCII)}; value: ${data.joinToString()}"
                    )
                    stopConnectionWithFail(gatt)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            Log.i(TAG, "(bt)_gattCallback.onDescriptorWrite(UUID: ${descriptor?.uuid?.toString()}): START.")

            super.onDescriptorWrite(gatt, descriptor, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(
                    TAG,
                    "(bt)_gattCallback.onDescriptorWrite(UUID: ${descriptor?.uuid?.toString()}): Write descriptor SUCCEED."
                )
                Log.i(
                    TAG,
                    "(bt)_gattCallback.onDescriptorWrite(): descriptor?.value = ${descriptor?.value}."
                )
                val dataCharacteristic = getDataCharacteristic(tpsFw!!, gatt!!)
                // descriptor.value is the local value set by changeDescriptorValue, which is how a
                // disable write is told apart from an enable write.
                if (descriptor?.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    if(descriptor?.uuid == UUID.fromString(tpsFw?.dataDescriptorUuid)){
                        if(dataCharacteristic == null){
                            Log.e(TAG, "(bt)_gattCallback.onDescriptorWrite(): Characteristic is NOT FOUND.")
                        }
                        // If the local disable returns false, disconnect is not called from here.
                        if(gatt.setCharacteristicNotification(dataCharacteristic, false)){
                            Thread.sleep(1000)
                            gatt.disconnect()
                            Log.i(TAG, "(bt)_gattCallback.onDescriptorWrite(): Characteristic notifications are disabled.")
                        } else {
                            Log.e(TAG, "(bt)_gattCallback.onDescriptorWrite(): Characteristic notifications disable is FAILED.")
                        }
                    }
                }
            } else {
                Log.e(TAG, "(bt)_gattCallback.onDescriptorWrite(): Write descriptor FAILED.")
            }

            Log.i(TAG, "(bt)_gattCallback.onDescriptorWrite(UUID: ${descriptor?.uuid?.toString()}): END.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun startReadFwVersion(gatt: BluetoothGatt, tpsBleInfoServiceUuid: String, tpsBleFwVersionCharacteristicUuid: String) {
        Log.i(TAG, "startReadFwVersion(): START")

        val infoService = gatt.getService(UUID.fromString(tpsBleInfoServiceUuid))

        if (infoService == null) {
            Log.e(TAG, "(bt)_GattCallback.onServicesDiscovered(): TPS Info Service is not found.")
            stopConnectionWithFail(gatt)
        } else {
            val fwCharacteristic = infoService.getCharacteristic(UUID.fromString(tpsBleFwVersionCharacteristicUuid))
            if (fwCharacteristic == null) {
                Log.e(TAG, "(bt)_GattCallback.onServicesDiscovered(): TPS FW Version characteristic is not found.")
                stopConnectionWithFail(gatt)
            } else {
                var isInfoReadSuccessfully = false
                try {
                    isInfoReadSuccessfully = gatt.readCharacteristic(fwCharacteristic)
                } catch (securityException: SecurityException) {
                    if (securityException.message?.contains("android.permission.BLUETOOTH_PRIVILEGED") == true) {
                        Log.e(
                            TAG,
                            "(bt)_startReadFwVersion(): Unexpected android.permission.BLUETOOTH_PRIVILEGED requires. Message: ${securityException.message}",
                            securityException
                        )
                    } else {
                        Log.e(
                            TAG,
                            "(bt)_startReadFwVersion(): SecurityException thrown on BluetoothGatt.readCharacteristic($tpsBleFwVersionCharacteristicUuid). Message: ${securityException.message}",
                            securityException
                        )
                    }
                } catch (exception: Throwable) {
                    Log.e(
                        TAG,
                        "(bt)_startReadFwVersion(): An exception thrown on BluetoothGatt.readCharacteristic($tpsBleFwVersionCharacteristicUuid). Message: ${exception.message}",
                        exception
                    )
                }
                if (!isInfoReadSuccessfully) {
                    stopConnectionWithFail(gatt)
                }
            }
        }
        Log.i(TAG, "(bt)_startReadFwVersion(): END")
    }

    /**
     * Resolves the firmware's data characteristic. It returns null if the service or the
     * characteristic is absent. UUID.fromString throws on a malformed string.
     */
    private fun getDataCharacteristic(fw: ITpsFw, gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        val service = gatt.getService(UUID.fromString(fw.dataServiceUuid))
        return service?.getCharacteristic(UUID.fromString(fw.dataCharacteristicUuid))
    }

    // ********************************************************************************
    // connect to BLE device

    // Connects to the BLE device on a background thread
    protected inner class BleThread(private val context: Context, private val connectionString: String) :
        Thread() {
        @SuppressLint("MissingPermission")
        override fun run() {
            super.run()

            // The application context is used for the adapter lookup, while connectGatt gets the
            // context passed to the thread.
            val applicationContext = context.applicationContext
            val bluetoothAdapter = getBTAdapter(applicationContext)
            if (bluetoothAdapter == null) {
                Log.d(TAG, "(bt)_bluetoothAdapter is null")
                mPlaybackServiceCallbacks?.onConnectFailure()
                reset()
                return
            }
            // getRemoteDevice throws for a malformed address, so connectionString is expected to
            // have passed isConnectionStringValid.
            mDevice = bluetoothAdapter.getRemoteDevice(connectionString)
            if (mDevice == null) {
                Log.d(TAG, "(bt)_bluetoothDevice is null")
                mPlaybackServiceCallbacks?.onConnectFailure()
                reset()
                return
            }

            // LE and dual-mode devices proceed, as isConnectionStringValid accepts both.
            // DEVICE_TYPE_CLASSIC and DEVICE_TYPE_UNKNOWN report failure here.
            if (mDevice?.type != BluetoothDevice.DEVICE_TYPE_LE && mDevice?.type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                Log.d(
                    TAG, "(bt)_Wrong type of bluetooth device. Needed DEVICE_TYPE_LE(" + BluetoothDevice.DEVICE_TYPE_LE + "), actual is " +
                            "" + mDevice?.type
                )
                mPlaybackServiceCallbacks?.onConnectFailure()
                reset()
                return
            }

            // autoConnect is false, so this is a direct attempt. TRANSPORT_LE forces LE. mGatt is
            // stored at once, so requestStop can close an attempt that is still pending.
            mGatt = mDevice?.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
            // A null result means no attempt started, so failure is reported here.
            if (mGatt == null) {
                Log.d(TAG, "(bt)_Gatt is null")
                mPlaybackServiceCallbacks?.onConnectFailure()
                reset()
            }
        }
    }

    // ********************************************************************************
    // disconnect from BLE device

    @SuppressLint("MissingPermission")
    override fun requestStop() {
        // The flag is set before disconnecting because the callback reads it. Without a GATT only
        // local state is reset, and no callback is reported. A pending attempt is closed, so it
        // cannot connect later; no callback is reported for it either.
        mIsIntentionalDisconnect = true
        // No GATT: local state only. Not connected: close the pending attempt. Connected: the
        // two-step disconnectGatt, whose onDisconnectSuccess comes from the STATE_DISCONNECTED
        // callback.
        if (mGatt == null) {
            stopTimeoutTimer()
            reset()
        } else if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            mGatt?.close()
            reset()
        } else {
            Log.i(TAG, "(bt)_requestStop().")
            disconnectGatt(mGatt)
        }
    }

    @SuppressLint("MissingPermission")
    fun requestStopByTimeout() {
        // The timer is stopped first so the 500 ms task does not request the stop again.
        stopTimeoutTimer()

        val bluetoothAdapter = getBTAdapter(context)
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            stopTimeoutTimer()
            reset()
            mPlaybackServiceCallbacks?.onDisconnectSuccess()
        }
        mIsIntentionalDisconnect = false
        Log.i(TAG, "(bt)_requestStopByTimeout().")
        disconnectGatt(mGatt)
    }

    @SuppressLint("MissingPermission")
    private fun disconnectGatt(gatt: BluetoothGatt?) {
        Log.i(TAG, "(bt)_disconnectGatt(): START.")

        // Disconnect takes two steps: write DISABLE to the data descriptor here, then
        // onDescriptorWrite disables notifications locally and calls disconnect. If the write does
        // not start, or no firmware was matched yet, disconnect is called here at once.
        if (gatt != null) {
            // tpsFw is null until a firmware version matched, which sends an early disconnect
            // straight to gatt.disconnect.
            val dataCharacteristic = tpsFw?.let { getDataCharacteristic(it, gatt) }
            if (dataCharacteristic != null) {
                val descriptor = dataCharacteristic.getDescriptor(UUID.fromString(tpsFw?.dataDescriptorUuid))
                if (changeDescriptorValue(gatt, descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    Log.i(TAG, "(bt)_disconnectGatt(): Disable descriptor RUN SUCCEED.")
                } else {
                    Log.e(TAG, "(bt)_disconnectGatt(): Disable descriptor RUN FAILED.")
                    gatt.disconnect()
                }
            } else {
                Log.e(TAG, "(bt)_disconnectGatt(): Gatt characteristic ${tpsFw?.dataCharacteristicUuid} is not found.")
                gatt.disconnect()
            }
        } else {
            Log.i(TAG, "(bt)_disconnectGatt(): gatt is NULL")
        }

        Log.i(TAG, "(bt)_disconnectGatt(): END.")
    }

    internal fun reset() {
        // Clears session state so a new requestConnect starts fresh. tpsFw,
        // mIsIntentionalDisconnect and the callbacks are kept.
        stopTimeoutTimer()

        mIsConnected = false
        mDevice = null
        mGatt = null

        if (mThread != null && mThread!!.isAlive) {
            mThread!!.join(100)
        }

        mThread = null
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED
        // -1 means no data yet. The timer's next tick replaces it with the current time, so the 10
        // s window starts there.
        mLastDataReceivedMillis = -1
        dBytesReceived = 0
        dStartMillis = 0
    }

    // ********************************************************************************
    // BLE interface actions

    // Functions for reading BLE attributes

    @SuppressLint("MissingPermission")
    fun setCharacteristicNotification(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        enabled: Boolean) {
        // mGatt must be set, which happens once the attempt starts, or nothing is enabled.
        val bluetoothAdapter = getBTAdapter(context)
        if (bluetoothAdapter == null || mGatt == null) {
            Log.w(TAG, "(bt)_BluetoothAdapter not initialized")
            return
        }
        // Remove subscription if user request to disable
        // otherwise add subscription, set characteristic notification to true
        var isSuccessfully = false
        try {
            // Enables notification delivery locally. A false return or an exception fails the
            // connection before any descriptor write.
            isSuccessfully = gatt.setCharacteristicNotification(characteristic, enabled)
        } catch (securityException: SecurityException) {
            if (securityException.message?.contains("android.permission.BLUETOOTH_PRIVILEGED") == true) {
                Log.e(
                    TAG,
                    "(bt)_handleFwCharacteristicValue(): Unexpected android.permission.BLUETOOTH_PRIVILEGED requires. Message: ${securityException.message}",
                    securityException
                )
            } else {
                Log.e(
                    TAG,
                    "(bt)_handleFwCharacteristicValue(): SecurityException thrown on BluetoothGatt.readCharacteristic(${characteristic.uuid}). Message: ${securityException.message}",
                    securityException
                )
            }
        } catch (exception: Throwable) {
            Log.e(
                TAG,
                "(bt)_handleFwCharacteristicValue(): An exception thrown on BluetoothGatt.readCharacteristic(${characteristic.uuid}). Message: ${exception.message}",
                exception
            )
        }
        if (!isSuccessfully) {
            stopConnectionWithFail(gatt)
            return
        }

        // For the firmware's data characteristic, this also writes ENABLE_NOTIFICATION_VALUE to
        // its descriptor. The write's return is not checked, and its callback only logs.
        if(UUID.fromString(tpsFw?.dataCharacteristicUuid) == characteristic.uuid) {
            val clientConfig = characteristic.getDescriptor(UUID.fromString(tpsFw?.dataDescriptorUuid))
            changeDescriptorValue(gatt, clientConfig, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }
    }

    @SuppressLint("MissingPermission")
    private fun changeDescriptorValue(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, descriptorValue: ByteArray): Boolean {
        descriptor.value = descriptorValue
        return gatt.writeDescriptor(descriptor)
    }

    // ********************************************************************************
    // Error management

    @SuppressLint("MissingPermission")
    private fun stopConnectionWithFail(gatt: BluetoothGatt?) {
        Log.e(TAG, "(bt)_stopConnectionWithFail()")
        gatt?.close()
        stopTimeoutTimer()
        mPlaybackServiceCallbacks?.onConnectFailure()
        reset()
    }

    /**
     * -1 means no data seen yet, and startTimeoutTimer's task replaces it on its first run.
     */
    private var mLastDataReceivedMillis: Long = -1
    /**
     * Runs every 500 ms starting at once. Example: the first tick sets T. If no notification
     * refreshes the time, the tick at T+10000 ms or later calls requestStopByTimeout, so the stop
     * comes 10.0 to 10.5 s after the last data.
     */
    private fun startTimeoutTimer() {
        mTimer = Timer()
        mTimerTask = object : TimerTask() {
            override fun run() {
                if (mLastDataReceivedMillis == -1L) {
                    mLastDataReceivedMillis = SystemClock.elapsedRealtime()
                } else if (SystemClock.elapsedRealtime() - mLastDataReceivedMillis >= DATA_TIMEOUT) {
                    requestStopByTimeout()
                }
            }
        }
        mTimer!!.schedule(mTimerTask, 0, 500)
    }

    /**
     * Cancels the task and the timer and nulls both. It does nothing when they are already null,
     * so callers can call it more than once.
     */
    private fun stopTimeoutTimer() {
        if (mTimerTask != null) {
            mTimerTask!!.cancel()
            mTimerTask = null
        }

        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer!!.purge()
            mTimer = null
        }
    }

    // ********************************************************************************
    // helper functions

    // Helper function to create and start the Thread
    override fun requestConnect(): Boolean {
        // Returns true as soon as the thread starts, and the outcome arrives through the
        // callbacks.
        mThread = BleThread(context, connectionString)
        mThread!!.start()
        return true
    }

    /**
     * Has no effect in this service.
     */
    override fun requestDisconnect() {}

    /**
     * Has no effect in this service.
     */
    override fun setKeepAliveFlag(flag: Boolean) {}

    /**
     * Commands are not supported, and it returns false for every input.
     */
    override fun addCommand(cmd: String): Boolean = false

    companion object {
        val TAG: String = BluetoothLeStreamingService::class.java.simpleName

        /**
         * The service and characteristic read by startReadFwVersion, before any firmware is known.
         */
        const val TPS_BLE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb"
        const val TPS_BLE_FW_VERSION_CHARACTERISTIC_UUID = "00002a26-0000-1000-8000-00805f9b34fb"


        /**
         * Compared against the elapsedRealtime difference since the last data notification.
         */
        const val DATA_TIMEOUT: Long = 10000 // Timeout duration in miliseconds

        // Checks that the address is valid and belongs to an LE or dual-mode device.
        fun isConnectionStringValid(connectionString: String?, context: Context): Boolean {
            // A null, empty or malformed address returns false without using the adapter, and a
            // missing adapter also returns false.
            if (connectionString == null || connectionString.isEmpty() || !BluetoothAdapter.checkBluetoothAddress(connectionString)) {
                return false
            }

            val bluetoothAdapter = getBTAdapter(context)
            if (bluetoothAdapter != null) {
                val device = bluetoothAdapter.getRemoteDevice(connectionString)
                // The type is what the adapter reports for the address, and DEVICE_TYPE_UNKNOWN or
                // DEVICE_TYPE_CLASSIC returns false.
                val deviceType = device.type

                return deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL
            }

            return false
        }

        /**
         * Returns null, after logging, when either the manager or its adapter cannot be obtained.
         */
        private fun getBTAdapter(context: Context): BluetoothAdapter? {
            val bluetoothManager = getBTManager(context)
            val bluetoothAdapter = bluetoothManager?.adapter

            if (bluetoothAdapter == null) {
                Log.e(TAG, "(bt)_Unable to obtain a BluetoothAdapter.")
            }

            return bluetoothAdapter
        }

        private fun getBTManager(context: Context): BluetoothManager? {
            // as? yields null instead of throwing on any other type.
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

            if (bluetoothManager == null) {
                Log.e(TAG, "(bt)_Unable to initialize BluetoothManager.")
            }

            return bluetoothManager
        }
    }
}
