package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The network points of an equipment: its points that take their value from (or give it to)
 * another device over the network, named by their URL (attribute URL). A point's URL is editable
 * unless it is locked (attribute "urllocked") or the user may not edit the point; its
 * communication is on while its attribute "commenabled" is true.
 */
public class NetworkPointManager {
    static final NodeAttribute URL_LOCKED = NodeAttribute.lookup("urllocked");
    static final NodeAttribute COMM_ENABLED = NodeAttribute.lookup("commenabled");

    private final CoreEquipmentNode equipment;
    private final List<CoreNode> networkPoints = new ArrayList<CoreNode>();
    private final List<CoreNode> editablePoints = new ArrayList<CoreNode>();

    /** The network points of the equipment (see initializePointLists). */
    public NetworkPointManager(CoreEquipmentNode equipment) {
        this.equipment = equipment;
    }

    /** No equipment: no network points. */
    public NetworkPointManager() {
        this(null);
    }

    /** Finds the equipment's network points, in the order of its tree. */
    public void initializePointLists() {
        networkPoints.clear();
        editablePoints.clear();
        if (equipment != null)
            collect(equipment);
        for (CoreNode point : networkPoints)
            if (isUrlEditable(point))
                editablePoints.add(point);
    }

    private void collect(CoreNode node) {
        for (CoreNode child : node.getSortedChildren()) {
            if (child.hasAttribute(CoreNodeConstants.URL))
                networkPoints.add(child);
            collect(child);
        }
    }

    public List<CoreNode> getNetworkPoints() {
        return new ArrayList<CoreNode>(networkPoints);
    }

    /** The network points whose URL the user may edit. */
    public List<CoreNode> getEditablePoints() {
        return new ArrayList<CoreNode>(editablePoints);
    }

    public boolean isUrlEditable(CoreNode point) {
        return !point.getBooleanAttribute(URL_LOCKED) && point.hasEditPriv(CoreNodeConstants.URL);
    }

    /** The data type of the point's value (see DataType). */
    public short getDataType(CoreNode point) {
        return DataType.getDataType(point);
    }

    public void setUrl(CoreNode point, String url) throws CJDataValueException {
        point.setAttribute(CoreNodeConstants.URL, url);
    }

    public void setCommEnabled(CoreNode point, boolean enabled) {
        point.setBooleanAttribute(COMM_ENABLED, enabled);
    }

    /** The network point with the URL (any case); null when none has it. */
    public CoreNode getPointWithUrl(String url) {
        for (CoreNode point : networkPoints)
            if (point.getAttribute(CoreNodeConstants.URL, "").trim().equalsIgnoreCase(url.trim()))
                return point;
        return null;
    }
}
