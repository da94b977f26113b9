package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of logic: the logic list of its items and the order in which its microblocks were
 * edited (which the execution order starts from).
 */
public class LogicBlock implements EditOrderContainer {
    private final LogicList logicList;
    private final List<Microblock> editOrder = new ArrayList<Microblock>();
    private final SelectionLord selectionLord = new SelectionLord();
    private final ControlProgramMetaMicroblocks programMetaMicroblocks = new ControlProgramMetaMicroblocks();

    public LogicBlock(LogicList logicList) {
        this.logicList = logicList;
    }

    public LogicList getLogicList() {
        return logicList;
    }

    /** Paints the page's items. */
    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        logicList.paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * @return the items selected on this page.
     */
    public SelectionLord getSelectionLord() {
        return selectionLord;
    }

    /**
     * @return the meta microblocks of the program (those linked to no microblock); kept by the
     *         program's top logic block.
     */
    public ControlProgramMetaMicroblocks getProgramMetaMicroblocks() {
        return programMetaMicroblocks;
    }

    /**
     * @return the microblocks in the order they were edited; the list may be changed.
     */
    public List<Microblock> getEditOrder() {
        return editOrder;
    }

    /**
     * @return the microblock of this logic block's list with the unique id, or null.
     */
    public Microblock getMicroblock(long uniqueID) {
        for (Microblock microblock : logicList.getMicroblocks()) {
            if (microblock.getUniqueID() == uniqueID) {
                return microblock;
            }
        }
        return null;
    }

    /**
     * Writes the Java source that builds this page's items in the named test foundation and
     * logic block.
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction,
                                      LogicBlock parentLogicBlock) {
        logicList.generateTestSetupCode(testFoundationName, logicBlockName, interaction, parentLogicBlock);
    }

    /**
     * @return the microblock of this logic block's list with the reference name, or null.
     */
    public Microblock getMicroblock(String referenceName) {
        return logicList.getMicroblock(referenceName);
    }
}
