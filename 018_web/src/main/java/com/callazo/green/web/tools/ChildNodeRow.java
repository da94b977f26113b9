/*
 * Wraps one dataset row that holds a node's display name and reference name. The row is created
 * non-delayed, and load copies both values from a CoreNode into the cells.
 */
package com.callazo.green.web.tools;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

public class ChildNodeRow extends HdsRowWrapper {
    private static final CJTrace trace = new CJTrace(ChildNodeRow.class);

    private static final String DISPLAY_NAME = "DisplayName";
    private static final String REFERENCE_NAME = "ReferenceName";

    /**
     * Leaves hds and hdr null, so load cannot be used on an instance built this way.
     */
    public ChildNodeRow() {
    }

    public ChildNodeRow(HierarchicalDataset hds, String id) {
        super(hds, id, false);
    }

    @Override
    protected HierarchicalDatasetRow createRow(String id) {
        HierarchicalDatasetRow locRow = hds.createRow(id);
        // Both cells must be created here because load finds them by name. A missing cell raises
        // CellNotFoundException, which load only logs.
        locRow.append(hds.createCell(DISPLAY_NAME)).append(hds.createCell(REFERENCE_NAME));
        return locRow;
    }

    public void load(CoreNode child){
        try {
            hdr.getCell(DISPLAY_NAME).setValue(child.getDisplayName());
            hdr.getCell(REFERENCE_NAME).setValue(child.getReferenceName());
        }
        catch (CellNotFoundException e) {
            trace.error(e.getMessage());
        }

    }
}
