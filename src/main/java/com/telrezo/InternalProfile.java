/*
 * Drives one sensor through a shared BluetoothService. The public on... methods receive the GATT
 * events for this sensor's address: they move the state towards Ready and route each notification
 * either to the data callback or to the command queue. Every command method wraps its opcode and
 * arguments in a Command whose answer parses the reply, and send queues it; write puts the head on
 * the air and arms its timer, and finish, reached from a matching reply, a failed write or the
 * timeout, removes it, calls answer and writes the next one.
 */
package com.telrezo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One sensor's GATT link and command channel.
 *
 * Connecting runs: link up (Connected), MTU request, discovery of the 0xFFD0 service, notifications
 * on for 0xFFD2, then Ready. Commands are written to 0xFFD1 one at a time: opcode, then the
 * arguments, little-endian. The sensor answers on 0xFFD2 with the same opcode, a status byte
 * (0 = success) and the reply's fields, little-endian; a string is a length byte and UTF-8 bytes.
 * A notification whose first byte is a data type (0x10-0x15) is a data packet instead: type,
 * package index (16 bits), samples. A command that is not answered in time answers itself with
 * ERROR_TIMEOUT, one that cannot be written with ERROR_NOT_SENT; a failed command's fields are 0.
 */
public class InternalProfile {

    /**
     * Only connect returns it, and GF_SUCCESS there means the connection request was accepted, not
     * that the link is up.
     */
    public enum GF_RET_CODE {
        GF_SUCCESS,
        GF_ERROR
    }

    /**
     * onStateChange fires only when the state really changes; onErrorCallback comes from fail,
     * immediately before the link is asked to disconnect.
     */
    public interface Callbacks {
        void onErrorCallback(InternalProfile profile, String error);

        void onStateChange(InternalProfile profile, BLEDevice.State deviceState);
    }

    public interface DataNotificationCallback {
        void onData(InternalProfile profile, byte[] data);
    }

    /**
     * Each command calls its one method; the others do nothing.
     */
    public static class CommandResponseCallback {
        /**
         * Empty bodies let a caller override only the method its command uses. Each runs on the
         * thread that finished the command, which for a timeout is the timer's thread; resultId is
         * 0, the sensor's status 1-255, or one of the negative error codes.
         */
        public void onSetCommandResponse(int resultId) {
        }

        public void onGetFeatureMap(int resultId, int featureMap) {
        }

        public void onGetBatteryLevel(int resultId, int batteryLevel) {
        }

        public void onGetBLEMtuInfo(int retCode, int mtuType, int mtu) {
        }

        public void onGetDeviceName(int resultId, String deviceName) {
        }

        public void onGetModelName(int resultId, String modelName) {
        }

        public void onGetHardwareVersion(int resultId, String hardwareType, String hardwareVersion) {
        }

        public void onGetControllerFirmwareVersion(int resultId, String firmwareVersion) {
        }

        public void onGetEegDataConfig(int resultId, int eegSampleRate, long eegChannelMask, int eegSamplePerPackage, int eegResolution, double eegUvoltPerStep) {
        }

        public void onGetEegDataCap(int resultId, int[] eegSupportedSampleRates, int eegMaxChannelCount, int eegMaxSamplePerPackage, int[] eegSupportedResolution) {
        }

        public void onGetEcgDataConfig(int resultId, int ecgSampleRate, int ecgChannelMask, int ecgSamplePerPackage, int ecgResolution, double ecgUvoltPerStep) {
        }

        public void onGetEcgDataCap(int resultId, int[] ecgSupportedSampleRates, int ecgMaxChannelCount, int ecgMaxSamplePerPackage, int[] ecgSupportedResolution) {
        }

        public void onGetImuDataConfig(int resultId, int imuSampleRate, int imuNumChannels, int imuSamplePerPackage, double imuAccUvoltPerStep, double imuGyroUvoltPerStep) {
        }

        public void onGetBrthDataConfig(int resultId, int brthSampleRate, long brthChannelMask, int brthSamplePerPackage, int brthResolution, double brthUvoltPerStep) {
        }
    }

    private static final UUID SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");

    /**
     * First byte of each command; a reply is matched to the command on the air by this byte alone.
     */
    private static final byte GET_FEATURE_MAP = 0x01;
    private static final byte GET_BATTERY_LEVEL = 0x02;
    private static final byte GET_BLE_MTU_INFO = 0x03;
    private static final byte GET_DEVICE_NAME = 0x04;
    private static final byte GET_MODEL_NAME = 0x05;
    private static final byte GET_HARDWARE_VERSION = 0x06;
    private static final byte GET_FIRMWARE_VERSION = 0x07;
    private static final byte GET_EEG_CONFIG = 0x08;
    private static final byte GET_EEG_CAP = 0x09;
    private static final byte GET_ECG_CONFIG = 0x0A;
    private static final byte GET_ECG_CAP = 0x0B;
    private static final byte GET_IMU_CONFIG = 0x0C;
    private static final byte GET_BRTH_CONFIG = 0x0D;
    private static final byte SET_DATA_SWITCH = 0x0E;
    private static final byte DATA_TRANSFER = 0x0F;

    /**
     * Negative so they cannot collide with a sensor status, which onCharacteristicChanged reads
     * unsigned as 0-255.
     */
    private static final int ERROR_TIMEOUT = -1;
    private static final int ERROR_NOT_SENT = -2;

    private static final int MTU = 247;
    /**
     * Used by the start and stop commands, which take no timeout argument; the other commands get
     * theirs from the caller.
     */
    private static final int TRANSFER_TIMEOUT_MS = 3000;

    private final BluetoothService service;
    private final String mac;
    private volatile Callbacks callbacks;
    private volatile DataNotificationCallback dataCallback;
    private volatile BLEDevice.State state = BLEDevice.State.Invalid;
    /**
     * Set during service discovery; write uses it only in Ready, and Ready follows only a
     * discovery that found it non-null.
     */
    private volatile BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Set only when a start command succeeds; cleared by a successful stop or by any disconnect.
     */
    public volatile boolean isDataTransfering;

    /**
     * The head is the command on the air; the rest wait for it to be answered.
     */
    private final LinkedList<Command> commands = new LinkedList<>();
    private final Timer timer = new Timer(true);

    private abstract class Command {
        final byte[] bytes;
        final int timeoutInMS;
        /**
         * Null until write arms it; finish cancels it, so it must be set before finish can run for
         * this command.
         */
        TimerTask timeout;

        Command(int timeoutInMS, byte... bytes) {
            this.bytes = bytes;
            this.timeoutInMS = timeoutInMS;
        }

        /**
         * fields holds the reply after opcode and status, or zeros when result is not 0.
         */
        abstract void answer(int result, ByteBuffer fields);
    }

    public InternalProfile(BluetoothService service, String mac) {
        this.service = service;
        this.mac = mac;
    }

    public void setCallBack(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public BLEDevice.State getState() {
        return state;
    }

    private void setState(BLEDevice.State newState) {
        if (state == newState)
            return;
        state = newState;
        // Read once into a local so a concurrent setCallBack cannot change it between the null
        // check and the call.
        Callbacks c = callbacks;
        if (c != null)
            c.onStateChange(this, newState);
    }

    private void fail(String error) {
        Callbacks c = callbacks;
        if (c != null)
            c.onErrorCallback(this, error);
        // Only requests the disconnect; Disconnected is reported later through
        // onConnectionStateChange.
        service.disconnect(mac);
    }

    public GF_RET_CODE connect(boolean autoConnect) {
        return service.connect(mac, autoConnect) ? GF_RET_CODE.GF_SUCCESS : GF_RET_CODE.GF_ERROR;
    }

    public void disconnect() {
        // From Invalid, Disconnected or Disconnecting no state is reported, but the disconnect
        // request still goes out.
        if (state == BLEDevice.State.Connected || state == BLEDevice.State.Ready)
            setState(BLEDevice.State.Disconnecting);
        service.disconnect(mac);
    }

    //region ## GATT callbacks, forwarded by InternalScaner ##

    public void onConnectionStateChange(String address, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Connected is set before the MTU request because onMtuChanged starts discovery only
            // in that state. When the request is refused, onMtuChanged is called at once with 23,
            // the default ATT MTU, so discovery still runs.
            setState(BLEDevice.State.Connected);
            // Data packets are longer than the default MTU allows.
            if (!service.requestMtu(mac, MTU))
                onMtuChanged(address, 23);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Queued commands are not cleared: the one on the air ends by its timeout, and each
            // one after it then fails at once with ERROR_NOT_SENT, since the state is no longer
            // Ready.
            isDataTransfering = false;
            setState(BLEDevice.State.Disconnected);
        }
    }

    public void onMtuChanged(String address, int mtu) {
        // The mtu value is unused; the event only signals that discovery may start, and an MTU
        // change after Ready starts nothing.
        if (state == BLEDevice.State.Connected && !service.discoverServices(mac))
            fail("service discovery failed");
    }

    public void onServicesDiscovered(String address, List<BluetoothGattService> services) {
        // The first 0xFFD0 service that has both characteristics and accepts the notification
        // request wins; an empty list, or no such service, ends in fail.
        for (BluetoothGattService gattService : services) {
            if (!gattService.getUuid().equals(SERVICE_UUID))
                continue;
            BluetoothGattCharacteristic notify = gattService.getCharacteristic(NOTIFY_UUID);
            commandCharacteristic = gattService.getCharacteristic(COMMAND_UUID);
            if (commandCharacteristic != null && notify != null && service.enableNotification(mac, notify))
                return;
        }
        fail("no usable 0xFFD0 service");
    }

    public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
        // Only enableNotification writes a descriptor for this profile, so this answer decides
        // between Ready and teardown.
        if (status == BluetoothGatt.GATT_SUCCESS)
            setState(BLEDevice.State.Ready);
        else
            fail("notifications not enabled, status " + status);
    }

    public void onCharacteristicWrite(String address, String characteristicUuid, String serviceUuid, boolean writeCharacteristicResponse) {
        // The event names no command, so the head is taken as the one written; a successful write
        // leaves it waiting for its reply or its timeout.
        Command command = head();
        if (!writeCharacteristicResponse && command != null)
            finish(command, ERROR_NOT_SENT, null);
    }

    /**
     * Data packets go to the data callback with their type byte first; anything else answers the
     * command on the air when it carries its opcode, and is dropped otherwise (a late reply).
     */
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 2)
            return;

        if (value[0] >= SensorData.NTF_EEG && value[0] <= SensorData.NTF_BRTH) {
            DataNotificationCallback d = dataCallback;
            if (d != null)
                d.onData(this, value);
            return;
        }

        Command command = head();
        // Matching is by opcode alone and only against the head.
        if (command != null && command.bytes[0] == value[0]) {
            // Example: 02 00 55 is a battery reply with status 0, so the whole value goes on and
            // answer reads 0x55 = 85 from offset 2; a status of 03 gives result 3 and zeroed
            // fields.
            int status = value[1] & 0xff;
            finish(command, status, status == 0 ? value : null);
        }
    }

    // Nothing here reads characteristics, descriptors or RSSI, or writes reliably.
    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorRead(String address, String characteristicUuid, String descriptorUuid, String serviceUuid, String secondServiceUuid, byte[] value) {
    }

    public void onReliableWriteCompleted(String address, int status) {
    }

    public void onReadRemoteRssi(String address, int rssi) {
    }

    //endregion

    //region ## Command queue ##

    private Command head() {
        synchronized (commands) {
            return commands.peek();
        }
    }

    private void send(Command command) {
        boolean idle;
        synchronized (commands) {
            commands.add(command);
            // Size 1 means the queue was empty, so nothing is on the air and this command goes out
            // now; otherwise finish writes it when its turn comes.
            idle = commands.size() == 1;
        }
        // Written outside the lock so the GATT call and any answer it triggers do not run while
        // holding it.
        if (idle)
            write(command);
    }

    private void write(final Command command) {
        // Armed before the write so that finish, which cancels it, finds it set even when the
        // write fails at once.
        command.timeout = new TimerTask() {
            @Override
            public void run() {
                finish(command, ERROR_TIMEOUT, null);
            }
        };
        timer.schedule(command.timeout, command.timeoutInMS);

        BluetoothGattCharacteristic characteristic = commandCharacteristic;
        // Outside Ready nothing is written and finish runs at once, writing the next command,
        // which fails the same way; a queue of n commands drains in n nested calls.
        if (state != BLEDevice.State.Ready || !service.writeCharacteristic(mac, characteristic, command.bytes))
            finish(command, ERROR_NOT_SENT, null);
    }

    /**
     * Answers the command if it is still on the air, then sends the next one.
     */
    private void finish(Command command, int result, byte[] reply) {
        Command next;
        synchronized (commands) {
            // A reply, a failed write and the timeout may all reach this point for the same
            // command; only the first finds it at the head, so answer runs at most once.
            if (commands.peek() != command)
                return;
            commands.poll();
            next = commands.peek();
        }
        command.timeout.cancel();

        // wrap starts at offset 2, past opcode and status. The 64 zero bytes let a failed
        // command's answer parse as usual: numbers come out 0, strings and lists empty. Reading
        // past the end of a short reply throws BufferUnderflowException.
        ByteBuffer fields = reply != null ? ByteBuffer.wrap(reply, 2, reply.length - 2) : ByteBuffer.allocate(64);
        command.answer(result, fields.order(ByteOrder.LITTLE_ENDIAN));

        // next is written only after answer returns; a command queued from inside answer lands
        // behind next, or goes out at once if the queue had emptied.
        if (next != null)
            write(next);
    }

    private static int u8(ByteBuffer in) {
        // Byte 0xFF gives 255, not -1.
        return in.get() & 0xff;
    }

    private static int u16(ByteBuffer in) {
        // Little-endian, so E8 03 gives 1000.
        return in.getShort() & 0xffff;
    }

    private static long u32(ByteBuffer in) {
        // FF FF FF FF gives 4294967295, not -1.
        return in.getInt() & 0xffffffffL;
    }

    private static String string(ByteBuffer in) {
        // A single length byte, so at most 255 bytes; 03 followed by three bytes decodes exactly
        // those three.
        byte[] bytes = new byte[u8(in)];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A count byte, then that many values of 1 or 2 bytes.
     */
    private static int[] list(ByteBuffer in, int width) {
        // Example: 02 F4 01 E8 03 with width 2 gives [500, 1000].
        int[] values = new int[u8(in)];
        for (int i = 0; i < values.length; i++)
            values[i] = width == 1 ? u8(in) : u16(in);
        return values;
    }

    //endregion

    //region ## Commands ##

    public void getFeatureMap(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_FEATURE_MAP) {
            void answer(int result, ByteBuffer in) {
                // Read as a signed int, unlike the masks read with u32.
                callback.onGetFeatureMap(result, in.getInt());
            }
        });
    }

    public void getBatteryLevel(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_BATTERY_LEVEL) {
            void answer(int result, ByteBuffer in) {
                callback.onGetBatteryLevel(result, u8(in));
            }
        });
    }

    public void getBLEMtuInfo(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_BLE_MTU_INFO) {
            void answer(int result, ByteBuffer in) {
                callback.onGetBLEMtuInfo(result, u8(in), u16(in));
            }
        });
    }

    public void getDeviceName(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_DEVICE_NAME) {
            void answer(int result, ByteBuffer in) {
                callback.onGetDeviceName(result, string(in));
            }
        });
    }

    public void getModelName(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_MODEL_NAME) {
            void answer(int result, ByteBuffer in) {
                callback.onGetModelName(result, string(in));
            }
        });
    }

    public void getHardwareVersion(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_HARDWARE_VERSION) {
            void answer(int result, ByteBuffer in) {
                // Two length-prefixed strings in a row: hardware type, then version.
                callback.onGetHardwareVersion(result, string(in), string(in));
            }
        });
    }

    public void getControllerFirmwareVersion(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_FIRMWARE_VERSION) {
            void answer(int result, ByteBuffer in) {
                callback.onGetControllerFirmwareVersion(result, string(in));
            }
        });
    }

    // A data config reply: sample rate (16 bits), channel mask (32), samples per package (16),
    // resolution in bits (8), scale per step (float); the IMU's has a channel count (8) instead of
    // mask and resolution, and an accelerometer and a gyroscope scale.
    public void getEegDataConfig(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_EEG_CONFIG) {
            void answer(int result, ByteBuffer in) {
                // Java evaluates arguments left to right, so the fields are read in reply order.
                // Example: F4 01, 0F 00 00 00, 19 00, 18, then a float give rate 500, mask 15, 25
                // samples per package and 24 bits.
                callback.onGetEegDataConfig(result, u16(in), u32(in), u16(in), u8(in), in.getFloat());
            }
        });
    }

    public void getEcgDataConfig(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_ECG_CONFIG) {
            void answer(int result, ByteBuffer in) {
                // The cast keeps the low 32 bits, so a mask of 0x80000000 arrives as a negative
                // int.
                callback.onGetEcgDataConfig(result, u16(in), (int) u32(in), u16(in), u8(in), in.getFloat());
            }
        });
    }

    public void getBrthDataConfig(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_BRTH_CONFIG) {
            void answer(int result, ByteBuffer in) {
                callback.onGetBrthDataConfig(result, u16(in), u32(in), u16(in), u8(in), in.getFloat());
            }
        });
    }

    public void getImuDataConfig(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_IMU_CONFIG) {
            void answer(int result, ByteBuffer in) {
                callback.onGetImuDataConfig(result, u16(in), u8(in), u16(in), in.getFloat(), in.getFloat());
            }
        });
    }

    // A capability reply: supported sample rates (count, 16 bits each), max channel count (8),
    // max samples per package (16), supported resolutions (count, 8 bits each).
    public void getEegDataCap(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_EEG_CAP) {
            void answer(int result, ByteBuffer in) {
                // Example: 01 F4 01, 08, 19 00, 02 10 18 give rates [500], 8 channels, 25 samples
                // per package and resolutions [16, 24].
                callback.onGetEegDataCap(result, list(in, 2), u8(in), u16(in), list(in, 1));
            }
        });
    }

    public void getEcgDataCap(final CommandResponseCallback callback, int timeoutInMS) {
        send(new Command(timeoutInMS, GET_ECG_CAP) {
            void answer(int result, ByteBuffer in) {
                callback.onGetEcgDataCap(result, list(in, 2), u8(in), u16(in), list(in, 1));
            }
        });
    }

    /**
     * flags (32 bits) picks the data types the sensor sends once data transfer starts.
     */
    public void setDataNotifSwitch(int flags, final CommandResponseCallback callback, int timeoutInMS) {
        // flags 3 becomes 0E 03 00 00 00: opcode, then the int little-endian.
        byte[] bytes = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(SET_DATA_SWITCH).putInt(flags).array();
        send(new Command(timeoutInMS, bytes) {
            void answer(int result, ByteBuffer in) {
                callback.onSetCommandResponse(result);
            }
        });
    }

    public void startDataNotification(DataNotificationCallback dataCallback, final CommandResponseCallback callback) {
        // Set before the command goes out so packets arriving right after the reply have a
        // receiver; stopDataNotification leaves it set.
        this.dataCallback = dataCallback;
        // Argument byte 1 starts transfer; the stop command sends 0.
        send(new Command(TRANSFER_TIMEOUT_MS, DATA_TRANSFER, (byte) 1) {
            void answer(int result, ByteBuffer in) {
                // Only success changes the flag; a timeout or a refusal leaves it as it was.
                if (result == 0)
                    isDataTransfering = true;
                callback.onSetCommandResponse(result);
            }
        });
    }

    public void stopDataNotification(final CommandResponseCallback callback) {
        send(new Command(TRANSFER_TIMEOUT_MS, DATA_TRANSFER, (byte) 0) {
            void answer(int result, ByteBuffer in) {
                if (result == 0)
                    isDataTransfering = false;
                callback.onSetCommandResponse(result);
            }
        });
    }

    //endregion
}
