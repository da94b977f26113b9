package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;

/**
 * A piece of a property page that is shown only under a condition.
 */
public interface ConditionallyShownPiece {

    /**
     * @return the condition, or null when the piece is always shown.
     */
    ConditionallyShownInfo getConditionallyShownInfo();

    void setConditionallyShownInfo(ConditionallyShownInfo conditionallyShownInfo);
}
