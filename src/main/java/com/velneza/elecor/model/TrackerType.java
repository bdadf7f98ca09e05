package com.velneza.elecor.model;

/**
 * The trackers this app can talk to, by the names the settings store.
 */
public enum TrackerType {
    GPSPLANET("gpsplanet");

    private final String name;

    TrackerType(String name) {
        this.name = name;
    }

    /**
     * The type of the given name, or null when there is none.
     */
    public static TrackerType getType(String name) {
        for (TrackerType type : values()) {
            if (type.name.equalsIgnoreCase(name))
                return type;
        }
        return null;
    }
}
