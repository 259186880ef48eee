// Stand-in for the sensor SDK (not obtainable): a scanner that, once started, finds one simulated
// sensor per family in its filter, reporting the list so far through sensorsChanged after each
// find, and creates the family's sensor class for a sensor it found.
package com.garvirix.neuro;

import com.garvirix.neuro.types.SensorFamily;
import com.garvirix.neuro.types.SensorInfo;
import com.garvirix.neuro.types.SensorParamAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class Scanner {
    private static final long FIND_MS = 20;

    public BiConsumer<Scanner, List<SensorInfo>> sensorsChanged;

    private final SensorFamily[] filters;
    private final List<SensorInfo> sensors = new CopyOnWriteArrayList<>();
    private Thread thread;

    public Scanner(SensorFamily... filters) {
        this.filters = filters.clone();
    }

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(() -> {
            try {
                for (SensorFamily family : filters) {
                    Thread.sleep(FIND_MS);
                    String address = String.format("C0:FF:EE:00:00:%02X", family.index());
                    if (sensors.stream().anyMatch(s -> s.getAddress().equals(address))) continue;
                    sensors.add(new SensorInfo(family.name().replace("SensorLE", ""), address,
                            String.format("%06d", 100 + family.index()), 0, family, false, -60));
                    BiConsumer<Scanner, List<SensorInfo>> callback = sensorsChanged;
                    if (callback != null) callback.accept(this, getSensors());
                }
            } catch (InterruptedException ignored) {
                // stopped
            }
        }, "scanner");
        thread.start();
    }

    public void stop() {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
        }
        if (running == null) return;
        running.interrupt();
        try {
            running.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        stop();
    }

    public List<SensorInfo> getSensors() {
        return new ArrayList<>(sensors);
    }

    public Sensor createSensor(SensorInfo info) {
        switch (info.getSensFamily()) {
            case SensorLEBrainBit:
                return new BrainBit(info);
            case SensorLEBrainBitBlack:
                return new BrainBitBlack(info);
            case SensorLEBrainBit2:
            case SensorLEBrainBitPro:
            case SensorLEBrainBitFlex:
                return new BrainBit2(info);
            case SensorLECallibri:
            case SensorLEKolibri:
                return new Callibri(info);
            case SensorLENeuroEEG:
                return new NeuroEEG(info);
            default:
                return new Sensor(info, 0, SensorParamAccess.ParamAccessRead);
        }
    }
}
