package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;

/**
 * The order microblocks are listed in: by their kind (node type), so that blocks of one kind
 * stand together.
 */
public class MicroblockComparator {
    private MicroblockComparator() {
    }

    /** The sort key of the node's kind, 0 to 999: its node type number (999 for a larger one). */
    public static int getTypeSort(CoreNode node) {
        return Math.max(0, Math.min(999, node.getNodeType()));
    }
}
