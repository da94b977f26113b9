/*
 * Binds one value of a CoreNode (an attribute, the node's value or a method result) to a
 * ValueBinder that converts and stores it. The constructor completes the expression info, derives
 * the value type and writability, and builds the expression key. Reads go through getLatestValue
 * and writes through setValue, and both refresh lastValue. Expression info and method calls are
 * held in a CoreAssociationHelper.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.ArrayList;

/**
 * Encapsulates the methods for managing data associated with a primitive. Delegates to the correct ValueBinder
 * for type specific functionality.
 */
public class PrimitiveAssociation extends SingleValuedAssociation implements CoreAssociation
{
    private CoreAssociationHelper coreAssocHelper = new CoreAssociationHelper();

    /**
     * With neither attribute nor method given, the passed ExpInfo is changed in place to point at
     * the node's value. The value type then comes from the node for the value attribute, from the
     * UI type of any other attribute, or from the method's data type.
     */
    public PrimitiveAssociation(String id, CoreNode.ExpInfo expInfo, ValueBinder valueBinder)
    {
        super(id, valueBinder);
        setExpInfo(expInfo);
        associatedUpdaters = new ArrayList<>();
        if (expInfo.attribute == null && expInfo.method == null)
        {
            expInfo.attribute = CoreNode.VALUE;
            setValueType(DataType.getDataType(expInfo.node));
        }
        else if (expInfo.attribute == CoreNode.VALUE)
        {
            setValueType(DataType.getDataType(expInfo.node));
        }
        else if (expInfo.attribute != null)
        {
            setValueType(DataType.getDataType(expInfo.attribute.getUiType()));
        }
        else if (expInfo.method != null)
        {
            setValueType(expInfo.method.getDataType());
        }
        else
        {
            setValueType((short) 0);
        }
        // Writing needs edit privilege on the attribute; for the value attribute, the node must
        // also not be read-only.
        isWritable = expInfo.node.hasEditPriv(expInfo.attribute);
        if (isWritable && usesValueAttr())
        {
            isWritable = !expInfo.node.getIsReadOnly();
        }
        setExpression(makeExpressionKey(expInfo));
    }

    public boolean usesValueAttr()
    {
        return getExpInfo().attribute == CoreNode.VALUE;
    }

    /**
     * Method associations and non-writable ones are refused, and any binder failure is rethrown as
     * CJDataValueFormatException naming the expression and value. After a successful store,
     * lastValue is read back from the binder rather than copied from the input.
     */
    @Override
    public void setValue(String value) throws CJDataValueFormatException {
        if (isMethodCall())
        {
            throw new CJDataValueFormatException("Cannot set value on a method");
        }

        if (isWritable())
        {
            try
            {
                getValueBinder().setValue(this, value);
                lastValue = getValueBinder().getValue(this);
            }
            catch (Exception ex)
            {
                throw new CJDataValueFormatException(
                        "The association \"" + getExpression() + "\" could not handle the new value \"" + value + "\"  " + ex);
            }
        }
        else
        {
            throw new CJDataValueFormatException("PrimitiveAssociation \"" + getExpression() + "\" is not writable");
        }
    }

    @Override
    public ValidationDetails validate(String value)
    {
        return getValueBinder().validate(this, value);
    }

    /**
     * Method results come from the helper and all other values from the binder; either way
     * lastValue is updated.
     */
    @Override
    public String getLatestValue() throws CoreExpressionException {
        if (isMethodCall())
        {
            lastValue = callMethod();
        }
        else
        {
            lastValue = getValueBinder().getValue(this);
        }
        return lastValue;
    }

    /**
     * Joins the node's full path, a dot, and then the attribute, the method name, or VALUE when
     * neither is set; a null input gives null.
     */
    static public String makeExpressionKey(CoreNode.ExpInfo exp)
    {
        if (exp == null)
        {
            return null;
        }
        else if (exp.attribute != null)
        {
            return exp.node.getFullPath() + "." + exp.attribute;
        }
        else if (exp.method != null)
        {
            return exp.node.getFullPath() + "." + exp.method.getName();
        }
        else
        {
            return exp.node.getFullPath() + "." + CoreNode.VALUE;
        }
    }

    /**
     * Error denoting that an object is not accessible.
     */
    public static class NotAccessible extends CJException
    {
        public NotAccessible(String reason)
        {
            super(reason);
        }
    }

    @Override
    public void close()
    {
        if (getValueBinder() != null)
        {
            getValueBinder().close();
        }
    }

    @Override
    public CoreNode getNode()
    {
        return coreAssocHelper.getNode();
    }

    @Override
    public CoreNode.ExpInfo getExpInfo()
    {
        return coreAssocHelper.getExpInfo();
    }

    @Override
    public void setExpInfo(CoreNode.ExpInfo expInfo)
    {
        coreAssocHelper.setExpInfo(expInfo);
    }

    @Override
    public NodeAttribute getAttribute()
    {
        return coreAssocHelper.getAttribute();
    }

    @Override
    public boolean isMethodCall()
    {
        return coreAssocHelper.isMethodCall();
    }

    @Override
    public String callMethod() throws CoreExpressionException
    {
        return coreAssocHelper.callMethod();
    }

    @Override
    public boolean isDependent()
    {
        return coreAssocHelper.isDependent();
    }

    @Override
    public void setDependent(boolean dependent)
    {
        coreAssocHelper.setDependent(dependent);
    }

    @Override
    public String toString() {
        return super.toString() + " expression=[" + getExpression() + "]";
    }
}
