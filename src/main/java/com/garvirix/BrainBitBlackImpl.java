/*
 * Extends BrainBitImpl for a BrainBitBlack device, adding FPG, MEMS and amplifier-mode events and
 * overriding the matching getters and setters by casting sensor to BrainBitBlack. These three
 * handlers build the same payloads under the same event names as BrainBit2Impl, so the same
 * listeners receive both devices' data, told apart by guid.
 */
package com.garvirix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garvirix.neuro.BrainBitBlack;
import com.garvirix.neuro.Sensor;
import com.garvirix.neuro.types.FPGData;
import com.garvirix.neuro.types.IrAmplitude;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.RedAmplitude;

public class BrainBitBlackImpl extends BrainBitImpl {

    public BrainBitBlackImpl(
            Sensor sensor,
            String guid,
            ReactApplicationContext reactContext) {
        // addCallbacks runs after the super constructor. Each handler is a plain field assignment,
        // so running it again replaces handlers with equivalent ones instead of adding listeners.
        super(sensor, guid, reactContext);
        addCallbacks();
    }

    @Override
    protected void addCallbacks() {
        // Inherited handlers are set first, then the three BrainBitBlack fields. A sensor that is
        // not a BrainBitBlack fails the cast here with ClassCastException.
        super.addCallbacks();
        ((BrainBitBlack)sensor).fpgDataReceived = (pack) -> {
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
        ((BrainBitBlack)sensor).memsDataReceived = (pack) -> {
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
        ((BrainBitBlack)sensor).sensorAmpModeChanged = (p) -> {
            // The mode index goes directly into data as an int, matching BrainBit2Impl's amp-mode
            // payload.
            WritableMap params = Arguments.createMap();
            params.putString("GUID", guid);
            params.putInt("data", p.index());
            Utils.sendEvent(reactContext, Constants.AMPMODE_CHANGED_EVENT_NAME.raw(), params);
        };
    }

    @Override
    protected void removeCallbacks(){
        // Inherited handlers are cleared through super, then the three added here.
        super.removeCallbacks();
        ((BrainBitBlack)sensor).fpgDataReceived = null;
        ((BrainBitBlack)sensor).memsDataReceived = null;
        ((BrainBitBlack)sensor).sensorAmpModeChanged = null;
    }

    @Override
    protected String getSensorName() {
        return "BrainBitBlack";
    }

    @Override
    public int getSamplingFrequencyMEMS() throws Exception{
        // Enum results from the device go back as index() ints, and the setters convert with
        // IrAmplitude.indexOf and RedAmplitude.indexOf.
        return ((BrainBitBlack)sensor).getSamplingFrequencyMEMS().index();
    }

    @Override
    public int getSamplingFrequencyFPG() throws Exception{
        return ((BrainBitBlack)sensor).getSamplingFrequencyFPG().index();
    }

    @Override
    public int getSamplingFrequencyResist() throws Exception{
        return ((BrainBitBlack)sensor).getSamplingFrequencyResist().index();
    }

    @Override
    public int getIrAmplitude() throws Exception{
        return ((BrainBitBlack)sensor).getIrAmplitude().index();
    }

    @Override
    public void setIrAmplitude(int amp) throws Exception{
        ((BrainBitBlack)sensor).setIrAmplitude(IrAmplitude.indexOf(amp));
    }

    @Override
    public int getRedAmplitude() throws Exception{
        return ((BrainBitBlack)sensor).getRedAmplitude().index();
    }

    @Override
    public void setRedAmplitude(int amp) throws Exception{
        ((BrainBitBlack)sensor).setRedAmplitude(RedAmplitude.indexOf(amp));
    }

    @Override
    public int getAmpMode() throws Exception{
        return ((BrainBitBlack)sensor).getAmpMode().index();
    }

    /**
     * Narrows the double to a byte as BrainBit2Impl does, so values outside -128..127 wrap: 300.0
     * becomes 44.
     */
    @Override
    public void pingNeuroSmart(double requestType) throws Exception{
        ((BrainBitBlack)sensor).pingNeuroSmart((byte)requestType);
    }
}
