package com.callazo.green.web.coreaccess;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;

/**
 * The association of a set definition held by a core node (its children are the choices).
 */
public class CoreSetDefinitionAssociation extends SingleValuedSetDefinitionAssociation implements CoreAssociation {

    private final CoreAssociationHelper coreAssocHelper = new CoreAssociationHelper();

    public CoreSetDefinitionAssociation(String id, CoreNode.ExpInfo expInfo, SetDefinitionValueBinder valueBinder) {
        super(id, makeExpressionKey(expInfo.node, valueBinder), valueBinder);
        setExpInfo(expInfo);
    }

    /**
     * The same node gives other choices through another binder, or other key and display
     * attributes or allowed keys, so all of them are in the key.
     */
    public static String makeExpressionKey(CoreNode defNode, SetDefinitionValueBinder valueBinder) {
        return defNode.getFullPath() + ".setdef:" + valueBinder.getClass().getName()
                + ":" + valueBinder.getAttributeForKey() + ":" + valueBinder.getAttributeForDisplay()
                + ":" + valueBinder.getAllowedRuleString();
    }

    @Override
    public CoreNode getNode() {
        return coreAssocHelper.getNode();
    }

    @Override
    public CoreNode.ExpInfo getExpInfo() {
        return coreAssocHelper.getExpInfo();
    }

    @Override
    public void setExpInfo(CoreNode.ExpInfo expInfo) {
        coreAssocHelper.setExpInfo(expInfo);
    }

    @Override
    public NodeAttribute getAttribute() {
        return coreAssocHelper.getAttribute();
    }

    @Override
    public boolean isMethodCall() {
        return coreAssocHelper.isMethodCall();
    }

    @Override
    public String callMethod() throws CoreExpressionException {
        return coreAssocHelper.callMethod();
    }

    @Override
    public boolean isDependent() {
        return coreAssocHelper.isDependent();
    }

    @Override
    public void setDependent(boolean dependent) {
        coreAssocHelper.setDependent(dependent);
    }
}
