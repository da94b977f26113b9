/*
 * Presents a local primitive value as a boolean. The constructor resolves a local association from
 * an expression and a property, taken relative to a location node. Only boolean or enumerated
 * local values are accepted, and the constructor picks the text pair to write for each. For two
 * node types, the properties "locked" and "locked_value" go to forced-state and forced-value
 * binders, and every other case uses a PrimitiveValueBinder. getValue and setValue translate
 * between the outer "true"/"false" and the local pair, and hasChanged compares the association's
 * last value with its latest.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.CJVTransformedPageException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.util.Objects;

public class HoaValueBinder
        extends ValueBinder
        implements NoCoreNodeValueBinder {

    PrimitiveAssociation localAssoc;
    //Any time we write a hoa state, we check if the local association is an enumerated
    //switch type. If it is not, the base type is boolean and we write "true/false". If the
    //local association is an enumerated switch type, then we use "1/0", the internal values.
    String        trueValue, falseValue;

    public HoaValueBinder(String expression,
                          String property,
                          boolean useAdvancedPath,
                          CoreNode location)
            throws CJVTransformedPageException {
        // localAssoc must exist before the type check below, because that check reads its value
        // type.
        localAssoc = createAssociation(expression, property, location);

        short autoPropertyType = localAssoc.getValueType();
        // Only value types 1 and 9 are allowed, and type 9 is the enumerated case handled below.
        // Any other type fails construction, using the local node's text.
        if (autoPropertyType != 1 &&
                autoPropertyType != 9) {
            throw new CJVTransformedPageException(localAssoc.getNode().toString(), (byte) 1);
        }

        boolean isEnum = autoPropertyType == 9;
        trueValue = isEnum ? "1" : "true";
        falseValue = isEnum ? "0" : "false";

    }

    private PrimitiveAssociation createAssociation(String expression, String property, CoreNode currNode)
            throws CJVTransformedPageException {
        try {
            // An empty expression evaluates ".", so the location node itself becomes the
            // microblock node.
            CoreNode.ExpInfo mbNode = "".equals(expression) ? currNode.evalToExpInfo(".") : currNode.evalToExpInfo(expression);
            // For other properties, these node types fall through to the general
            // PrimitiveValueBinder path below.
            if (mbNode.node.getNodeType() == 610 ||
                    mbNode.node.getNodeType() == 611) {
                if ("locked".equals(property)) {
                    final ForcedStateValueBinder forcedStateBinder = new ForcedStateValueBinder(mbNode.node);
                    final PrimitiveAssociation assoc = new PrimitiveAssociation("local", mbNode, forcedStateBinder);
                    // The binder configures the association before it is returned.
                    forcedStateBinder.setupAssociation(assoc);
                    return assoc;
                } else if ("locked_value".equals(property)) {
                    final ForcedValueValueBinder forcedValueBinder = new ForcedValueValueBinder(mbNode.node);
                    final PrimitiveAssociation assoc = new PrimitiveAssociation("local", mbNode, forcedValueBinder);
                    forcedValueBinder.setupAssociation(assoc);
                    return assoc;
                }
            }
            try
            {
                // An empty property binds the microblock node itself rather than one of its
                // children.
                if( "".equals(property) )
                {
                    return new PrimitiveAssociation("local", mbNode, new PrimitiveValueBinder());
                }
                else
                {
                    final CoreNode.ExpInfo expInfo = mbNode.node.evalToExpInfo( property );
                    return new PrimitiveAssociation( "local", expInfo, new PrimitiveValueBinder() );
                }
            } catch (CoreExpressionException e) {
                // The message joins expression and property with one slash. "a"+"b" gives "a/b",
                // "a/"+"b" gives "a/b", and an empty expression gives just "b".
                throw new CJVTransformedPageException( 
                		
                		"".equals(expression) 
                		? property 
                		: ( expression.endsWith("/") || property.startsWith("/") ) ? expression + property : expression + "/" + property, 
                        (byte) 0);
            }
        } catch (CoreExpressionException e) {
            // Failure to evaluate the expression itself reports only the expression.
            throw new CJVTransformedPageException(expression, (byte) 0);
        }
    }

    /**
     * Returns "true" if the local value equals the true value, "false" otherwise, or null if there is no value.
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        // The passed association is ignored, and the value comes from localAssoc. For an
        // enumerated local value, "1" gives "true" while "0" or any other text gives "false".
        String value = localAssoc.getLatestValue();
        if( value != null )
            value = String.valueOf( trueValue.equals( value ) );
        return value;
    }

    public void setValue(Association assoc, String value) throws CJException {
        // Any input other than exactly "true", including null, writes falseValue.
        value = "true".equals(value) ? trueValue : falseValue;
        localAssoc.setValue(value);
    }

    public void setupAssociation(Association assoc) {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        // The outer association is always given the boolean type 1, whatever the local type is.
        association.setValueType((short) 1);
        if (localAssoc.isWritable()) {
            association.setWritable();
        }
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        try {
            // Objects.equals treats two nulls as unchanged. An evaluation error is reported as no
            // change.
            return !Objects.equals(association.getLastValue(), association.getLatestValue());
        } catch (CoreExpressionException e) {
            // TODO: do we want to notify the end-user?
            return false;
        }
    }
}
