package com.callazo.logicbuilder.foundation.microblock;

/**
 * The category a microblock definition is filed under in its library.
 */
public enum MicroblockCategory {
    /** Setpoint microblocks (heating and cooling setpoints fed by a zone temperature). */
    Setpoint
}
