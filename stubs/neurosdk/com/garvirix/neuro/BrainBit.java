// Stand-in for the sensor SDK (not obtainable): a simulated BrainBit with four EEG channels,
// streaming signal and electrode resistance.
package com.garvirix.neuro;

import com.garvirix.neuro.types.ResistRefChannelsData;
import com.garvirix.neuro.types.SensorCommand;
import com.garvirix.neuro.types.SensorFeature;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;
import com.garvirix.neuro.types.SignalChannelsData;

import java.util.function.Consumer;

public class BrainBit extends Sensor {
    public Consumer<SignalChannelsData[]> signalDataReceived;
    public Consumer<ResistRefChannelsData[]> resistDataReceived;

    BrainBit(SensorInfo info) {
        super(info, 4, SensorParamAccess.ParamAccessRead);
        stream(SensorFeature.FeatureSignal, SensorCommand.CommandStartSignal, SensorCommand.CommandStopSignal,
                first -> fire(signalDataReceived, batch(first, SignalChannelsData[]::new, this::signalPack)));
        stream(SensorFeature.FeatureResist, SensorCommand.CommandStartResist, SensorCommand.CommandStopResist,
                first -> fire(resistDataReceived, batch(first, ResistRefChannelsData[]::new, this::resistRefPack)));
    }
}
