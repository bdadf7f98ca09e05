/*
 * Keeps every known tracker in a map built once by the lazily created singleton, and records the
 * one chosen through SetActualTracker in a static field that GetActualTracker returns.
 */
package com.velneza.elecor.utils;

import com.velneza.elecor.model.Tracker;
import com.velneza.elecor.model.TrackerType;
import com.velneza.elecor.wialonprotocol.WialonProtocol;

import java.util.EnumMap;
import java.util.Map;

/**
 * Knows every tracker and which one the settings chose.
 */
public class TrackerHelper {
    private static TrackerHelper instance;
    private static Tracker actualTracker;
    private final Map<TrackerType, Tracker> trackers = new EnumMap<>(TrackerType.class);

    private TrackerHelper() {
        // Fixed host and port with a WialonProtocol; nothing here reads the settings.
        trackers.put(TrackerType.GPSPLANET, new Tracker("gpsplanet.example", 20332, new WialonProtocol()));
    }

    public static synchronized TrackerHelper getInstance() {
        if (instance == null)
            instance = new TrackerHelper();
        return instance;
    }

    /**
     * A null type clears the choice and leaves GetActualTracker returning null.
     */
    public static void SetActualTracker(TrackerType type) {
        actualTracker = type == null ? null : getInstance().trackers.get(type);
    }

    public static Tracker GetActualTracker() {
        return actualTracker;
    }
}
