package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.FindByAttributeWalker;

import java.util.List;
import java.util.Set;

/**
 * The wire tracer of BACnet equipment. In its control program a wire is a place in the program's
 * memory (the offset of its nodes' access, see AccessSpecifier): the microblock output that writes
 * it (a node whose WIRETRACE is "out") and the inputs that read it ("in", or any other node
 * reached at that offset) share the offset. A node without a trend of its own takes the trend of
 * the microblock whose output drives its wire.
 */
public class WireTracerBACnet extends WireTracer {
    WireTracerBACnet() {
    }

    /** The microblock outputs of the equipment's program, in the order of the tree. */
    public List<CoreNode> getOutputList(CoreEquipmentNode equipment) throws CJException {
        return wireEnds(equipment, "out");
    }

    /** The microblock inputs of the equipment's program, in the order of the tree. */
    public List<CoreNode> getInputList(CoreEquipmentNode equipment) throws CJException {
        return wireEnds(equipment, "in");
    }

    private static List<CoreNode> wireEnds(CoreNode equipment, String end) throws CJException {
        FindByAttributeWalker walker = new FindByAttributeWalker(CoreNode.WIRETRACE, end);
        walker.start(equipment);
        return walker.getResults();
    }

    /**
     * An output takes the trend of its microblock (the node above it); any other node reached at
     * an offset takes the trend of the output on the same wire.
     */
    @Override
    CoreNode followWires(CoreNode node, Set<String> seen) throws CJException {
        AccessSpecifier access = node.getAccess();
        if (access == null || access.getMethod().isEmpty())
            return null;
        if ("out".equals(node.getAttribute(CoreNode.WIRETRACE, "").trim()))
            return node.getParent() == null ? null : findTrend(node.getParent(), seen);
        for (CoreNode output : wireEnds(node.findMyEquipment(), "out")) {
            if (output.getAccess().getOffset() == access.getOffset()) {
                CoreNode trend = findTrend(output, seen);
                if (trend != null)
                    return trend;
            }
        }
        return null;
    }
}
