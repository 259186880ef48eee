/*
 * Connects a NeuroEEG device to React Native JavaScript. On construction it closes and disables
 * on-device file system streaming if the file system reports OK, then installs listeners that turn
 * amplifier-mode changes, signal packets, resistance packets and combined signal/resistance
 * packets into maps sent as events tagged with this instance's GUID. The getters and setters cast
 * the shared sensor field to NeuroEEG and pass enums to JavaScript as their index values.
 * removeCallbacks clears the same four listeners that addCallbacks sets, so the two must change
 * together.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.NeuroEEG;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.EEGChannelInfo;
import com.garvirix.neuro.types.NeuroEEGAmplifierParam;
import com.garvirix.neuro.types.ResistChannelsData;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorFSStatus;
import com.garvirix.neuro.types.SignalChannelsData;

public class NeuroEEGImpl extends AFullSensor {
    /**
     * The Sensor passed in must be a NeuroEEG, because the status check below casts it and would
     * throw ClassCastException otherwise.
     */
    public NeuroEEGImpl(Sensor sensor, String guid, ReactApplicationContext reactContext) {
        this.sensor = sensor;
        this.guid = guid;
        this.reactContext = reactContext;
        // Streaming is closed before the file system is disabled, and neither command runs unless
        // the status is OK.
        if(((NeuroEEG) sensor).getFSStatus().getStatus() == SensorFSStatus.OK) {
            sensor.execCommand(SensorCommand.CommandFileSystemStreamClose);
            sensor.execCommand(SensorCommand.CommandFileSystemDisable);
        }
        // Listeners are installed last, after guid and reactContext are assigned, because every
        // event they send reads both fields.
        addCallbacks();
    }

    @Override
    protected void addCallbacks()
    {
        // The base class listeners are installed first, so this override adds the four
        // NeuroEEG-specific ones on top of them.
        super.addCallbacks();
        ((NeuroEEG)sensor).ampModeChanged = (ampMode) -> {
            WritableMap message = Arguments.createMap();
            message.putString("GUID", guid);
            // The mode is sent as its enum index, so JavaScript must map the integer back to a
            // mode itself.
            message.putInt("data", ampMode.index());
            Utils.sendEvent(reactContext, Constants.AMPMODE_CHANGED_EVENT_NAME.raw(), message);
        };
        ((NeuroEEG)sensor).signalDataReceived = (SignalChannelsData[] signalD) -> {
            WritableMap message = Arguments.createMap();
            message.putString("GUID", guid);
            WritableArray signalData = Arguments.createArray();
            // Each packet becomes its own map in arrival order, so an empty batch sends an empty
            // data array rather than no event.
            for (SignalChannelsData item: signalD) {
                WritableMap itemData = Arguments.createMap();
                Utils.ConvertSignalChannelsData(item, itemData);
                signalData.pushMap(itemData);
            }
            message.putArray("data", signalData);
            Utils.sendEvent(reactContext, Constants.NEURRO_EEG_SIGNAL_DATA_EVENT_NAME.raw(), message);
        };
        ((NeuroEEG)sensor).resistDataReceived = (ResistChannelsData[] resistD) -> {
            WritableMap message = Arguments.createMap();
            message.putString("GUID", guid);
            WritableArray resistData = Arguments.createArray();
            for (ResistChannelsData item: resistD) {
                WritableMap itemData = Arguments.createMap();
                ConvertResistChannelsData(item, itemData);
                resistData.pushMap(itemData);
            }
            message.putArray("data", resistData);
            Utils.sendEvent(reactContext, Constants.NEURRO_EEG_RESIST_DATA_EVENT_NAME.raw(), message);
        };
        ((NeuroEEG)sensor).signalResistReceived = (SignalChannelsData[] signalD, ResistChannelsData[] resistD) -> {
            WritableMap message = Arguments.createMap();
            message.putString("GUID", guid);
            WritableArray signalData = Arguments.createArray();
            for (SignalChannelsData item: signalD) {
                WritableMap itemData = Arguments.createMap();
                Utils.ConvertSignalChannelsData(item, itemData);
                signalData.pushMap(itemData);
            }
            WritableArray resistData = Arguments.createArray();
            for (ResistChannelsData item: resistD) {
                WritableMap itemData = Arguments.createMap();
                ConvertResistChannelsData(item, itemData);
                resistData.pushMap(itemData);
            }
            WritableMap data = Arguments.createMap();
            data.putArray("signalData", signalData);
            data.putArray("resistData", resistData);
            message.putMap("data", data);
            Utils.sendEvent(reactContext, Constants.NEURRO_EEG_SIGNAL_RESIST_DATA_EVENT_NAME.raw(), message);
        };
    }

    @Override
    protected void removeCallbacks()
    {
        // Nulling the listeners stops further events from reaching JavaScript after removal.
        super.removeCallbacks();
        ((NeuroEEG)sensor).ampModeChanged = null;
        ((NeuroEEG)sensor).signalDataReceived = null;
        ((NeuroEEG)sensor).resistDataReceived = null;
        ((NeuroEEG)sensor).signalResistReceived = null;
    }

    @Override
    protected String getSensorName() {
        return "NeuroEEG";
    }

    @Override
    public int getSurveyId() throws Exception {return ((NeuroEEG) sensor).getSurveyId();}
    @Override
    public void setSurveyId(int surveyId) throws Exception {((NeuroEEG) sensor).setSurveyId(surveyId);}

    @Override
    public int getAmpMode() throws Exception {return ((NeuroEEG) sensor).getAmpMode().index();}

    @Override
    public void getSupportedChannels(WritableArray arr) throws Exception {
        // Each channel becomes a map with Id and ChType as enum indexes, plus its Name and Num.
        for (EEGChannelInfo item : ((NeuroEEG) sensor).getSupportedChannels()){
            WritableMap channel = Arguments.createMap();
            channel.putInt("Id", item.getId().index());
            channel.putInt("ChType", item.getChType().index());
            channel.putString("Name", item.getName());
            channel.putInt("Num", item.getNum());
            arr.pushMap(channel);
        }
    }

    @Override
    public void getAmplifierParam(WritableMap map) throws Exception {
        NeuroEEGAmplifierParam item = ((NeuroEEG) sensor).getAmplifierParam();
        map.putBoolean("ReferentResistMesureAllow", item.getReferentResistMesureAllow());
        map.putInt("Frequency", item.getFrequency().index());
        map.putInt("ReferentMode", item.getReferentMode().index());
        // Channel mode and gain are sent as their raw integer arrays rather than enum objects.
        map.putArray("ChannelMode", Arguments.fromArray(item.getRawChannelMode()));
        map.putArray("ChannelGain", Arguments.fromArray(item.getRawChannelGain()));
    }
    /**
     * The keys read here match those written by getAmplifierParam, so a map read from the device
     * can be edited and passed back, with Frequency and ReferentMode as indexes.
     */
    @Override
    public void setAmplifierParam(ReadableMap params) throws Exception {
        ((NeuroEEG) sensor).setAmplifierParam(
                new NeuroEEGAmplifierParam(
                        params.getBoolean("ReferentResistMesureAllow"),
                        params.getInt("Frequency"),
                        params.getInt("ReferentMode"),
                        Utils.ConvertReactToIntArray(params.getArray("ChannelMode")),
                        Utils.ConvertReactToIntArray(params.getArray("ChannelGain"))
                )
        );
    }

    @Override
    public int getSamplingFrequencyResist() throws Exception {return ((NeuroEEG) sensor).getSamplingFrequencyResist().index();}

    /**
     * Flattens one resistance packet into a map with PackNum, the A1, A2 and Bias readings as
     * doubles, and its per-channel Values array.
     */
    private static void ConvertResistChannelsData(ResistChannelsData obj, WritableMap map) {
        map.putInt("PackNum", obj.getPackNum());
        map.putDouble("A1", obj.getA1());
        map.putDouble("A2", obj.getA2());
        map.putDouble("Bias", obj.getBias());
        map.putArray("Values", Arguments.fromArray(obj.getValues()));
    }
}
