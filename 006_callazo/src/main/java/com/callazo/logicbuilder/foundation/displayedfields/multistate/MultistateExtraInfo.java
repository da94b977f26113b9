package com.callazo.logicbuilder.foundation.displayedfields.multistate;

/**
 * Extra information that one state of a multistate text may carry. It is written as a marker
 * text right after the state's own text; None has no marker.
 */
public enum MultistateExtraInfo {
    None("");

    private final String typeText;

    MultistateExtraInfo(String typeText) {
        this.typeText = typeText;
    }

    /**
     * @return the marker written after a state's text.
     */
    public String getTypeText() {
        return typeText;
    }
}
