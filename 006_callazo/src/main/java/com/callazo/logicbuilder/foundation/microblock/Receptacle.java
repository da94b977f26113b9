package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.awt.Point;

/**
 * An input or output point of a microblock, where wires and labels connect.
 */
public interface Receptacle extends JunctionContainer, Highlightable, UserDisplayable {

    /**
     * @return where the receptacle is on the logic page.
     */
    Point getLocation();

    /**
     * @return the microblock the receptacle belongs to.
     */
    Microblock getMicroblock();

    /**
     * @return the definition the receptacle was made from (its name, direction and type).
     */
    ReceptacleDefinition getDefinition();

    /**
     * @return the place of the receptacle among its microblock's inputs (or outputs), from 0.
     */
    int getIndex();

    /**
     * @return the junction the receptacle is connected at, or null when it is not connected.
     */
    Junction getJunction();
}
