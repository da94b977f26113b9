package com.callazo.logicbuilder.foundation.microblock;

/**
 * How far the use of a microblock (or palette entry) is restricted. Files name a level by its
 * serialization text.
 */
public enum RestrictionLevel {
    None("None"),
    LevelA("LevelA"),
    LevelB("LevelB"),
    LevelC("LevelC");

    private final String serializationText;

    RestrictionLevel(String serializationText) {
        this.serializationText = serializationText;
    }

    public String getSerializationText() {
        return serializationText;
    }

    /**
     * @return the level whose serialization text matches (ignoring case), or null when none does.
     */
    public static RestrictionLevel getRestrictionLevelFromSerializationText(String text) {
        for (RestrictionLevel level : values()) {
            if (level.serializationText.equalsIgnoreCase(text)) {
                return level;
            }
        }
        return null;
    }
}
