package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Selects items of a logic list.
 */
public class SelectionService {

    /**
     * Makes the item (a microblock, wire, label or figure of the list) the whole selection; any
     * other item leaves the selection empty.
     * @param interaction told to paint the page again, or null
     * @param changedBy   who selects (unused by the selection itself)
     */
    public void selectObject(Object object, LogicList logicList, SelectionLord selectionLord, EditorInteraction interaction, Object changedBy) {
        selectionLord.clear();
        if (object instanceof Microblock && logicList.getMicroblocks().contains(object))
            selectionLord.addMicroblock((Microblock) object);
        else if (object instanceof Wire && logicList.getWires().contains(object))
            selectionLord.addWire((Wire) object);
        else if (object instanceof Label && logicList.getLabels().contains(object))
            selectionLord.addLabel((Label) object);
        else if (object instanceof Figure && logicList.getFigures().contains(object))
            selectionLord.addFigure((Figure) object);
        if (interaction != null)
            interaction.needsRepainting(null);
    }
}
