/*
 * Keeps every known pult in a map built once by the lazily created singleton, and records the one
 * chosen through SetActualTracker in a static field that GetActualTracker returns.
 */
package com.velneza.elecor.utils;

import android.content.Context;

import com.velneza.elecor.DefaultSettings;
import com.velneza.elecor.model.ElecorPult;
import com.velneza.elecor.model.ElecorPultType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Knows every pult and which one the settings chose.
 */
public class ElecorPultHelper {
    private static ElecorPultHelper instance;
    /**
     * Static and shared app-wide; null until SetActualTracker is given a type.
     */
    private static ElecorPult actualPult;
    private final Map<ElecorPultType, ElecorPult> pults = new EnumMap<>(ElecorPultType.class);

    private ElecorPultHelper() {
        DefaultSettings settings = DefaultSettings.getInstance();
        // Host and port are read from DefaultSettings once, when the singleton is built; later
        // changes to those fields don't reach this entry.
        pults.put(ElecorPultType.ELECOR, new ElecorPult(settings.pultHost, settings.pultPort));
    }

    public static synchronized ElecorPultHelper getInstance(Context context) {
        if (instance == null)
            instance = new ElecorPultHelper();
        return instance;
    }

    /**
     * A null type clears the choice; the context passed to getInstance is not used.
     */
    public static void SetActualTracker(ElecorPultType type) {
        actualPult = type == null ? null : getInstance(null).pults.get(type);
    }

    public static ElecorPult GetActualTracker() {
        return actualPult;
    }
}
