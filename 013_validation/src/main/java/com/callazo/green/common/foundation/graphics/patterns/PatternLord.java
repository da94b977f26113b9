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

    /** The fill patterns by key: a solid fill. */
    private final Map<String, FillPattern> fillPatterns = new LinkedHashMap<String, FillPattern>();

    public PatternLord() {
        for (String key : new String[]{"solid", "dashed", "dotted"}) {
            strokePatterns.put(key, new StrokePattern(key));
        }
        fillPatterns.put("solid", new FillPattern("solid"));
    }

    /** @return the patterns everything that draws figures shares. */
    public static PatternLord getInstance() {
        return INSTANCE;
    }

    /**
     * @param isFill true for a fill pattern (a FillPattern), false for a line pattern (a
     *               StrokePattern)
     * @return the pattern of the key, or null for a key no pattern of the kind has
     */
    public Object getPattern(String key, boolean isFill) {
        return isFill ? fillPatterns.get(key) : strokePatterns.get(key);
    }

    /**
     * @return the line pattern of the key, the same object each time, or null for a key no
     *         pattern has
     */
    public StrokePattern getStrokePattern(String key) {
        return strokePatterns.get(key);
    }
}
