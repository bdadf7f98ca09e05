package com.velneza.elecor.model;

/**
 * The pults this app can talk to, by the names the settings store.
 */
public enum ElecorPultType {
    ELECOR("elecor");

    private final String name;

    ElecorPultType(String name) {
        this.name = name;
    }

    /**
     * The type of the given name, or null when there is none.
     */
    public static ElecorPultType getType(String name) {
        for (ElecorPultType type : values()) {
            if (type.name.equalsIgnoreCase(name))
                return type;
        }
        return null;
    }
}
