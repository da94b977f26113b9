package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * Chooses which properties of one microblock are used in graphics, and comments them; changes
 * are kept until save().
 */
public interface GraphicPropertiesForMicroblockEditor {

    /** One property of the microblock that may be chosen. */
    interface EditableGraphicProperty {
        void setSelected(boolean selected);

        void setComment(String comment);
    }

    /** @return the property of the path, or null for none */
    EditableGraphicProperty getGraphicPropertyFromPath(Path path);

    /** @return the property of the view builder control, or null for none */
    EditableGraphicProperty getGraphicPropertyFromViewBuilderControl(String viewBuilderControl);

    void save();
}
