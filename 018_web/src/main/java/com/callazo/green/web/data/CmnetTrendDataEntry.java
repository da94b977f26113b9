package com.callazo.green.web.data;

import com.callazo.green.core.data.CoreNode;

/**
 * The entry of a trend node of a CMnet device.
 */
public class CmnetTrendDataEntry extends CoreDataEntry {

    public CmnetTrendDataEntry(CoreNode node, CoreDataAccessLayer dataAccess) {
        super(node, dataAccess);
    }
}
