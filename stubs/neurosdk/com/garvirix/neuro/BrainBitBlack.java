// Stand-in for the sensor SDK (not obtainable): a simulated BrainBitBlack, a BrainBit that also
// streams FPG and MEMS data and reports its amplifier mode.
package com.garvirix.neuro;

import com.garvirix.neuro.types.FPGData;
import com.garvirix.neuro.types.IrAmplitude;
import com.garvirix.neuro.types.MEMSData;
import com.garvirix.neuro.types.RedAmplitude;
import com.garvirix.neuro.types.SensorAmpMode;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;
import com.garvirix.neuro.types.SensorParameter;
import com.garvirix.neuro.types.SensorSamplingFrequency;

import java.util.function.Consumer;

public class BrainBitBlack extends BrainBit {
    public Consumer<FPGData[]> fpgDataReceived;
    public Consumer<MEMSData[]> memsDataReceived;
    public Consumer<SensorAmpMode> sensorAmpModeChanged;

    private volatile IrAmplitude irAmplitude = IrAmplitude.Amp1;
    private volatile RedAmplitude redAmplitude = RedAmplitude.Amp1;

    BrainBitBlack(SensorInfo info) {
        super(info);
        stream(SensorFeature.FeatureMEMS, SensorCommand.CommandStartMEMS, SensorCommand.CommandStopMEMS,
                first -> fire(memsDataReceived, batch(first, MEMSData[]::new, Sensor::memsPack)));
        stream(SensorFeature.FeatureFPG, SensorCommand.CommandStartFPG, SensorCommand.CommandStopFPG,
                first -> fire(fpgDataReceived, batch(first, FPGData[]::new, n -> fpgPack(n, irAmplitude, redAmplitude))));
        parameter(SensorParameter.ParameterIrAmplitude, SensorParamAccess.ParamAccessReadWrite);
        parameter(SensorParameter.ParameterRedAmplitude, SensorParamAccess.ParamAccessReadWrite);
    }

    @Override
    protected void onAmpModeChanged(SensorAmpMode mode) {
        fire(sensorAmpModeChanged, mode);
    }

    public SensorSamplingFrequency getSamplingFrequencyMEMS() {
        return SensorSamplingFrequency.FrequencyHz100;
    }

    public SensorSamplingFrequency getSamplingFrequencyFPG() {
        return SensorSamplingFrequency.FrequencyHz100;
    }

    public SensorSamplingFrequency getSamplingFrequencyResist() {
        return SensorSamplingFrequency.FrequencyHz250;
    }

    public IrAmplitude getIrAmplitude() {
        return irAmplitude;
    }

    public void setIrAmplitude(IrAmplitude amplitude) {
        irAmplitude = amplitude;
    }

    public RedAmplitude getRedAmplitude() {
        return redAmplitude;
    }

    public void setRedAmplitude(RedAmplitude amplitude) {
        redAmplitude = amplitude;
    }

    public SensorAmpMode getAmpMode() {
        return ampMode();
    }

    /** Pings the device; it must be connected. */
    public void pingNeuroSmart(byte requestType) {
        requireConnected();
    }
}
