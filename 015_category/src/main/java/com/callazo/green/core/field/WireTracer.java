package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Follows a point's wires to the trend that logs it: the point's own trend (its first child that
 * is a trend log), else the trend of the node its WT_REFERENCE names (relative to its equipment).
 * WireTracerBACnet follows the wires of BACnet control programs too.
 */
public class WireTracer {
    protected WireTracer() {
    }

    /** The tracer for the node's equipment: a WireTracerBACnet for a node at or in BACnet equipment. */
    public static WireTracer createWireTracer(CoreNode node) {
        for (CoreNode n = node; n != null; n = n.getParent()) {
            if (n instanceof CoreBACnetEquipmentNode)
                return new WireTracerBACnet();
        }
        return new WireTracer();
    }

    /**
     * The trend node that logs the node.
     * @throws CJException when no trend logs it
     */
    public CoreNode findRelevantTrend(CoreNode node) throws CJException {
        CoreNode trend = findTrend(node, new HashSet<String>());
        if (trend == null)
            throw new CJException("No trend logs " + node.getPath());
        return trend;
    }

    /** The node's trend, or null; nodes already on the way (in seen) are not followed again. */
    CoreNode findTrend(CoreNode node, Set<String> seen) throws CJException {
        if (!seen.add(node.getPath()))
            return null;
        for (CoreNode child : node.getChildren()) {
            if (TrendAdapter.isTrendNode(child))
                return child;
        }
        String reference = node.getAttribute(CoreNode.WT_REFERENCE, "").trim();
        if (!reference.isEmpty())
            return findTrend(node.findMyEquipment().evalToNode(reference), seen);
        return followWires(node, seen);
    }

    /** The trend of what the node is wired to; this tracer follows no wires. */
    CoreNode followWires(CoreNode node, Set<String> seen) throws CJException {
        return null;
    }

    /** The trend logs at and below the node (an equipment or its definition), depth first. */
    public List<CoreNode> getAllTrendNodes(CoreEquipmentNode equipment) {
        List<CoreNode> trends = new ArrayList<CoreNode>();
        collect(equipment, trends, true);
        return trends;
    }

    /**
     * Each trend log of the equipment with the nodes whose trend it is (see findRelevantTrend),
     * in the order of the walk.
     */
    public Map<CoreNode, List<CoreNode>> findRelevantNodes(CoreEquipmentNode equipment) throws CJException {
        Map<CoreNode, List<CoreNode>> relevant = new LinkedHashMap<CoreNode, List<CoreNode>>();
        for (CoreNode trend : getAllTrendNodes(equipment))
            relevant.put(trend, new ArrayList<CoreNode>());
        List<CoreNode> nodes = new ArrayList<CoreNode>();
        collect(equipment, nodes, false);
        for (CoreNode node : nodes) {
            CoreNode trend = findTrend(node, new HashSet<String>());
            if (trend != null && relevant.containsKey(trend))
                relevant.get(trend).add(node);
        }
        return relevant;
    }

    /** Whether the equipment (definition) has no color ("~color") or its color is trended. */
    public boolean isNoColorSetOrTrended(CoreEquipmentNode definition) throws CJException {
        return isNoneSetOrTrended(definition, "~color");
    }

    /** Whether the equipment (definition) has no prime variable ("~prime") or it is trended. */
    public boolean isNoPrimeSetOrTrended(CoreEquipmentNode definition) throws CJException {
        return isNoneSetOrTrended(definition, "~prime");
    }

    /** The trend of the equipment's color ("~color"); null when it has none or it is not trended. */
    public CoreNode getColorTrend(CoreEquipmentNode equipment) throws CJException {
        return trendOfHidden(equipment, "~color");
    }

    /** The trend of the equipment's prime variable ("~prime"); null when it has none or it is not trended. */
    public CoreNode getPrimeTrend(CoreEquipmentNode equipment) throws CJException {
        return trendOfHidden(equipment, "~prime");
    }

    private boolean isNoneSetOrTrended(CoreEquipmentNode definition, String name) throws CJException {
        return !definition.hasChild(name) || trendOfHidden(definition, name) != null;
    }

    private CoreNode trendOfHidden(CoreEquipmentNode equipment, String name) throws CJException {
        if (!equipment.hasChild(name))
            return null;
        return findTrend(equipment.evalToNode(name), new HashSet<String>());
    }

    /** The nodes below the node (trend logs or the others), depth first. */
    static void collect(CoreNode node, List<CoreNode> found, boolean trends) {
        for (CoreNode child : node.getChildren()) {
            if (TrendAdapter.isTrendNode(child) == trends)
                found.add(child);
            collect(child, found, trends);
        }
    }
}
