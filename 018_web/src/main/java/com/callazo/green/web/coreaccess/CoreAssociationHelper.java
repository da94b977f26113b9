package com.callazo.green.web.coreaccess;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * What the core associations have in common: the expression's node and attribute (or method),
 * and whether the association depends on another.
 */
public class CoreAssociationHelper {

    private CoreNode.ExpInfo expInfo;
    private boolean dependent = false;

    public CoreNode getNode() {
        return expInfo == null ? null : expInfo.node;
    }

    public CoreNode.ExpInfo getExpInfo() {
        return expInfo;
    }

    public void setExpInfo(CoreNode.ExpInfo expInfo) {
        this.expInfo = expInfo;
    }

    public NodeAttribute getAttribute() {
        return expInfo == null ? null : expInfo.attribute;
    }

    public boolean isMethodCall() {
        return expInfo != null && expInfo.method != null;
    }

    /**
     * @return the text of the method the expression names
     * @throws CoreExpressionException if the node has no such method
     */
    public String callMethod() throws CoreExpressionException {
        if (!isMethodCall()) {
            throw new CoreExpressionException("The expression " + expInfo + " names no method");
        }
        return expInfo.node.eval(expInfo.exp);
    }

    public boolean isDependent() {
        return dependent;
    }

    public void setDependent(boolean dependent) {
        this.dependent = dependent;
    }
}
