/*
 * Wraps an InternalProfile link to one sensor device: it reads device info and the feature map,
 * configures each reported stream, switches notifications on and turns raw packets into
 * per-channel sample batches for a delegate. initALL runs setup as a callback chain that fills
 * featureMap, notifyDataFlag, _deviceInfo and the sensorDatas slots that onData relies on. Each
 * packet is routed by its first byte, checked for duplicate or skipped indexes in
 * checkReadSamples, decoded by readSamples into its slot's buffer and flushed by sendSensorData in
 * multiples of the caller's package size. A disconnect clears buffers and notifyDataFlag, so
 * hasInit turns false until setup runs again.
 */
package com.telrezo;

import android.util.Log;

import com.telrezo.InternalProfile.CommandResponseCallback;

import java.util.Vector;

public class SensorProfile {

    static final String NAME = "Synchronisdk";
    /**
     * Used as the tag for every Log.d call in this class.
     */
    static final String TAG = NAME;

    /**
     * These are indexes into sensorDatas, not the NTF_ codes found in packet byte 0; onData maps
     * each NTF_ code to one slot, and a single NTF_IMU packet feeds both the ACC and GYRO slots.
     * DATA_TYPE_COUNT sizes the array and bounds the loop in clear.
     */
    static final int DATA_TYPE_EEG = 0x00;
    static final int DATA_TYPE_ECG = 0x01;
    static final int DATA_TYPE_ACC = 0x02;
    static final int DATA_TYPE_GYRO = 0x03;
    static final int DATA_TYPE_BRTH = 0x04;
    static final int DATA_TYPE_COUNT = 0x05;

    /**
     * All commands, state queries and the transfer flag read by onData go through this profile.
     */
    private InternalProfile profile;
    private BLEDevice device;
    String deviceMac;
    /**
     * Bit set built up by initALL and the init methods and sent to the device by
     * initDataTransfer(false); reset puts it back to 0 on disconnect.
     */
    int notifyDataFlag;

    /**
     * One slot per DATA_TYPE index, null until the matching init method succeeds. If a packet
     * arrives for a null slot, checkReadSamples hits a NullPointerException, catches it, logs and
     * drops the packet.
     */
    SensorData[] sensorDatas;

    /**
     * Latest impedance and saturation values, indexed by channel position with EEG channels first
     * and ECG after them; onData swaps in new lists for each impedance packet rather than editing
     * these.
     */
    Vector<Float> impedanceData;
    Vector<Float> saturationData;
    /**
     * Filled by initDataTransfer(true); while it is still 0 every has* test is false and hasInit
     * returns false.
     */
    int featureMap;
    DeviceInfo _deviceInfo = new DeviceInfo();

    public BLEDevice getDevice(){
        return device;
    }

    /**
     * Returns the same instance that later device replies keep writing into, so fields may still
     * change after this call.
     */
    public DeviceInfo getDeviceInfo(){
        return _deviceInfo;
    }

    /**
     * Registers the state and error callbacks at once, so disconnects are seen even before initALL
     * runs.
     */
    public SensorProfile(String deviceMac, InternalProfile profile, BLEDevice device) {
        super();
        this.deviceMac = deviceMac;
        this.device = device;
        this.profile = profile;
        this.sensorDatas = new SensorData[DATA_TYPE_COUNT];
        this.impedanceData = new Vector<Float>();
        this.saturationData = new Vector<Float>();
        this.notifyDataFlag = 0;
        this.featureMap = 0;

        this.profile.setCallBack(new InternalProfile.Callbacks() {
            @Override
            public void onErrorCallback(InternalProfile profile, final String error) {
                // delegate is volatile and may be changed from another thread; reading it once
                // into d means the null check and the call use the same value.
                SensorProfileDelegate d = SensorProfile.this.delegate;
                if (d != null) {
                    try {
                        d.onErrorCallback(SensorProfile.this, error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStateChange(InternalProfile profile, final BLEDevice.State deviceState) {
                // Buffers and notifyDataFlag are cleared before the delegate is told, so a
                // delegate reacting to the disconnect already sees the reset state.
                if (deviceState == BLEDevice.State.Disconnected || deviceState == BLEDevice.State.Invalid) {
                    reset();
                }
                SensorProfileDelegate d = SensorProfile.this.delegate;
                if (d != null) {
                    try {
                        d.onStateChange(SensorProfile.this, deviceState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Mirrors the profile's transfer flag; it does not say whether any stream was configured.
     */
    public boolean hasStartDataNotification(){
        return isDataTransferOn();
    }

    private boolean hasEEG() {
        // Each has* method tests one bit of featureMap; the bits used are 0x400000, 0x800000,
        // 0x2000, 0x2000000, 0x1000000 and 0x8000000.
        return (this.featureMap & 0x400000) != 0;
    }
    private boolean hasECG() {
        return (this.featureMap & 0x800000) != 0;
    }
    private boolean hasEMG() {
        return (this.featureMap & 0x2000) != 0;
    }
    private boolean hasIMU() {
        return (this.featureMap & 0x2000000) != 0;
    }
    private boolean hasImpedance() {
        return (this.featureMap & 0x1000000) != 0;
    }
    private boolean hasBrth() {
        return (this.featureMap & 0x8000000) != 0;
    }

    /**
     * True only after a feature map with at least one bit has been read and at least one notify
     * flag has been set; a disconnect zeroes notifyDataFlag and makes this false again.
     */
    public boolean hasInit(){
        if (featureMap != 0 && notifyDataFlag != 0)
            return true;
        else
            return false;
    }


    private boolean isDataTransferOn() {
        return this.profile.isDataTransfering;
    }

    private void reset() {
        // Only notifyDataFlag is zeroed; featureMap and the sensorDatas slots are kept.
        this.notifyDataFlag = 0;
        this.clear();
    }

    private void clear() {
        // Skips slots that are still null, so it can run before any init method has succeeded.
        for (int i = 0; i < SensorProfile.DATA_TYPE_COUNT; i++) {
            SensorData data = this.sensorDatas[i];
            if (data != null)
                data.clear();
        }
        this.impedanceData.clear();
        this.saturationData.clear();
    }

    /**
     * A negative retCode means failure with a message. On success the value depends on the call:
     * 1, a channel count, the feature map, the notify flag, a battery level or an MTU size.
     */
    public interface Callback {
        void gotResult(int retCode, String error);
    }

    private static float getFloat(byte[] data, int offset) {
        // Assembles four bytes little-endian into IEEE 754 float bits; for example 00 00 80 3F
        // gives 0x3F800000, which is 1.0f.
        int x = (data[offset + 0] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);

        return Float.intBitsToFloat(x);
    }

    /**
     * Returns true when the packet was new and its samples were added, and false for a repeated
     * index or any exception. Gaps are filled with placeholder samples before the real ones, so
     * sample indexes stay continuous.
     */
    private boolean checkReadSamples(final byte[] data, SensorData sensorData, int offset, int increase) {
        try {
            // The package index is little-endian in bytes 1 and 2; bytes from offset onward carry
            // the samples.
            int packageIndex = ((data[2] & 0xff) << 8) | (data[1] & (0xff));
            int receivedPackageIndex = packageIndex;
            // the 16-bit package index wraps around
            if (packageIndex < sensorData.lastPackageIndex) {
                // Example: last index 0xFFFE and received 0x0001 gives 0x10001, so diff is 3 and
                // two packages are treated as lost.
                packageIndex += 0x10000;
            } else if (packageIndex == sensorData.lastPackageIndex) {
                // The same index twice in a row means a repeated packet; it is dropped without
                // touching the buffers.
                return false;
            }

            int diff = packageIndex - sensorData.lastPackageIndex;
            if (diff > 1) {
                int count = sensorData.packageSampleCount;
                // diff becomes the number of missing packages. With packageSampleCount 10 and two
                // missing packages, lostLength is 20 placeholder samples per masked channel.
                diff--;
                int lostLength = count * diff;
                // With lostLength above 0, readSamples ignores data and offset and writes
                // zero-valued samples marked isLost.
                this.readSamples(data, sensorData, 0, increase, lostLength);
                if (receivedPackageIndex == 0) {
                    // Setting the index just below the received one keeps it consistent before the
                    // real read below; received 0 wraps back to 0xFFFF.
                    sensorData.lastPackageIndex = 0xffff;
                } else {
                    sensorData.lastPackageIndex = receivedPackageIndex - 1;
                }

                // Adding the missing packages to the counter moves sampleIndex past the
                // placeholders. Example: counter 5 and size 10 gives lost indexes 50 to 69, then
                // real samples start at 70.
                sensorData.lastPackageCounter += diff;
            }

            this.readSamples(data, sensorData, offset, increase, 0);
            sensorData.lastPackageIndex = receivedPackageIndex;
            sensorData.lastPackageCounter++;
            return true;
        } catch (Exception e) {
            Log.d(SensorProfile.TAG, "error in process data" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Appends one package of samples, or lostLength placeholders, to each masked channel of
     * sensorData.channelSamples. Timestamps come from the running sample index, not from
     * wall-clock time.
     */
    private void readSamples(final byte[] data, SensorData sensorData, int offset, int increase, int lostLength) {
        int sampleCount = sensorData.packageSampleCount;
        // Integer division: 250 Hz gives 4 ms, 300 Hz gives 3 ms after truncation. A sampleRate of
        // 0 throws ArithmeticException, which checkReadSamples catches so the packet is dropped.
        int intervalInMs = 1000 / sensorData.sampleRate;

        if (lostLength > 0) {
            sampleCount = lostLength;
        }

        double K = sensorData.K;
        // lastPackageCounter counts every package, lost ones included, so this is the index of the
        // first sample in the current package.
        int sampleIndex = sensorData.lastPackageCounter * sensorData.packageSampleCount;

        Vector<Float> listImpedance = this.impedanceData;
        Vector<Float> listSaturation = this.saturationData;
        Vector<Vector<SensorData.Sample>> samples;
        // After sendSensorData has handed over every sample it sets the buffer to null, and a new
        // set of channel vectors is built here.
        if (sensorData.channelSamples == null) {
            samples = new Vector<Vector<SensorData.Sample>>();
            for (int i = 0; i < sensorData.channelCount; i++) {
                Vector<SensorData.Sample> it = new Vector<SensorData.Sample>();
                samples.add(it);
            }
        } else {
            // Vector.clone is shallow, so the per-channel vectors are the same objects, and the
            // samples added below land in the existing buffer.
            samples = (Vector<Vector<SensorData.Sample>>) (sensorData.channelSamples.clone());
        }


        // offset moves inside the channel loop by the bytes each sample reads, then by increase
        // after each sample. For IMU with three channels, six bytes are read and six skipped, so
        // ACC at 3 and GYRO at 9 interleave in 12-byte steps.
        for (int i = 0; i < sampleCount; i++, sampleIndex++, offset += increase) {
            int impedanceOffset = 0;
            // Impedance entries for dataType NTF_ECG, which initECG assigns, follow those of the EEG
            // channels. Its index therefore starts at the EEG channel count, and this expects
            // sensorDatas[DATA_TYPE_EEG] to be set.
            if (sensorData.dataType == SensorData.NTF_ECG) {
                impedanceOffset = sensorDatas[SensorProfile.DATA_TYPE_EEG].channelCount;
            }
            for (int j = 0; j < sensorData.channelCount; j++) {
                // Channels whose bit is clear in channelMask get no sample and consume no bytes.
                if ((sensorData.channelMask & (1 << j)) != 0) {
                    Vector<SensorData.Sample> it = samples.elementAt(j);
                    float impedance = 0;
                    float saturation = 0;

                    // When no impedance packet has arrived yet, or the list is shorter than the
                    // position, impedance and saturation stay 0.
                    if (impedanceOffset >= 0 && impedanceOffset < listImpedance.size()) {
                        impedance = listImpedance.get(impedanceOffset);
                        saturation = listSaturation.get(impedanceOffset);
                    }
                    // The position advances only for masked channels. For ECG it starts at the EEG
                    // channel count, so with 8 EEG channels the first ECG channel reads entry 8.
                    impedanceOffset++;

                    SensorData.Sample sample = new SensorData.Sample();
                    sample.channelIndex = j;
                    sample.sampleIndex = sampleIndex;
                    sample.timeStampInMs = sampleIndex * intervalInMs;
                    // Placeholders keep the current impedance values but have zero data and isLost
                    // set, so consumers can tell gaps from real zeros.
                    if (lostLength > 0) {
                        sample.rawData = 0;
                        sample.data = 0;
                        sample.impedance = impedance;
                        sample.saturation = saturation;
                        sample.isLost = true;
                    } else {
                        int rawData = 0;
                        if (sensorData.resolutionBits == 8) {
                            // 8-bit values are unsigned with a bias of 128: byte 0x00 gives -128,
                            // 0x80 gives 0 and 0xFF gives 127.
                            rawData = (data[offset] & 0xff) - 128;
                            offset++;
                        } else if (sensorData.resolutionBits == 16) {
                            // 16-bit values are little-endian, and the short cast sign-extends
                            // them: bytes FF FF give -1.
                            rawData = data[offset + 1] & 0xff;
                            rawData = rawData << 8;
                            rawData |= (data[offset] & 0xff);

                            rawData = (short) rawData;
                            offset += 2;
                        } else if (sensorData.resolutionBits == 24) {
                            // 24-bit values are big-endian with a bias of 0x800000: bytes 80 00 00
                            // give 0 and 00 00 00 give -8388608.
                            rawData = (data[offset] & 0xff);
                            rawData = rawData << 16;
                            rawData |= (data[offset + 1] & 0xff) << 8;
                            rawData |= (data[offset + 2] & 0xff);

                            rawData -= 0x800000;
                            offset += 3;
                        }

                        sample.rawData = rawData;
                        // K is the per-step scale from the device config, so data is rawData times
                        // the scale reported for that stream.
                        sample.data = (float) (rawData * K);

                        sample.impedance = impedance;
                        sample.saturation = saturation;
                        sample.isLost = false;
                    }
                    it.add(sample);
                }
            }
        }
        // Reassigning matters only when the vectors were newly built above; with a clone the inner
        // vectors were already shared.
        sensorData.channelSamples = samples;
    }

    /**
     * Delivers the largest whole multiple of minPackageSampleCount held in the buffer and keeps
     * the rest for the next packet. The sample count of channel 0 stands for every channel.
     */
    private void sendSensorData(SensorData sensorData) {
        int dataLength;

        Vector<Vector<SensorData.Sample>> channelSamples = sensorData.channelSamples;

        if (channelSamples.size() > 0) {
            dataLength = channelSamples.get(0).size();
        } else dataLength = 0;

        // Fewer than minPackageSampleCount samples means nothing is sent yet, and the samples stay
        // buffered.
        if (dataLength < sensorData.minPackageSampleCount) {
            return;
        }

        if (channelSamples == null) {
            return;
        }

        // Example: minPackageSampleCount 10 with 27 buffered samples gives 2 packages, so 20 are
        // sent and 7 kept.
        int sendPackageCount = dataLength / sensorData.minPackageSampleCount;
        int savedSampleCount = dataLength - sendPackageCount * sensorData.minPackageSampleCount;
        if (savedSampleCount > 0) {
            Vector<Vector<SensorData.Sample>> leftSamples = new Vector<Vector<SensorData.Sample>>();
            Vector<Vector<SensorData.Sample>> sentSamples = new Vector<Vector<SensorData.Sample>>();
            for (int j = 0; j < sensorData.channelCount; j++) {
                Vector<SensorData.Sample> it = channelSamples.get(j);
                Vector<SensorData.Sample> savedSamples = new Vector<SensorData.Sample>(it.subList(sendPackageCount * sensorData.minPackageSampleCount, dataLength));
                leftSamples.add(savedSamples);
                sentSamples.add(new Vector<SensorData.Sample>(it.subList(0, sendPackageCount * sensorData.minPackageSampleCount)));
            }

            // The buffer is replaced by fresh vectors, or by null, before delivery. Later packets
            // therefore never append to the vectors handed to the delegate, which get only the
            // whole packages.
            sensorData.channelSamples = leftSamples;
            channelSamples = sentSamples;
        } else {
            // With no remainder, the whole buffer goes to the delegate and a new one is started on
            // the next readSamples call.
            sensorData.channelSamples = null;
        }

        // The delegate gets a separate SensorData holding only the sent samples and the fields
        // copied here, so the live buffer stays out of its reach.
        SensorData copySensorData = new SensorData();
        copySensorData.channelSamples = channelSamples;
        copySensorData.dataType = sensorData.dataType;
        copySensorData.deviceName = sensorData.deviceName;
        copySensorData.deviceMac = sensorData.deviceMac;
        copySensorData.sampleRate = sensorData.sampleRate;
        copySensorData.channelCount = sensorData.channelCount;
        copySensorData.minPackageSampleCount = sensorData.minPackageSampleCount;


        // Exceptions thrown by the delegate are printed and swallowed so they do not escape into
        // the notification path.
        SensorProfileDelegate d = SensorProfile.this.delegate;
        if (d != null) {
            try {
                d.onSensorNotifyData(this, copySensorData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handed to the profile by startDataNotification. It routes each packet by byte 0: an
     * impedance packet updates the shared lists, and a sample packet goes through checkReadSamples
     * and then sendSensorData.
     */
    private InternalProfile.DataNotificationCallback dataCallback = new InternalProfile.DataNotificationCallback() {
        @Override
        public void onData(InternalProfile profile, final byte[] data) {
            // Packets arriving after the profile stops transferring are dropped, even if the
            // notification callback is still registered.
            if (!SensorProfile.this.profile.isDataTransfering) {
                return;
            }

            if (data[0] == SensorData.NTF_IMPEDANCE) {
                byte dataLen2 = data[2];
                byte dataLen1 = data[1];

                Vector<Float> listImpedance = new Vector<Float>();
                Vector<Float> listSaturation = new Vector<Float>();

                int offset = 3;
                // The payload after the three-byte header holds count impedance floats and then
                // count saturation floats. Example: a 35-byte packet has 32 payload bytes, so
                // count is 4.
                int count = (data.length - offset) / 4 / 2;

                for (int i = 0; i < count; i++) {

                    float impedanceValue = SensorProfile.getFloat(data, offset);
                    offset += 4;
                    listImpedance.add(impedanceValue);
                }

                for (int i = 0; i < count; i++) {
                    float saturationValue = SensorProfile.getFloat(data, offset);
                    offset += 4;
                    // Each saturation value is stored at one tenth of the float received.
                    listSaturation.add(saturationValue / 10);
                }

                // New lists replace the old ones; a readSamples call already running keeps the
                // lists it read at its start.
                SensorProfile.this.impedanceData = listImpedance;
                SensorProfile.this.saturationData = listSaturation;
            } else if (data[0] == SensorData.NTF_EEG) {
                SensorData sensorData = SensorProfile.this.sensorDatas[SensorProfile.DATA_TYPE_EEG];
                // Samples start right after the three-byte header. With increase 0, readSamples
                // moves offset only by the bytes it reads.
                int offset = 3;
                int increase = 0;

                if (checkReadSamples(data, sensorData, offset, increase)) {
                    sendSensorData(sensorData);
                }
            } else if (data[0] == SensorData.NTF_ECG) {
                SensorData sensorData = SensorProfile.this.sensorDatas[SensorProfile.DATA_TYPE_ECG];
                int offset = 3;
                int increase = 0;

                if (checkReadSamples(data, sensorData, offset, increase)) {
                    sendSensorData(sensorData);
                }
            } else if (data[0] == SensorData.NTF_BRTH) {
                SensorData sensorData = SensorProfile.this.sensorDatas[SensorProfile.DATA_TYPE_BRTH];
                int offset = 3;
                int increase = 0;

                if (checkReadSamples(data, sensorData, offset, increase)) {
                    sendSensorData(sensorData);
                }
            } else if (data[0] == SensorData.NTF_IMU) {
                // One IMU packet holds both streams. Each is read with a step of 6 extra bytes, so
                // each stream skips the other's bytes.
                SensorData sensorData = SensorProfile.this.sensorDatas[SensorProfile.DATA_TYPE_ACC];
                int offset = 3;
                int increase = 6;

                if (checkReadSamples(data, sensorData, offset, increase)) {
                    sendSensorData(sensorData);
                }

                sensorData = SensorProfile.this.sensorDatas[SensorProfile.DATA_TYPE_GYRO];
                // GYRO starts six bytes after ACC in the same packet, and its package index check
                // runs separately on the GYRO slot's own counters.
                offset = 9;

                if (checkReadSamples(data, sensorData, offset, increase)) {
                    sendSensorData(sensorData);
                }
            }
        }
    };

    /**
     * Returns true at once if already Ready or Connected; otherwise it returns whether
     * profile.connect accepted the request, not whether the link is up.
     */
    public boolean connect() {
        if (this.profile.getState() == BLEDevice.State.Ready || this.profile.getState() == BLEDevice.State.Connected) {
            return true;
        }

        if (this.profile.connect(false) == InternalProfile.GF_RET_CODE.GF_SUCCESS) {
            return true;
        }

        return false;
    }


    public void disconnect() {
        // Does nothing when the profile is already Disconnected or Disconnecting.
        if (this.profile.getState() != BLEDevice.State.Disconnected && this.profile.getState() != BLEDevice.State.Disconnecting) {
            this.profile.disconnect();
        }
    }

    /**
     * Needs the Ready state. When transfer is already on it reports success with 1 at once and
     * does not clear the buffers.
     */
    public void startDataNotification(final Callback cb) {

        if (this.profile.getState() != BLEDevice.State.Ready) {
            cb.gotResult(-1, "Please connect first");
            return;
        }

        if (this.profile.isDataTransfering) {
            cb.gotResult(1, "");
            return;
        }
        // Clearing before starting empties sample buffers and impedance lists left over from an
        // earlier session.
        this.clear();

        this.profile.startDataNotification(this.dataCallback, new CommandResponseCallback() {

            @Override
            public void onSetCommandResponse(final int resultId) {
                if (resultId == 0) {
                    cb.gotResult(1, "");
                } else {
                    cb.gotResult(-1, "startDataNotification fail: " + resultId);
                }
            }
        });
    }

    public void stopDataNotification(final Callback callback) {
        // Needs the Ready state, and reports success at once when transfer is already off.
        if (this.profile.getState() != BLEDevice.State.Ready) {
            callback.gotResult(-1, "Please connect first");
            return;
        }

        if (!this.profile.isDataTransfering) {
            callback.gotResult(1, "");
            return;
        }
        this.profile.stopDataNotification(new CommandResponseCallback() {

            public void onSetCommandResponse(int resultId) {
                if (resultId == 0) {
                    callback.gotResult(1, "");
                } else {
                    callback.gotResult(-1, "stopDataNotification fail: " + resultId);
                }
            }
        });
    }


    /**
     * Runs four stages in order: device info, feature map, per-sensor setup, then the notify
     * switch. Only the last stage's result reaches callback.
     */
    public void initALL(final int inPackageSampleCount, final int timeoutInMS, final Callback callback) {

        fetchDeviceInfo(false, timeoutInMS, new Callback() {
            @Override
            public void gotResult(int retCode, String error) {
                initDataTransfer(true, timeoutInMS, new Callback() {
                    @Override
                    public void gotResult(int retCode, String error) {
                        // Flags are ORed in here before each init call starts, so the switch
                        // command below carries them even though the init callbacks are empty and
                        // not awaited.
                        if (hasImpedance()) {
                            notifyDataFlag |= 0x40000;
                        }

                        if (hasEEG()) {
                            notifyDataFlag |= 0x10000;

                            initEEG(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int retCode, String error) {
                                }
                            });
                        }

                        if (hasECG()) {
                            notifyDataFlag |= 0x20000;
                            initECG(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int retCode, String error) { }
                            });
                        }

                        if (hasIMU()) {
                            notifyDataFlag |= 0x80000;

                            initIMU(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int retCode, String error) { }
                            });
                        }

                        if(hasBrth()){
                            notifyDataFlag |= 0x200000;

                            initBRTH(inPackageSampleCount, timeoutInMS, new Callback() {
                                @Override
                                public void gotResult(int retCode, String error) { }
                            });
                        }

                        // notifyDataFlag is read when this runs, so it holds every flag set above.
                        initDataTransfer(false, timeoutInMS, new Callback() {
                            @Override
                            public void gotResult(int retCode, String error) {
                                // initDataTransfer returns notifyDataFlag on success, so when no
                                // feature bit matched the flag is 0 and this reports INITALL fail
                                // even if the device accepted the command.
                                if (retCode > 0)
                                    callback.gotResult(1, "");
                                else
                                    callback.gotResult(-1, "INITALL fail");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reads the EEG config and then its capability. On success callback gets the EEG channel
     * count.
     */
    public void initEEG(final int inPackageSampleCount, final int timeoutInMS, final Callback callback) {

        if (!hasEEG()) {
            callback.gotResult(-1, "eeg not support");
            return;
        }

        this.profile.getEegDataConfig(new CommandResponseCallback() {
            @Override
            public void onGetEegDataConfig(final int resultId, final int eegSampleRate, final long eegChannelMask, final int egSamplePerPackage, final int eegResolution, final double eegUvoltPerStep) {
                if (resultId == 0) {
                    Log.d(TAG, "Device State: get  EEG Config succeeded");
                    SensorData eegSensorData = new SensorData();
                    eegSensorData.deviceMac = deviceMac;
                    eegSensorData.dataType = SensorData.NTF_EEG;
                    eegSensorData.sampleRate = eegSampleRate;
                    eegSensorData.resolutionBits = eegResolution;
                    eegSensorData.channelMask = eegChannelMask;
                    eegSensorData.minPackageSampleCount = inPackageSampleCount;
                    eegSensorData.packageSampleCount = egSamplePerPackage;
                    eegSensorData.K = eegUvoltPerStep;
                    eegSensorData.clear();

                    // The slot is filled before the capability reply arrives, so its channelCount
                    // stays at the SensorData default until that reply succeeds.
                    sensorDatas[DATA_TYPE_EEG] = eegSensorData;

                    profile.getEegDataCap(new CommandResponseCallback() {

                        @Override
                        public void onGetEegDataCap(final int resultId, final int[] eegSupportedSampleRates, final int eegMaxChannelCount, final int eegMaxSamplePerPackage, final int[] eegSupportedResolution) {
                            if (resultId == 0) {
                                Log.d(TAG, "Device State: get  EEG Cap succeeded");
                                // The channel count is the device's maximum; readSamples still
                                // emits samples only for channels in channelMask.
                                sensorDatas[DATA_TYPE_EEG].channelCount = eegMaxChannelCount;
                                notifyDataFlag |= 0x10000;
                                _deviceInfo.EEGChannelCount = sensorDatas[DATA_TYPE_EEG].channelCount;
                                callback.gotResult(sensorDatas[DATA_TYPE_EEG].channelCount, "");
                            } else {
                                Log.d(TAG, "Device State: get  EEG Cap failed, resp code: " + resultId);
                                callback.gotResult(-1, "get  EEG Cap failed, resp code: " + resultId);
                            }
                        }
                    }, timeoutInMS);
                } else {
                    Log.d(TAG, "Device State: get  EEG Config failed, resp code: " + resultId);
                    callback.gotResult(-1, "get  EEG Config failed, resp code: " + resultId);
                }
            }
        }, timeoutInMS);
    }


    /**
     * Same two-step flow as initEEG. On success callback gets the ECG channel count, which
     * readSamples also uses for ECG's impedance offset.
     */
    public void initECG(final int inPackageSampleCount, final int timeoutInMS, final Callback callback) {

        if (!hasECG()) {
            callback.gotResult(-1, "ecg not support");
            return;
        }

        this.profile.getEcgDataConfig(new CommandResponseCallback() {
            @Override
            public void onGetEcgDataConfig(final int resultId, final int ecgSampleRate, final int ecgChannelMask, final int ecgSamplePerPackage, final int ecgResolution, final double ecgUvoltPerStep) {
                if (resultId == 0) {
                    Log.d(TAG, "Device State: get  ECG Config succeeded");
                    SensorData ecgSensorData = new SensorData();

                    ecgSensorData.dataType = SensorData.NTF_ECG;
                    ecgSensorData.deviceMac = deviceMac;
                    ecgSensorData.sampleRate = ecgSampleRate;
                    ecgSensorData.resolutionBits = ecgResolution;
                    ecgSensorData.channelMask = ecgChannelMask;
                    ecgSensorData.minPackageSampleCount = inPackageSampleCount;
                    ecgSensorData.packageSampleCount = ecgSamplePerPackage;
                    ecgSensorData.K = ecgUvoltPerStep;
                    ecgSensorData.clear();

                    sensorDatas[DATA_TYPE_ECG] = ecgSensorData;

                    profile.getEcgDataCap(new CommandResponseCallback() {

                        @Override
                        public void onGetEcgDataCap(final int resultId, final int[] ecgSupportedSampleRates, final int ecgMaxChannelCount, final int ecgMaxSamplePerPackage, final int[] ecgSupportedResolution) {
                            if (resultId == 0) {
                                Log.d(TAG, "Device State: get  ECG Cap succeeded");
                                sensorDatas[DATA_TYPE_ECG].channelCount = ecgMaxChannelCount;
                                _deviceInfo.ECGChannelCount = sensorDatas[DATA_TYPE_ECG].channelCount;
                                notifyDataFlag |= 0x20000;
                                callback.gotResult(sensorDatas[DATA_TYPE_ECG].channelCount, "");
                            } else {
                                Log.d(TAG, "Device State: get  ECG Cap failed, resp code: " + resultId);
                                callback.gotResult(-1, "get  ECG Cap failed, resp code: " + resultId);
                            }
                        }
                    }, timeoutInMS);
                } else {
                    Log.d(TAG, "Device State: get ECG Config failed, resp code: " + resultId);
                    callback.gotResult(-1, "get  ECG Cap Config, resp code: " + resultId);
                }
            }
        }, timeoutInMS);
    }

    /**
     * One IMU config reply builds both the ACC and GYRO slots. They share rate, channel count and
     * package size but have separate scale factors. callback gets the channel count.
     */
    public void initIMU(final int inPackageSampleCount, final int timeoutInMS, final Callback callback) {

        if (!hasIMU()) {
            callback.gotResult(-1, "IMU not support");
            return;
        }

        this.profile.getImuDataConfig(new CommandResponseCallback() {
            @Override
            public void onGetImuDataConfig(final int resultId, final int imuSampleRate, final int imuNumChannels, final int imuSamplePerPackage, final double imuAccUvoltPerStep, final double imuGyroUvoltPerStep) {
                if (resultId == 0) {
                    Log.d(TAG, "Device State: get  IMU Config succeeded");

                    SensorData accSensorData = new SensorData();

                    accSensorData.deviceMac = deviceMac;
                    accSensorData.dataType = SensorData.NTF_ACC_DATA;
                    accSensorData.sampleRate = imuSampleRate;
                    // IMU samples are always decoded as 16-bit, and mask 0xff enables the first
                    // eight channel positions.
                    accSensorData.resolutionBits = 16;
                    accSensorData.channelMask = 0xff;
                    accSensorData.channelCount = imuNumChannels;
                    accSensorData.minPackageSampleCount = inPackageSampleCount;
                    accSensorData.packageSampleCount = imuSamplePerPackage;
                    accSensorData.K = imuAccUvoltPerStep;

                    accSensorData.clear();

                    sensorDatas[DATA_TYPE_ACC] = accSensorData;

                    SensorData gyroSensorData = new SensorData();


                    gyroSensorData.deviceMac = deviceMac;
                    gyroSensorData.dataType = SensorData.NTF_GYO_DATA;
                    gyroSensorData.sampleRate = imuSampleRate;
                    gyroSensorData.resolutionBits = 16;
                    gyroSensorData.channelMask = 0xff;
                    gyroSensorData.channelCount = imuNumChannels;
                    gyroSensorData.minPackageSampleCount = inPackageSampleCount;
                    gyroSensorData.packageSampleCount = imuSamplePerPackage;
                    gyroSensorData.K = imuGyroUvoltPerStep;

                    gyroSensorData.clear();

                    sensorDatas[DATA_TYPE_GYRO] = gyroSensorData;

                    notifyDataFlag |= 0x80000;
                    _deviceInfo.GyroChannelCount =   _deviceInfo.AccChannelCount = imuNumChannels;
                    callback.gotResult(imuNumChannels, "");

                } else {
                    Log.d(TAG, "Device State: get  IMU Config failed, resp code: " + resultId);
                    callback.gotResult(-1, "get  IMU Config, resp code: " + resultId);
                }
            }
        }, timeoutInMS);
    }

    /**
     * A single config call with no capability step builds a one-channel slot. Success is reported
     * as 1.
     */
    public void initBRTH(final int inPackageSampleCount, final int timeoutInMS, final Callback callback) {

        if (!hasBrth()) {
            callback.gotResult(-1, "Brth not support");
            return;
        }

        this.profile.getBrthDataConfig(new CommandResponseCallback() {
            @Override
            public void onGetBrthDataConfig(final int resultId, final int brthSampleRate, final long brthChannelMask, final int brthSamplePerPackage, final int brthResolution, final double brthUvoltPerStep) {
                if (resultId == 0) {
                    Log.d(TAG, "Device State: get  Brth Config succeeded");
                    SensorData brthSensorData = new SensorData();

                    brthSensorData.deviceMac = deviceMac;
                    brthSensorData.dataType = SensorData.NTF_BRTH;
                    brthSensorData.sampleRate = brthSampleRate;
                    brthSensorData.resolutionBits = brthResolution;
                    brthSensorData.channelMask = brthChannelMask;
                    brthSensorData.channelCount = 1;
                    brthSensorData.minPackageSampleCount = inPackageSampleCount;
                    brthSensorData.packageSampleCount = brthSamplePerPackage;
                    brthSensorData.K = brthUvoltPerStep;
                    brthSensorData.clear();

                    sensorDatas[DATA_TYPE_BRTH] = brthSensorData;

                    notifyDataFlag |= 0x200000;
                    _deviceInfo.BRTHChannelCount = sensorDatas[DATA_TYPE_BRTH].channelCount;
                    callback.gotResult(1, "");
                } else {
                    Log.d(TAG, "Device State: get  Brth Config failed, resp code: " + resultId);
                    callback.gotResult(-1, "get  Brth Config, resp code: " + resultId);
                }
            }
        }, timeoutInMS);
    }

    /**
     * With bGetFeature true it reads and stores the feature map and returns it. Otherwise it sends
     * the current notifyDataFlag to the device and returns that flag on success.
     */
    public void initDataTransfer(boolean bGetFeature, final int timeoutInMS, final Callback callback) {

        if (bGetFeature) {
            this.profile.getFeatureMap(new CommandResponseCallback() {

                public void onGetFeatureMap(final int resultId, final int _featureMap) {
                    if (resultId == 0) {
                        Log.d(TAG, "Device State: getFeatureMap succeeded");
                        // Only a successful reply changes featureMap; on failure the earlier
                        // value, initially 0, stays.
                        featureMap = _featureMap;

                        if (hasImpedance()) {
                            notifyDataFlag |= 0x40000;
                        }

                        callback.gotResult(featureMap, "");
                    } else {
                        Log.d(TAG, "Device State: getFeatureMap failed, resp code: " + resultId);
                        callback.gotResult(-1, "getFeatureMap failed, resp code: " + resultId);

                    }
                }
            }, timeoutInMS);
        } else {
            this.profile.setDataNotifSwitch(notifyDataFlag, new CommandResponseCallback() {
                @Override
                public void onSetCommandResponse(final int resultId) {
                    if (resultId == 0) {
                        Log.d(TAG, "Device State: Set Data Switch succeeded");
                        callback.gotResult(notifyDataFlag, "");
                    } else {
                        Log.d(TAG, "Device State: Set Data Switch failed, resp code: " + resultId);
                        callback.gotResult(-1, "Set Data Switch failed, resp code: " + resultId);
                    }
                }
            }, timeoutInMS);
        }
    }

    public void getBatteryLevel(final int timeoutInMS, final Callback callback) {
        this.profile.getBatteryLevel(new CommandResponseCallback() {
            @Override
            public void onGetBatteryLevel(final int resultId, final int batteryLevel) {
                if (resultId == 0) {
                    callback.gotResult(batteryLevel, "");
                } else {
                    callback.gotResult(-1, "get BatteryLevel fail:" + resultId);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Issues the MTU request; when onlyMTU is false it also issues name, model, hardware and
     * firmware requests without waiting between them. Each reply fills _deviceInfo only when it
     * succeeds.
     */
    public void fetchDeviceInfo(boolean onlyMTU, final int timeoutInMS, final Callback callback) {

        this.profile.getBLEMtuInfo(new CommandResponseCallback() {
            @Override
            public void onGetBLEMtuInfo(final int retCode, final int mtuType, final int mtu) {

                if (retCode == 0) {
                    _deviceInfo.MTUSize = mtu;
                    // isMTUFine is true only when the reported mtuType is 0.
                    _deviceInfo.isMTUFine = (mtuType == 0);
                    if (onlyMTU)
                        callback.gotResult(mtu, "");
                } else {
                    if (onlyMTU)
                        callback.gotResult(-1, "only mtu got error: " + retCode);
                }
            }
        }, timeoutInMS);

        // In MTU-only mode the MTU reply is the one that reports to callback.
        if (onlyMTU)
            return;

        this.profile.getDeviceName(new CommandResponseCallback() {
            public void onGetDeviceName(final int resultId, final String deviceName) {
                if (resultId == 0) {
                    _deviceInfo.deviceName = deviceName;
                }
            }
        }, timeoutInMS);

        this.profile.getModelName(new CommandResponseCallback() {
            public void onGetModelName(final int resultId, final String modelName) {
                if (resultId == 0) {
                    _deviceInfo.modelName = modelName;
                }
            }
        }, timeoutInMS);

        this.profile.getHardwareVersion(new CommandResponseCallback() {
            public void onGetHardwareVersion(final int resultId, final String hardwareType, final String hardwareVersion) {
                if (resultId == 0) {
                    _deviceInfo.hardwareVersion = hardwareVersion;
                }
            }
        }, timeoutInMS);

        this.profile.getControllerFirmwareVersion(new CommandResponseCallback() {
            @Override
            public void onGetControllerFirmwareVersion(final int resultId, final String firmwareVersion) {
                // With onlyMTU false, callback is tied to this firmware reply alone; the other
                // replies never call it.
                if (resultId == 0) {
                    _deviceInfo.firmwareVersion = firmwareVersion;
                    callback.gotResult(1, "");
                } else {
                    callback.gotResult(-1, "get getDeviceInfo fail:" + resultId);
                }
            }
        }, timeoutInMS);
    }

    /**
     * Can be set or cleared from any thread. Every callback reads it once into a local before
     * calling it.
     */
    public volatile SensorProfileDelegate delegate;


    /**
     * Returns the name of the profile's current state enum constant.
     */
    public String getDeviceStateString() {
        return this.profile.getState().name();
    }

    public BLEDevice.State getDeviceState() {
        return this.profile.getState();
    }

    /**
     * Receives errors, state changes and sample batches. Exceptions thrown from these methods are
     * caught and printed by the caller.
     */
    public interface SensorProfileDelegate {
        void onErrorCallback(SensorProfile profile, String error);

        void onSensorNotifyData(SensorProfile profile, SensorData sensorData);

        void onStateChange(SensorProfile profile, BLEDevice.State deviceState);
    }

    /**
     * Filled piece by piece: fetchDeviceInfo sets the name, version and MTU fields, and the init
     * methods set the channel counts. Fields stay at their defaults when a reply fails.
     */
    public static class DeviceInfo {
        public String deviceName;
        public String modelName;
        public String firmwareVersion;
        public String hardwareVersion;
        public int MTUSize;
        public boolean isMTUFine;

        public int EEGChannelCount, ECGChannelCount,AccChannelCount,GyroChannelCount,BRTHChannelCount;

        public DeviceInfo() {

        }
    }
}
