package com.callazo.green.common.foundation.graphics.patterns;

/**
 * Hands out the stroke and fill patterns figures are drawn with; programs hand one to what draws,
 * reads and writes figures.
 */
public class PatternLord {
}
