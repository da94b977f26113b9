/*
 * Maps an alarm to the image index "0", "1" or "2". Whether the alarm is active comes from the
 * associated primitive's own value, read through the session's default value binder. Whether it is
 * enabled comes from other primitives: BACnet paths for equipment in category 256, and the CMnet
 * nabl parameter otherwise. Those extra primitives are registered in the session's PrimitiveBinder
 * on first use, with an updater that refreshes the original node. Writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.AlarmConditionalUpdater;

/**
 *  This class assumes that the associated Association is on a mathblock status primitive.
 */
public class AlarmConditionalValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(AlarmConditionalValueBinder.class);

    public AlarmConditionalValueBinder() {
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        // For example, an active value of "1" on enabled equipment gives "1", and any disabled
        // alarm gives "2". If no equipment node is found, the error is logged and null is
        // returned.
        try {
            PrimitiveAssociation realAssoc = (PrimitiveAssociation)assoc;
            PrimitiveBinder binder = (PrimitiveBinder)((PlatformUserSession)realAssoc.getNode().getSession().getUserSession()).getAssociator();
            String valString = binder.getDefaultValueBinder().getValue(assoc);
            // Only the strings "true" and "1" count as active; null or any other text means
            // inactive.
            boolean active = (valString != null && (valString.equals("true") || valString.equals("1")));
            CoreEquipmentNode eqNode = (CoreEquipmentNode)realAssoc.getNode().findMyEquipment();
            boolean enabled = false;
            if (eqNode.isInCategory(256)) {
                enabled = isBACnetAlarmEnabled(realAssoc);
            }
            else {
                enabled = isCMnetAlarmEnabled(realAssoc);
            }
            return getImageIndex(active, enabled);
        } catch (CoreNotFoundException e) {
            trace.error("equipment node not found for "+((PrimitiveAssociation)assoc).getNode().getFullPath());
            return null;
        }
    }

    @Override
    public void setValue(Association assoc, String val) {
    }

    /**
     * Disabled takes precedence: "2" is returned regardless of active. When enabled, active gives
     * "1" and inactive gives "0".
     */
    public String getImageIndex(boolean active, boolean enabled) {
        if (enabled) {
            if (active) return "1";
            else return "0";
        }
        return "2";
    }
    
    private boolean isBACnetAlarmEnabled(PrimitiveAssociation assoc) {
        // Both flags are read from the primitive's parent, and both must be true for the alarm to
        // count as enabled.
        String mbFullPath = assoc.getNode().getParent().getFullPath();
        return getAssociatedValue(mbFullPath + "/network_visible", assoc) &&
                getAssociatedValue(mbFullPath + "/event_enable/to_offnormal", assoc);
    }

    private boolean isCMnetAlarmEnabled(PrimitiveAssociation assoc) throws CoreExpressionException {
        // Unlike the BACnet case, this starts two levels up. An evalToNode failure propagates as
        // CoreExpressionException out of getValue.
        CoreNode mbStatus = assoc.getNode().getParent().getParent(); // goes up two levels
        String fullPath = mbStatus.evalToNode("~parameters/nabl").getFullPath();
        return getAssociatedValue(fullPath, assoc);
    }
        
    /**
     * Returns false whenever the expression cannot be registered, has no node, or its value cannot
     * be read.
     */
    private boolean getAssociatedValue(String expression, PrimitiveAssociation originalAssoc) {
        // get or create a primitive association for the expression
        PrimitiveAssociation retAssoc = null;
        PrimitiveBinder binder = (PrimitiveBinder)((PlatformUserSession)originalAssoc.getNode().getSession().getUserSession()).getAssociator();
        if (binder.isRegisteredExpression(expression))
            retAssoc = (PrimitiveAssociation)binder.getAssociationByExpression(expression);
        else {
            try {
                retAssoc = (PrimitiveAssociation)binder.register(expression);
                // add an updater to the returned association that refreshes originalAssoc
                retAssoc.addUpdater(new AlarmConditionalUpdater(originalAssoc.getNode().getFullPath()));
            } catch (CoreExpressionException e) {
                trace.error("invalid path for "+ expression);
            } catch (PrimitiveAssociator.DuplicateId duplicateId) {
                trace.error("duplicated primitive id for "+expression);
            } catch (PrimitiveAssociator.NotAccessible notAccessible) {
                trace.error(expression + "node not accessible");
            } catch (PrimitiveAssociator.SkipExpression skipExpression) {
                // this is OK, it's already part of this dataset
            }
        }
        if (retAssoc == null) return false;
        if (trace.detail)
            trace.info("getting value for "+retAssoc.getExpression());
        String valString = null;
        try {
            if (retAssoc.getNode() != null)
                valString = retAssoc.getLatestValue();
        }
        catch (CoreExpressionException ex) {
            trace.error("Cannot get attribute \"" + retAssoc.getAttribute() + "\" for node " + retAssoc.getExpression() + ":" + ex);
            valString = null;
        }
                
        // Uses the same truth rule as getValue: only "true" or "1".
        return (valString != null && (valString.equals("true") || valString.equals("1")));
    }
}
