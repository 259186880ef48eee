/*
 * Exercises the com.telrezo sensor library from scan through connect, command replies, data
 * streaming and disconnect, with StandInSensor acting as the Bluetooth device on Robolectric's
 * shadows. setUp clears the library's singletons and registers a fresh StandInSensor. The helpers
 * scanned, ready and streaming each build on the one before to reach the state a test needs. The
 * shared recorder delegate appends every state change and data delivery to two lists that the
 * assertions read afterwards. StandInSensor answers and streams through main-looper tasks, so
 * nothing arrives until a test runs that looper with idle or idleFor.
 */
package com.telrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import blesensor.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorLibraryTest {

    /**
     * Captures one command reply; the volatile fields and the one-shot latch let a test thread
     * wait for a reply delivered from another thread, as the timeout test does.
     */
    static class Result implements SensorProfile.Callback {
        volatile Integer code;
        volatile String error;
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void gotResult(int retCode, String error) {
            code = retCode;
            this.error = error;
            done.countDown();
        }
    }

    private final List<BLEDevice.State> states = new ArrayList<>();
    private final List<SensorData> deliveries = new ArrayList<>();
    private final SensorProfile.SensorProfileDelegate recorder = new SensorProfile.SensorProfileDelegate() {
        public void onErrorCallback(SensorProfile profile, String error) {
        }

        public void onSensorNotifyData(SensorProfile profile, SensorData sensorData) {
            deliveries.add(sensorData);
        }

        public void onStateChange(SensorProfile profile, BLEDevice.State deviceState) {
            states.add(deviceState);
        }
    };
    private BluetoothAdapter adapter;
    private SensorController controller;

    @Before
    public void setUp() throws Exception {
        // The library's singletons outlive a Robolectric test; each test starts from scratch.
        for (Class<?> type : Arrays.asList(SensorController.class, InternalScaner.class)) {
            // Each singleton keeps itself in a static field named instance; clearing it makes the
            // next getInstance build a new one, so scan results and known sensors do not carry
            // over between tests.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // The object is not kept: its constructor switches the adapter on, adds the scan result
        // and hooks GATT connections to the device, and that wiring is all the tests need.
        new StandInSensor(RuntimeEnvironment.getApplication());
        controller = SensorController.getInstance();
    }

    @After
    public void tearDown() {
        controller.stopScan();
    }

    /**
     * Runs only main-looper tasks that are due now, including ones they post; StandInSensor's 40
     * ms data ticks are delayed, so streaming needs idleFor to move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A scan reports the stand-in at once, which makes it known to getSensor.
     */
    private SensorProfile scanned() {
        // The 6000 ms period is never waited for: the result is already in the scanner, and
        // stopping at once leaves no active scan for later steps.
        controller.startScan(6000);
        controller.stopScan();
        SensorProfile sensor = controller.getSensor(StandInSensor.MAC);
        // Set after the scan, so the recorded states start with the connection.
        sensor.delegate = recorder;
        return sensor;
    }

    private SensorProfile ready() {
        SensorProfile sensor = scanned();
        // connect only starts the link; idle runs the posted connection notice and the library's
        // follow-up steps until the device reports Ready.
        assertTrue(sensor.connect());
        idle();
        return sensor;
    }

    private SensorProfile streaming(int packageSampleCount) {
        SensorProfile sensor = ready();
        Result init = new Result(), start = new Result();
        // The first argument is the samples per delivered package, the second the timeout in ms; a
        // code of 1 means success.
        sensor.initALL(packageSampleCount, 1000, init);
        idle();
        sensor.startDataNotification(start);
        idle();
        assertEquals(Integer.valueOf(1), init.code);
        assertEquals(Integer.valueOf(1), start.code);
        return sensor;
    }

    @Test
    public void isEnableFollowsTheAdapter() {
        assertTrue(controller.isEnable());
        shadowOf(adapter).setEnabled(false);
        assertFalse(controller.isEnable());
    }

    @Test
    public void scanPeriodListsTheStandIn() throws Exception {
        final List<BLEDevice> found = new ArrayList<>();
        final CountDownLatch period = new CountDownLatch(1);
        // The delegate is expected once, when the 6000 ms period ends, so the latch allows 10 s of
        // real time.
        controller.delegate = scanResult -> {
            found.addAll(scanResult);
            period.countDown();
        };
        assertTrue(controller.startScan(6000));
        assertTrue(period.await(10, TimeUnit.SECONDS));

        assertEquals(1, found.size());
        assertEquals(StandInSensor.MAC, found.get(0).mac);
        assertEquals(StandInSensor.NAME, found.get(0).name);
        // These are the values StandInSensor put into its ScanResult.
        assertEquals(-58, found.get(0).rssi);
    }

    @Test
    public void stopScanEndsTheScanAndItsStopTimer() throws Exception {
        controller.startScan(6000);
        controller.stopScan();
        assertFalse(controller.isScaning());
        // Also checks the shadow scanner, so the stop reached Bluetooth and not just the library's
        // flag.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // An earlier scan's stop timer must not end a later scan.
        InternalScaner scanner = InternalScaner.getInstance();
        InternalScaner.ScanCallback ignore = new InternalScaner.ScanCallback() {
            public void onScanResult(BluetoothDevice bluetoothDevice, int rssi) {
            }

            public void onScanFailed(int errorCode) {
            }
        };
        // The first scan's 200 ms timer would fire during the 500 ms sleep, well inside the second
        // scan's 5000 ms, so isScanning staying true shows that timer no longer acts.
        scanner.startScan(200, ignore);
        scanner.stopScan();
        scanner.startScan(5000, ignore);
        Thread.sleep(500);
        assertTrue(scanner.isScanning());
        // Nor one that a new start replaced without a stop.
        scanner.startScan(200, ignore);
        // Same timing, but the 200 ms scan is replaced without a stopScan in between.
        scanner.startScan(5000, ignore);
        Thread.sleep(500);
        assertTrue(scanner.isScanning());
        scanner.stopScan();
    }

    @Test
    public void getSensorNeedsAScannedDevice() {
        assertNull(controller.getSensor(StandInSensor.MAC));
        SensorProfile sensor = scanned();
        assertSame(sensor, controller.getSensor(StandInSensor.MAC));
        assertEquals(StandInSensor.NAME, sensor.getDevice().name);
        assertEquals(BLEDevice.State.Invalid, sensor.getDeviceState());
    }

    @Test
    public void connectGoesConnectedThenReady() {
        SensorProfile sensor = ready();
        // Exactly two entries, since the recorder was set after the scan and the earlier Invalid
        // state is not listed.
        assertEquals(Arrays.asList(BLEDevice.State.Connected, BLEDevice.State.Ready), states);
        assertEquals("Ready", sensor.getDeviceStateString());
    }

    @Test
    public void deviceInfoAndBatteryComeFromTheSensor() {
        SensorProfile sensor = ready();
        Result info = new Result(), battery = new Result();
        // Both commands go out before one idle, which keeps running the looper until no reply or
        // follow-up task is left due.
        sensor.fetchDeviceInfo(false, 1000, info);
        sensor.getBatteryLevel(1000, battery);
        idle();

        assertEquals(Integer.valueOf(1), info.code);
        SensorProfile.DeviceInfo deviceInfo = sensor.getDeviceInfo();
        assertEquals(StandInSensor.NAME, deviceInfo.deviceName);
        assertEquals(StandInSensor.MODEL, deviceInfo.modelName);
        assertEquals(StandInSensor.HARDWARE_VERSION, deviceInfo.hardwareVersion);
        assertEquals(StandInSensor.FIRMWARE, deviceInfo.firmwareVersion);
        // StandInSensor answers fine when mtu - 3 is at least 3 + 8 × 3 × 10 = 243, one EEG
        // package; with 247 that is 244 ≥ 243.
        assertEquals(247, deviceInfo.MTUSize);
        assertTrue(deviceInfo.isMTUFine);
        // The battery reply is the result code itself: StandInSensor's default batteryLevel of 87.
        assertEquals(Integer.valueOf(87), battery.code);
    }

    @Test
    public void initAllSetsUpEverySensor() {
        SensorProfile sensor = ready();
        Result init = new Result();
        sensor.initALL(10, 1000, init);
        idle();

        assertEquals(Integer.valueOf(1), init.code);
        assertTrue(sensor.hasInit());
        SensorProfile.DeviceInfo info = sensor.getDeviceInfo();
        // Counts follow StandInSensor's configuration replies: mask 0xFF has 8 bits set, ECG mask
        // 0x03 has 2, the IMU reports 3 axes and breath mask 0x01 has 1.
        assertEquals(8, info.EEGChannelCount);
        assertEquals(2, info.ECGChannelCount);
        assertEquals(3, info.AccChannelCount);
        assertEquals(1, info.BRTHChannelCount);
    }

    @Test
    public void initStepByStepReportsEachSensor() {
        SensorProfile sensor = ready();
        Result feature = new Result(), eeg = new Result(), ecg = new Result(), imu = new Result(),
                brth = new Result(), dataSwitch = new Result();
        // With true the code is the feature map StandInSensor sends; the later call with false
        // returns the data switch flags instead.
        sensor.initDataTransfer(true, 1000, feature);
        idle();
        sensor.initEEG(10, 1000, eeg);
        sensor.initECG(10, 1000, ecg);
        sensor.initIMU(10, 1000, imu);
        sensor.initBRTH(10, 1000, brth);
        idle();
        sensor.initDataTransfer(false, 1000, dataSwitch);
        idle();

        assertEquals(Integer.valueOf(0x400000 | 0x800000 | 0x1000000 | 0x2000000 | 0x8000000), feature.code);
        assertEquals(Integer.valueOf(8), eeg.code);
        assertEquals(Integer.valueOf(2), ecg.code);
        assertEquals(Integer.valueOf(3), imu.code);
        assertEquals(Integer.valueOf(1), brth.code);
        // These are the five bits StandInSensor tests in tick (EEG, ECG, impedance, IMU, breath),
        // so all of them stream once data starts.
        assertEquals(Integer.valueOf(0x10000 | 0x20000 | 0x40000 | 0x80000 | 0x200000), dataSwitch.code);
    }

    @Test
    public void dataNotificationDeliversEachTypeOnceWithImpedance() {
        // 15 is no multiple of any package size, so every type keeps samples back between reads.
        streaming(15);
        // One second at 40 ms a tick is about 25 packages per type; EEG's 10 samples a package
        // give about 250 samples, delivered in groups of 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Holds the next expected sampleIndex per data type; each delivery must continue where the
        // last one of its type stopped, so a dropped or repeated sample fails.
        Map<Integer, Integer> nextIndex = new HashMap<>();
        for (SensorData data : deliveries) {
            int first = nextIndex.getOrDefault(data.dataType, 0);
            for (int c = 0; c < data.channelCount; c++) {
                List<SensorData.Sample> samples = data.channelSamples.get(c);
                assertEquals(15, samples.size());
                for (int i = 0; i < samples.size(); i++)
                    assertEquals(first + i, samples.get(i).sampleIndex);
            }
            nextIndex.put(data.dataType, first + 15);
        }
        assertEquals(Arrays.asList(1, 2, 16, 17, 21), new ArrayList<>(new java.util.TreeSet<>(nextIndex.keySet())));

        for (SensorData data : deliveries) {
            // Second sample of the last channel; t matches StandInSensor's signal only because
            // sampleIndex counts from 0 at the start, as its sample number does.
            SensorData.Sample sample = data.channelSamples.get(data.channelCount - 1).get(1);
            double t = sample.sampleIndex / (double) data.sampleRate;
            if (data.dataType == SensorData.NTF_EEG) {
                // The last EEG channel is 7, given phase 7 and impedance 10 + 7; the 0.05
                // tolerance covers rounding to 0.02235 µV steps, at most about 0.011.
                assertEquals(20 * Math.sin(2 * Math.PI * 10 * t + 7), sample.data, 0.05);
                assertEquals(17, sample.impedance, 0);
            } else if (data.dataType == SensorData.NTF_ECG) {
                // ECG impedances follow the eight EEG channels, so channel 0 gets 10 + 8 = 18 and
                // channel 1, the last, gets 19 and phase 1.
                assertEquals(1000 * Math.sin(2 * Math.PI * 1.2 * t + 1), sample.data, 0.05);
                assertEquals(19, sample.impedance, 0);
                assertEquals(18, data.channelSamples.get(0).get(1).impedance, 0);
            } else if (data.dataType == SensorData.NTF_ACC_DATA) {
                // The last accelerometer axis is Z, sent as 4096 steps of 1/4096 g, which is 1 g.
                assertEquals(1, sample.data, 0.001);
            }
        }
    }

    @Test
    public void stopDataNotificationEndsDelivery() {
        SensorProfile sensor = streaming(10);
        Result stop = new Result();
        sensor.stopDataNotification(stop);
        idle();
        // Counted after the stop was answered; the following 500 ms would hold about 12 ticks, so
        // any later delivery means streaming went on.
        int delivered = deliveries.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(Integer.valueOf(1), stop.code);
        assertFalse(sensor.hasStartDataNotification());
        assertEquals(delivered, deliveries.size());
    }

    @Test
    public void disconnectEndsInDisconnected() {
        SensorProfile sensor = streaming(10);
        sensor.disconnect();
        idle();

        assertEquals(BLEDevice.State.Disconnected, sensor.getDeviceState());
        assertEquals(Arrays.asList(BLEDevice.State.Disconnecting, BLEDevice.State.Disconnected),
                states.subList(states.size() - 2, states.size()));
        assertFalse(sensor.hasInit());
        assertFalse(sensor.hasStartDataNotification());
    }

    @Test
    public void unansweredCommandTimesOutAndTheNextOneRuns() throws Exception {
        SensorProfile sensor = ready();
        Result late = new Result(), next = new Result();
        // The stand-in's reply waits on the main looper, which is not run until the timeout.
        sensor.getBatteryLevel(100, late);
        assertTrue(late.done.await(2, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(-1), late.code);

        // Runs the reply posted for the timed-out command, which must not be taken as the answer
        // to next.
        idle();
        sensor.getBatteryLevel(1000, next);
        idle();
        assertEquals(Integer.valueOf(87), next.code);
    }

    @Test
    public void startBeforeReadyFails() {
        SensorProfile sensor = scanned();
        Result start = new Result();
        // No idle is needed: the failure is reported within the call.
        sensor.startDataNotification(start);

        assertEquals(Integer.valueOf(-1), start.code);
        assertEquals("Please connect first", start.error);
        assertNotNull(controller.getSensor(StandInSensor.MAC));
    }
}
