package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.List;

/**
 * Keeps the order in which the microblocks of a logic block were edited.
 */
public interface EditOrderContainer {
    /** The microblocks in edit order; changes reach the container. */
    List<Microblock> getEditOrder();

    /** @return the microblock of the container with this unique id, or null. */
    Microblock getMicroblock(long uniqueID);
}
