/*
 * Runs the BLE sensor library through a caller's sequence: scan, take the sensor by MAC, connect,
 * read device info and battery, initialise its channels, stream data for a while, then disconnect.
 * Requests queue work on the main looper, so each step is followed by advance, which lets that
 * work run and the callbacks print; without it the results would not appear yet. Scan results
 * arrive through the controller's delegate and release a latch, while state changes, errors and
 * data arrive through the sensor's delegate. The global context and the StandInSensor are set up
 * before the controller is fetched.
 */
package com.telrezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import blesensor.StandInSensor;

/**
 * The BLE sensor library as a caller app uses it, against the stand-in sensor:
 * mvn -q test -Dtest=BleSensorExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleSensorExample {

    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }

    /**
     * Runs what the sensor has queued on the main looper for the given time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SensorProfile.Callback printing(final String step) {
        // Prints the return code and adds the error text only when it is not empty, so a call
        // ending with 0 and no error prints as step: 0.
        return (retCode, error) -> print(step, retCode + (error.isEmpty() ? "" : " " + error));
    }

    @Test
    public void run() throws Exception {
        // Set before any controller or sensor is made, so the library has an application context
        // from the start.
        BluetoothService.GlobalContext = RuntimeEnvironment.getApplication();
        // Built only for its effect on construction; the object itself is not kept.
        new StandInSensor(RuntimeEnvironment.getApplication());
        SensorController controller = SensorController.getInstance();
        print("isEnable", controller.isEnable());

        // Counted down by the first batch of scan results, so await returns as soon as any result
        // arrives.
        final CountDownLatch period = new CountDownLatch(1);
        controller.delegate = (List<BLEDevice> scanResult) -> {
            for (BLEDevice device : scanResult)
                print("onSensorScanResult", device.name + " " + device.mac + " rssi " + device.rssi);
            period.countDown();
        };
        print("startScan(6000)", controller.startScan(6000));
        // The boolean from await is not checked, so a scan with no results still carries on after
        // 10 seconds.
        period.await(10, TimeUnit.SECONDS);
        controller.stopScan();
        print("stopScan, isScaning", controller.isScaning());

        // getSensor looks the device up by MAC, and the found device's name is printed to confirm
        // the match.
        SensorProfile sensor = controller.getSensor(StandInSensor.MAC);
        print("getSensor", sensor.getDevice().name);
        sensor.delegate = new SensorProfile.SensorProfileDelegate() {
            // Holds the data types already printed; add returns false for a repeat, which ends the
            // callback early.
            final Set<Integer> shown = new HashSet<>();

            public void onErrorCallback(SensorProfile profile, String error) {
                print("onErrorCallback", error);
            }

            // The first delivery of each data type.
            public void onSensorNotifyData(SensorProfile profile, SensorData data) {
                if (!shown.add(data.dataType))
                    return;
                // First sample of the first channel; an empty channel list would throw here.
                SensorData.Sample sample = data.channelSamples.get(0).get(0);
                print("onSensorNotifyData", "type " + data.dataType + ", " + data.channelCount + " channels x "
                        + data.channelSamples.get(0).size() + " samples, first: index " + sample.sampleIndex
                        + " value " + sample.data + " impedance " + sample.impedance);
            }

            public void onStateChange(SensorProfile profile, BLEDevice.State deviceState) {
                print("onStateChange", deviceState);
            }
        };

        print("connect", sensor.connect());
        // Lets the queued connect work run so the state change prints before the next requests.
        advance(10);

        // Both requests are queued with a 1000 timeout before one advance runs them together.
        sensor.fetchDeviceInfo(false, 1000, printing("fetchDeviceInfo"));
        sensor.getBatteryLevel(1000, printing("getBatteryLevel"));
        advance(10);
        // Read only after the advance, once fetchDeviceInfo has had its turn on the looper.
        SensorProfile.DeviceInfo info = sensor.getDeviceInfo();
        print("deviceInfo", info.deviceName + ", model " + info.modelName + ", hardware " + info.hardwareVersion
                + ", firmware " + info.firmwareVersion + ", MTU " + info.MTUSize);

        sensor.initALL(10, 1000, printing("initALL"));
        advance(10);
        // Channel counts are printed after initALL has run, not before.
        print("channels", "EEG " + info.EEGChannelCount + ", ECG " + info.ECGChannelCount + ", acc "
                + info.AccChannelCount + ", gyro " + info.GyroChannelCount + ", breath " + info.BRTHChannelCount);

        sensor.startDataNotification(printing("startDataNotification"));
        // 400 ms of looper time lets several notifications arrive, though the delegate prints only
        // the first of each data type.
        advance(400);
        sensor.stopDataNotification(printing("stopDataNotification"));
        advance(10);

        // disconnect takes no callback, so the final state is read after the looper advances.
        sensor.disconnect();
        advance(10);
        print("state", sensor.getDeviceStateString());
    }
}
