package com.callazo.logicbuilder.foundation.shape.skins;

/**
 * How the receptacles of a microblock are drawn.
 */
public interface MicroblockReceptacleSkin {
}
