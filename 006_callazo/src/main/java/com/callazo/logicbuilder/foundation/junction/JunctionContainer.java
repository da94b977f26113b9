package com.callazo.logicbuilder.foundation.junction;

import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;

import java.util.List;

/**
 * Something on the logic page that junctions connect: a receptacle, a wire or a label.
 */
public interface JunctionContainer extends Boundable, Highlightable {

    List<Junction> getJunctions();

    void addJunction(Junction junction);

    void removeJunction(Junction junction);

    /**
     * @return true when this is an input (it receives a value); false for a source.
     */
    boolean isInput();

    boolean isLabel();

    /**
     * @return true when a connection ends here (a receptacle), false when it passes through (a
     *         wire or a label).
     */
    boolean isTerminator();

    /**
     * @return true when one of the junctions also joins the other container.
     */
    default boolean isConnectedTo(JunctionContainer junctionContainer) {
        for (Junction junction : getJunctions()) {
            if (junction.getJunctionContainers().contains(junctionContainer))
                return true;
        }
        return false;
    }
}
