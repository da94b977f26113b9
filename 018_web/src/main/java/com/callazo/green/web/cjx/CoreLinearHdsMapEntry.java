package com.callazo.green.web.cjx;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * Ties a row of a CoreDatasource's data set to the core node it shows, and a cell of the row to
 * the primitive (the association of an expression at the row's node) its value is read from and
 * written to.
 */
public class CoreLinearHdsMapEntry extends LinearHdsMapEntry {

    private final CoreNode mappedCoreNode;
    private final SingleValuedAssociation association;

    /**
     * @param association the cell's primitive; null for a row
     */
    public CoreLinearHdsMapEntry(LinearMapEntryId mapEntryId, CoreNode mappedCoreNode, SingleValuedAssociation association) {
        super(mapEntryId);
        this.mappedCoreNode = mappedCoreNode;
        this.association = association;
    }

    public CoreNode getMappedCoreNode() {
        return mappedCoreNode;
    }

    public SingleValuedAssociation getAssociation() {
        return association;
    }
}
