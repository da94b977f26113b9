package com.callazo.logicbuilder.foundation;

/**
 * The edge a reshape under the cursor drags, and so the way it goes: a horizontal wire segment
 * goes up and down (NORTH), a vertical one left and right (EAST).
 */
public enum ResizeEdge {
    NORTH,
    EAST
}
