/*
 * Adapts a BrainBit2 device to the bridge wrapper. On top of the base state and battery events, it
 * streams signal, resistance, FPG and MEMS packs and amplifier-mode changes to JavaScript, each
 * tagged with the guid. Methods that the base class leaves throwing are overridden by casting
 * sensor to BrainBit2 and converting enums to and from index() ints. The amplifier setter reads
 * the device's current parameters and overlays only the fields the caller supplied, so a partial
 * update keeps the rest.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.BrainBit2;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.BrainBit2AmplifierParam;
import com.garvirix.neuro.types.EEGChannelInfo;
import com.garvirix.neuro.types.FPGData;
import com.garvirix.neuro.types.IrAmplitude;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.RedAmplitude;
import com.garvirix.neuro.types.ResistRefChannelsData;
import com.garvirix.neuro.types.SignalChannelsData;

public class BrainBit2Impl extends AFullSensor {

    public BrainBit2Impl(
            Sensor sensor,
            String guid,
            ReactApplicationContext reactContext) {
        // Fields are set before addCallbacks because it dereferences sensor, and the handlers read
        // guid and reactContext when they fire. A sensor that is not a BrainBit2 fails the cast in
        // addCallbacks with ClassCastException.
        this.sensor = sensor;
        this.guid = guid;
        this.reactContext = reactContext;
        addCallbacks();
    }

    @Override
    protected void addCallbacks() {
        // Base handlers go first, then the BrainBit2 ones. Each handler turns a whole pack into
        // one event whose data is an array with one map per entry, so a pack of 3
        // SignalChannelsData yields data of length 3.
        super.addCallbacks();
        ((BrainBit2)sensor).signalDataReceived = (pack) -> {
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (SignalChannelsData p : pack) {
                WritableMap d = Arguments.createMap();
                Utils.ConvertSignalChannelsData(p, d);
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.BRAINBIT2_SIGNAL_RECEIVED_EVENT_NAME.raw(), params);
        };
        ((BrainBit2)sensor).resistDataReceived = (pack) -> {
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            // Resistance entries are built inline as PackNum plus Samples and Referents arrays,
            // not through a Utils converter.
            for (ResistRefChannelsData p : pack){
                WritableMap d = Arguments.createMap();
                d.putInt("PackNum", p.getPackNum());
                d.putArray("Samples", Arguments.fromArray(p.getSamples()));
                d.putArray("Referents", Arguments.fromArray(p.getReferents()));
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.BRAINBIT2_RESIST_RECEIVED_EVENT_NAME.raw(), params);
        };
        ((BrainBit2)sensor).fpgDataReceived = (pack) -> {
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (FPGData p : pack){
                WritableMap d = Arguments.createMap();
                Utils.ConvertFPGData(p, d);
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.NEUROSMART_FPGDATA_CHANGED_EVENT_NAME.raw(), params);
        };
        ((BrainBit2)sensor).memsDataReceived = (pack) -> {
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            WritableArray data = Arguments.createArray();
            for (MEMSData p : pack){
                WritableMap d = Arguments.createMap();
                Utils.ConvertMEMSData(p, d);
                data.pushMap(d);
            }
            params.putArray("data", data);
            Utils.sendEvent(reactContext, Constants.MEMSDATA_CHANGED_EVENT_NAME.raw(), params);
        };
        ((BrainBit2)sensor).sensorAmpModeChanged = (p) -> {
            // Unlike the state and battery events, the mode index goes straight into data as an
            // int instead of inside a nested map.
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            params.putInt("data", p.index());
            Utils.sendEvent(reactContext, Constants.AMPMODE_CHANGED_EVENT_NAME.raw(), params);
        };
    }

    @Override
    protected void removeCallbacks(){
        // Base handlers are cleared too, so closeSensor leaves no handler from this wrapper on the
        // device.
        super.removeCallbacks();
        ((BrainBit2)sensor).signalDataReceived = null;
        ((BrainBit2)sensor).resistDataReceived = null;
        ((BrainBit2)sensor).fpgDataReceived = null;
        ((BrainBit2)sensor).memsDataReceived = null;
        ((BrainBit2)sensor).sensorAmpModeChanged = null;
    }

    @Override
    protected String getSensorName() {
        return "BrainBit2";
    }

    @Override
    public int getSamplingFrequencyMEMS() throws Exception{
        return ((BrainBit2)sensor).getSamplingFrequencyMEMS().index();
    }

    @Override
    public int getSamplingFrequencyFPG() throws Exception{
        return ((BrainBit2)sensor).getSamplingFrequencyFPG().index();
    }

    @Override
    public int getSamplingFrequencyResist() throws Exception{
        return ((BrainBit2)sensor).getSamplingFrequencyResist().index();
    }

    @Override
    public int getIrAmplitude() throws Exception{
        return ((BrainBit2)sensor).getIrAmplitude().index();
    }

    @Override
    public void setIrAmplitude(int amp) throws Exception{
        ((BrainBit2)sensor).setIrAmplitude(IrAmplitude.indexOf(amp));
    }

    @Override
    public int getRedAmplitude() throws Exception{
        return ((BrainBit2)sensor).getRedAmplitude().index();
    }

    @Override
    public void setRedAmplitude(int amp) throws Exception{
        ((BrainBit2)sensor).setRedAmplitude(RedAmplitude.indexOf(amp));
    }

    @Override
    public int getAmpMode() throws Exception{
        return ((BrainBit2)sensor).getAmpMode().index();
    }

    /**
     * The double from JavaScript is narrowed to an int and then to a byte, truncating toward zero
     * and keeping the low eight bits: 3.9 gives 3, and 200.0 gives -56.
     */
    @Override
    public void pingNeuroSmart(double requestType) throws Exception{
        ((BrainBit2)sensor).pingNeuroSmart((byte)requestType);
    }

    @Override
    public void getSupportedChannels(WritableArray channels) throws Exception{
        // Each channel becomes {Id, ChType, Name, Num}, with Id and ChType as enum index() ints,
        // in the order the device lists them.
        for(EEGChannelInfo p : ((BrainBit2)sensor).getSupportedChannels()){
            WritableMap wChannel = Arguments.createMap();
            wChannel.putInt("Id", p.getId().index());
            wChannel.putInt("ChType", p.getChType().index());
            wChannel.putString("Name", p.getName());
            wChannel.putInt("Num", p.getNum());
            channels.pushMap(wChannel);
        }
    }

    @Override
    public void getAmplifierParamBB2(WritableMap param) throws Exception {
        // Current is sent as a raw int and the three per-channel settings as arrays, under the
        // same keys that setAmplifierParamBB2 reads back.
        BrainBit2AmplifierParam p = ((BrainBit2)sensor).getAmplifierParam();
        param.putInt("Current", p.getRawCurrent());
        param.putArray("ChGain", Arguments.fromArray(p.getRawChGain()));
        param.putArray("ChSignalMode", Arguments.fromArray(p.getRawChSignalMode()));
        param.putArray("ChResistUse", Arguments.fromArray(p.getChResistUse()));
    }

    @Override
    public void setAmplifierParamBB2(ReadableMap param) throws Exception {
        // Starts from the device's present parameters, so keys the caller omits keep their current
        // values. Each non-null array rebuilds the object with just that field swapped. For
        // example, {ChGain: [...]} alone keeps the signal modes, resist use and current as read
        // and replaces only the gains.
        BrainBit2AmplifierParam p = ((BrainBit2) sensor).getAmplifierParam();
        // The constructor order is signal mode, resist use, gain, current, and every rebuild below
        // must keep it.
        if (param.getArray("ChSignalMode") != null) {
            p = new BrainBit2AmplifierParam(Utils.ConvertReactToIntArray(param.getArray("ChSignalMode")), p.getChResistUse(), p.getRawChGain(), p.getRawCurrent());
        }
        if (param.getArray("ChResistUse") != null) {
            p = new BrainBit2AmplifierParam(p.getRawChSignalMode(), Utils.ConvertReactToBoolArray(param.getArray("ChResistUse")), p.getRawChGain(), p.getRawCurrent());
        }
        if (param.getArray("ChGain") != null) {
            p = new BrainBit2AmplifierParam(p.getRawChSignalMode(), p.getChResistUse(), Utils.ConvertReactToIntArray(param.getArray("ChGain")), p.getRawCurrent());
        }
        // If reading Current throws, the exception is printed and the current read from the device
        // is kept. The merged parameters are still written below.
        try {
            int current = param.getInt("Current");
            p = new BrainBit2AmplifierParam(p.getRawChSignalMode(), p.getChResistUse(), p.getRawChGain(), current);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((BrainBit2) sensor).setAmplifierParam(p);
    }
}
