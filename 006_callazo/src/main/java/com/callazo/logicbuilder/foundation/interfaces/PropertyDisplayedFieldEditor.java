package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;

/**
 * A displayed field editor whose fields show properties.
 */
public interface PropertyDisplayedFieldEditor extends DisplayedFieldEditor {

    /**
     * @return what is known about the property at the path, or null when there is no such property.
     */
    PropertyInfo getPropertyInfo(Path path);
}
