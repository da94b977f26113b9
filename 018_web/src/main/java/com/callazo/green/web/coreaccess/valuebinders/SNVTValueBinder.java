package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.protocolmapping.SNVTValueBinderHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

/**
 *  Value binder that, besides setting the value, points the node's definition and
 *  target at the matching SNVT node.
 *
 */
public class SNVTValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(SNVTValueBinder.class);

    /**
     * Calls PrimitiveValueBinder.setValue and then setSNVTDefinition
     *
       * @param assoc  the assoc to set the definition on
       * @param value  the value to set
     */
    public void setValue(Association assoc, String value) {
        // The value is stored before the definition and target are repointed.
        super.setValue(assoc, value);
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        CoreNode indexNode = coreAssoc.getNode();
        setSNVTDefinition(value, indexNode);
    }

    private void setSNVTDefinition(String value, CoreNode indexNode) {
        CoreNode snvtNode = null;
        CoreNode linkNode = null;
        // The user session must be a WebBrowserSession; its current tree location anchors the SNVT
        // lookup.
        CoreNode location = ((WebBrowserSession) indexNode.getSession().getUserSession()).getCurrentTreeLocation();
        // For "0", the value itself serves as both suffixes; any other value takes them from the
        // parent mapping node and the location.
        if (!"0".equalsIgnoreCase(value)) {
            CoreNode mappingNode = indexNode.getParent();
            snvtNode = SNVTValueBinderHelper.findSNVTNode(location, SNVTValueBinderHelper.getListSuffix(mappingNode, location), SNVTValueBinderHelper.getRecSuffix(mappingNode, location));
        } else snvtNode = SNVTValueBinderHelper.findSNVTNode(location, value, value);
        linkNode = snvtNode;

        // DEFINITION and TARGET are both set to the same found node.
        indexNode.setCoreNodeAttribute(CoreNode.DEFINITION, snvtNode);
        indexNode.setCoreNodeAttribute(CoreNode.TARGET, linkNode);
    }
}
