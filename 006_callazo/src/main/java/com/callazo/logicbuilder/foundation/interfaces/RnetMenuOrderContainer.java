package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.List;

/**
 * Keeps the order of the Rnet menu entries of a control program.
 */
public interface RnetMenuOrderContainer {

    /** The microblocks in the order the network menu shows them; changes reach the container. */
    List<Microblock> getRnetMenuOrder();

    /** True when a sensor's first value is shown for 10 seconds on the network display. */
    boolean showFirstValueOnSensorFor10Seconds();

    void setShowFirstValueOnSensorFor10Seconds(boolean showFirstValueOnSensorFor10Seconds);
}
