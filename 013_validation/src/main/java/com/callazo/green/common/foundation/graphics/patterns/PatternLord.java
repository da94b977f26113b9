package com.callazo.green.common.foundation.graphics.patterns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out the stroke and fill patterns figures are drawn with; programs hand one to what draws,
 * reads and writes figures.
 */
public class PatternLord {

    private static final PatternLord INSTANCE = new PatternLord();

    /** The line patterns by key: solid, dashed and dotted lines. */
    private final Map<String, StrokePattern> strokePatterns = new LinkedHashMap<String, StrokePattern>();

    public PatternLord() {
        for (String key : new String[]{"solid", "dashed", "dotted"}) {
            strokePatterns.put(key, new StrokePattern(key));
        }
    }

    /** @return the patterns everything that draws figures shares. */
    public static PatternLord getInstance() {
        return INSTANCE;
    }

    /**
     * @return the line pattern of the key, the same object each time, or null for a key no
     *         pattern has
     */
    public StrokePattern getStrokePattern(String key) {
        return strokePatterns.get(key);
    }
}
