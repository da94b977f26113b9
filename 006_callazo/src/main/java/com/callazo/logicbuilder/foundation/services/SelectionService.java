package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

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
    /** @return the editor that selects the items of the list the user points at. */
    public SelectionEditor createSelectionEditor(EditorInteraction interaction, LogicList logicList, SelectionLord selectionLord) {
        return new SelectionEditor(interaction, logicList, selectionLord);
    }

    /**
     * A click at the point: the item under it becomes the whole selection; a click on nothing
     * clears the selection.
     */
    public void simpleSelect(Point point, LogicList logicList, SelectionLord selectionLord, EditorInteraction interaction) {
        new SelectionEditor(interaction, logicList, selectionLord).selectAt(point, CLICK_REACH, false);
    }

    /** How far (in pixels of the page) from a wire a click still selects it. */
    private static final double CLICK_REACH = 4;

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

    /**
     * Adds the source that selects again, in the test program, the selected items of the logic
     * block. The items were written before as "selectedMicroblock1", "selectedMultiblock1",
     * "selectedWire1", "selectedLabel1" and so on, microblocks in edit order, then wires, then labels; the names are counted
     * here in that same order.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock logicBlock) {
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        Map<String, Integer> counters = new HashMap<String, Integer>();
        for (Microblock microblock : logicBlock.getEditOrder()) {
            if (logicBlock.getLogicList().contains(microblock) && selectionLord.contains(microblock))
                addSelectionLine(microblock instanceof Multiblock ? "selectedMultiblock" : "selectedMicroblock", "addMicroblock", counters, logicBlockName, interaction);
        }
        for (Wire wire : logicBlock.getLogicList().getWires()) {
            if (selectionLord.contains(wire))
                addSelectionLine("selectedWire", "addWire", counters, logicBlockName, interaction);
        }
        for (Label label : logicBlock.getLogicList().getLabels()) {
            if (selectionLord.contains(label))
                addSelectionLine("selectedLabel", "addLabel", counters, logicBlockName, interaction);
        }
    }

    private void addSelectionLine(String variableName, String addMethod, Map<String, Integer> counters, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction) {
        Integer index = counters.get(variableName);
        index = index == null ? 1 : index + 1;
        counters.put(variableName, index);
        interaction.addString(interaction.getLineIndentionString() + logicBlockName + ".getSelectionLord()." + addMethod + "(" + variableName + index + ");\n");
    }
}
