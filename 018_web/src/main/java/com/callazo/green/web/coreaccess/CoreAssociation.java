/*
 * Interface of an association bound to a core node: its node, attribute or method, and the value
 * operations every Association has. CoreSetDefinitionAssociation implements the node members by
 * delegating to a CoreAssociationHelper, and ControlDataAccessHelper uses getNode to find a
 * primitive's "~definition" node.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

/**
 * An association with a core node: the node and attribute (or method) an expression names.
 */
public interface CoreAssociation {

    /**
     * With CoreAssociationHelper, null until setExpInfo gives an expression info.
     */
    CoreNode getNode();

    CoreNode.ExpInfo getExpInfo();

    void setExpInfo(CoreNode.ExpInfo expInfo);

    NodeAttribute getAttribute();

    boolean isMethodCall();

    /**
     * Check isMethodCall first; CoreAssociationHelper throws when the expression names no method.
     */
    String callMethod() throws CoreExpressionException;

    boolean isDependent();

    void setDependent(boolean dependent);

    void close();

    // as for every Association
    ValueBinder getValueBinder();

    String getId();

    String getLatestValue() throws CoreExpressionException;

    String getLastValue();

    void setReadOnly();

    void setValue(String value) throws CJDataValueFormatException;

    ValidationDetails validate(String value);
}
