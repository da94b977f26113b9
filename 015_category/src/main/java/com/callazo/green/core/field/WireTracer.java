package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;

/**
 * Follows a point's wires to the trend that logs it: the point's own trend, or the trend of the
 * point it is wired to (its node's children, in order).
 */
public class WireTracer {
    private WireTracer() {
    }

    public static WireTracer createWireTracer(CoreNode node) {
        return new WireTracer();
    }

    /**
     * The trend node that logs the node.
     * @throws CJException when no trend logs it
     */
    public CoreNode findRelevantTrend(CoreNode node) throws CJException {
        for (CoreNode child : node.getChildren()) {
            if (TrendAdapter.isTrendNode(child))
                return child;
        }
        throw new CJException("No trend logs " + node.getPath());
    }
}
