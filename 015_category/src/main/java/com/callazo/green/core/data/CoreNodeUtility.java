package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers on lists of nodes.
 */
public class CoreNodeUtility {
    private CoreNodeUtility() {
    }

    /** The nodes ordered by their SORT attribute, then by their paths, as a new list. */
    public static <T extends CoreNode> List<T> sort(List<T> nodes) {
        List<T> sorted = new ArrayList<T>(nodes);
        sorted.sort(Comparator.comparingInt(CoreNode::getSort).thenComparing(CoreNode::getPath));
        return sorted;
    }
}
