package com.callazo.logicbuilder.foundation.figures;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

/**
 * A displayed field of a figure (its text, colours, glyphs). A figure's look is the same in every
 * value set, so its fields always show the default value set's value and are never overridden.
 */
public abstract class AbstractFigureDisplayedField implements DisplayedField {

    public boolean isDefaultValueSetValue() {
        return true;
    }

    public boolean isDefaultValueSetOverridden() {
        return false;
    }

    public boolean isValueSetOverridable() {
        return false;
    }
}
