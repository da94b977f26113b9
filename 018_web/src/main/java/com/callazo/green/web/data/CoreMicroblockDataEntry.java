package com.callazo.green.web.data;

import com.callazo.green.core.data.CoreNode;

/**
 * The entry of a microblock node (a point of a control program).
 */
public class CoreMicroblockDataEntry extends CoreDataEntry {

    public CoreMicroblockDataEntry(CoreNode node, CoreDataAccessLayer dataAccess) {
        super(node, dataAccess);
    }
}
