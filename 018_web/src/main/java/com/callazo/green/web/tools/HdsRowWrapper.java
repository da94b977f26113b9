/*
 * Base for objects that wrap one dataset row. The constructor stores the dataset, then builds the
 * row through the subclass's createRow and sets its delayed flag.
 */
package com.callazo.green.web.tools;

import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;

public abstract class HdsRowWrapper {
    protected HierarchicalDataset hds;
    protected HierarchicalDatasetRow hdr;

    public HdsRowWrapper() {
    }

    public HdsRowWrapper(HierarchicalDataset hds, String id, boolean delayed) {
        this.hds = hds;
        // hds must be assigned before create runs, because subclass createRow implementations
        // build cells from it. The subclass's own fields are not yet initialised at this point.
        this.hdr = create(id, delayed);
    }

    protected HierarchicalDatasetRow create(String id, boolean delayed){
        HierarchicalDatasetRow locRow = createRow(id);
        locRow.setDelayed(delayed);
        return locRow;
    }

    public HierarchicalDatasetRow getHdr() {
        return hdr;
    }

    protected abstract HierarchicalDatasetRow createRow(String id);
}
