package com.callazo.logicbuilder.foundation.microblock;

/**
 * What of a microblock a layout is asked to paint. The layouts of this build paint the whole
 * microblock each time, so no part is told apart yet.
 */
public enum PaintWhat {
}
