// Stand-in for the BLE biosignal sensor, test scope: a simulated device on Robolectric's Bluetooth
// shadows that com.telrezo talks to in place of real hardware. It advertises the 0xFFD0 service,
// answers the library's commands from its own state, and while data is switched on streams EEG,
// ECG, IMU, breath and impedance packets computed from synthetic signals.
package blesensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInSensor {
    public static final String MAC = "C0:FF:EE:00:00:01";
    public static final String NAME = "StandIn Sensor";
    public static final String MODEL = "SIM-1";
    public static final String HARDWARE_TYPE = "EEG8-ECG2";
    public static final String HARDWARE_VERSION = "1.2";
    public static final String FIRMWARE = "2.0.5";

    // Data formats: EEG, ECG and breath are 24-bit samples, the IMU sends 3 accelerometer and 3
    // gyroscope axes of 16 bits per sample. One package of each comes every TICK_MS.
    public static final int TICK_MS = 40;
    public static final int EEG_CHANNELS = 8, EEG_RATE = 250, EEG_PER_PACKAGE = 10;
    public static final int ECG_CHANNELS = 2, ECG_RATE = 250, ECG_PER_PACKAGE = 10;
    public static final int IMU_AXES = 3, IMU_RATE = 100, IMU_PER_PACKAGE = 4;
    public static final int BRTH_RATE = 50, BRTH_PER_PACKAGE = 2;
    public static final float UV_PER_STEP = 0.02235f, G_PER_STEP = 1 / 4096f, DPS_PER_STEP = 0.061f;

    private static final UUID SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int EEG = 0x10000, ECG = 0x20000, IMPEDANCE = 0x40000, IMU = 0x80000, BRTH = 0x200000;

    public int batteryLevel = 87;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic notify;
    private int mtu = 23;
    private int dataSwitch;
    private int packageIndex;

    /**
     * Switches Bluetooth on and puts the sensor in range: in scan results and ready to connect.
     */
    public StandInSensor(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);

        // Advertising data: flags, the 16-bit service UUID 0xFFD0, the complete name.
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteBuffer advertising = ByteBuffer.allocate(9 + name.length)
                .put(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xD0, (byte) 0xFF})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising.array()), -58, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /**
     * A new GATT client: offer the service, watch what the client writes, and bring the link up
     * shortly after, as a real connection would.
     */
    private void onNewGatt(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(notify);

        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = newGatt;
        host = shadow.getGattCallback();
        // Passes on what the shadow reports, noting link, MTU and commands on the way.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED)
                    main.removeCallbacks(tick);
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                mtu = newMtu;
                host.onMtuChanged(g, newMtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                host.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                final byte[] bytes = characteristic.getValue().clone();
                main.post(() -> answer(bytes));
                host.onCharacteristicWrite(g, characteristic, status);
            }
        });
        main.post(() -> shadow.notifyConnection(MAC));
    }

    private static ByteBuffer packet(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putString(ByteBuffer out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.put((byte) bytes.length).put(bytes);
    }

    /**
     * Reply: opcode, status (0 = success, 1 = unknown command), fields little-endian.
     */
    private void answer(byte[] command) {
        ByteBuffer in = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = packet(64).put(in.get()).put((byte) 0);
        switch (command[0]) {
            case 0x01: // feature map: EEG, ECG, impedance, IMU, breath
                out.putInt(0x400000 | 0x800000 | 0x1000000 | 0x2000000 | 0x8000000);
                break;
            case 0x02: // battery level, %
                out.put((byte) batteryLevel);
                break;
            case 0x03: // MTU: 0 when the largest packet fits, and the MTU
                out.put((byte) (mtu - 3 >= 3 + EEG_CHANNELS * 3 * EEG_PER_PACKAGE ? 0 : 1)).putShort((short) mtu);
                break;
            case 0x04:
                putString(out, NAME);
                break;
            case 0x05:
                putString(out, MODEL);
                break;
            case 0x06:
                putString(out, HARDWARE_TYPE);
                putString(out, HARDWARE_VERSION);
                break;
            case 0x07:
                putString(out, FIRMWARE);
                break;
            case 0x08: // EEG config: rate, channel mask, samples per package, bits, µV per step
                out.putShort((short) EEG_RATE).putInt(0xFF).putShort((short) EEG_PER_PACKAGE).put((byte) 24).putFloat(UV_PER_STEP);
                break;
            case 0x09: // EEG capabilities: rates, max channels, max samples per package, resolutions
                out.put((byte) 2).putShort((short) 250).putShort((short) 500).put((byte) EEG_CHANNELS)
                        .putShort((short) EEG_PER_PACKAGE).put((byte) 1).put((byte) 24);
                break;
            case 0x0A:
                out.putShort((short) ECG_RATE).putInt(0x03).putShort((short) ECG_PER_PACKAGE).put((byte) 24).putFloat(UV_PER_STEP);
                break;
            case 0x0B:
                out.put((byte) 1).putShort((short) 250).put((byte) ECG_CHANNELS)
                        .putShort((short) ECG_PER_PACKAGE).put((byte) 1).put((byte) 24);
                break;
            case 0x0C: // IMU config: rate, axes, samples per package, g and °/s per step
                out.putShort((short) IMU_RATE).put((byte) IMU_AXES).putShort((short) IMU_PER_PACKAGE).putFloat(G_PER_STEP).putFloat(DPS_PER_STEP);
                break;
            case 0x0D:
                out.putShort((short) BRTH_RATE).putInt(0x01).putShort((short) BRTH_PER_PACKAGE).put((byte) 24).putFloat(UV_PER_STEP);
                break;
            case 0x0E: // data switch flags
                dataSwitch = in.getInt();
                break;
            case 0x0F: // data transfer on (1) or off (0); packages count from 1 again
                main.removeCallbacks(tick);
                if (in.get() == 1) {
                    packageIndex = 0;
                    main.postDelayed(tick, TICK_MS);
                }
                break;
            default:
                out.put(1, (byte) 1);
        }
        send(out);
    }

    private void send(ByteBuffer out) {
        byte[] value = new byte[out.position()];
        out.rewind();
        out.get(value);
        if (Build.VERSION.SDK_INT >= 33) {
            host.onCharacteristicChanged(gatt, notify, value);
        } else {
            notify.setValue(value);
            host.onCharacteristicChanged(gatt, notify);
        }
    }

    private static double sine(double amplitude, double hz, int sample, int rate, double phase) {
        return amplitude * Math.sin(2 * Math.PI * hz * sample / rate + phase);
    }

    // 24-bit samples are big-endian offset binary.
    private static void put24(ByteBuffer out, double value, float perStep) {
        int raw = (int) Math.round(value / perStep) + 0x800000;
        out.put((byte) (raw >> 16)).put((byte) (raw >> 8)).put((byte) raw);
    }

    /**
     * One package of each switched-on type: type, package index (16 bits, from 1), samples.
     * EEG: 10 Hz, 20 µV; ECG: 1.2 Hz, 1 mV; breath: 0.25 Hz, 500 µV; IMU: 1 g on Z plus a 10 °/s
     * turn about Z at 0.5 Hz; impedance: EEG then ECG channels, 10 kΩ + 1 per channel.
     */
    private void tick() {
        packageIndex++;
        short index = (short) packageIndex;
        if ((dataSwitch & IMPEDANCE) != 0) {
            ByteBuffer out = packet(3 + 8 * (EEG_CHANNELS + ECG_CHANNELS)).put((byte) 0x12).putShort(index);
            for (int c = 0; c < EEG_CHANNELS + ECG_CHANNELS; c++)
                out.putFloat(10 + c);
            for (int c = 0; c < EEG_CHANNELS + ECG_CHANNELS; c++)
                out.putFloat(0);
            send(out);
        }
        if ((dataSwitch & EEG) != 0) {
            ByteBuffer out = packet(3 + EEG_PER_PACKAGE * EEG_CHANNELS * 3).put((byte) 0x10).putShort(index);
            for (int s = (packageIndex - 1) * EEG_PER_PACKAGE; s < packageIndex * EEG_PER_PACKAGE; s++)
                for (int c = 0; c < EEG_CHANNELS; c++)
                    put24(out, sine(20, 10, s, EEG_RATE, c), UV_PER_STEP);
            send(out);
        }
        if ((dataSwitch & ECG) != 0) {
            ByteBuffer out = packet(3 + ECG_PER_PACKAGE * ECG_CHANNELS * 3).put((byte) 0x11).putShort(index);
            for (int s = (packageIndex - 1) * ECG_PER_PACKAGE; s < packageIndex * ECG_PER_PACKAGE; s++)
                for (int c = 0; c < ECG_CHANNELS; c++)
                    put24(out, sine(1000, 1.2, s, ECG_RATE, c), UV_PER_STEP);
            send(out);
        }
        if ((dataSwitch & IMU) != 0) {
            ByteBuffer out = packet(3 + IMU_PER_PACKAGE * IMU_AXES * 2 * 2).put((byte) 0x13).putShort(index);
            for (int s = (packageIndex - 1) * IMU_PER_PACKAGE; s < packageIndex * IMU_PER_PACKAGE; s++)
                out.putShort((short) 0).putShort((short) 0).putShort((short) Math.round(1 / G_PER_STEP))
                        .putShort((short) 0).putShort((short) 0).putShort((short) Math.round(sine(10, 0.5, s, IMU_RATE, 0) / DPS_PER_STEP));
            send(out);
        }
        if ((dataSwitch & BRTH) != 0) {
            ByteBuffer out = packet(3 + BRTH_PER_PACKAGE * 3).put((byte) 0x15).putShort(index);
            for (int s = (packageIndex - 1) * BRTH_PER_PACKAGE; s < packageIndex * BRTH_PER_PACKAGE; s++)
                put24(out, sine(500, 0.25, s, BRTH_RATE, 0), UV_PER_STEP);
            send(out);
        }
        main.postDelayed(tick, TICK_MS);
    }
}
