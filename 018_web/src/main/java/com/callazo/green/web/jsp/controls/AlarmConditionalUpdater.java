package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.io.Writer;

/**
 * This is to be used on a control associated with an expression that is not persistently
 * associated (has no microblock running it). On definition it uses an expression that is
 * associated (which must be persistently associated by another control) all calls are
 * directed to that control. 
 *
 */
public class AlarmConditionalUpdater extends AbstractUpdater
{
    /**
     * Forwards update generation to the association already registered for originalExpression, so
     * this control shows that association's value.
     */
    private static final CJTrace trace = new CJTrace(AlarmConditionalUpdater.class);
    String originalExpression;

    public AlarmConditionalUpdater(String originalExpression)
    {
        this.originalExpression = originalExpression;
    }

    @Override
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException
    {
        PrimitiveAssociation realAssoc = (PrimitiveAssociation)assoc;

        PrimitiveBinder binder = (PrimitiveBinder) ((PlatformUserSession)realAssoc.getNode().getSession().getUserSession()).getAssociator();

        PrimitiveAssociation pvAssoc;
        try {
            pvAssoc = null;
            // If the expression is not registered, nothing is written for this control.
            if (binder.isRegisteredExpression(originalExpression))
                pvAssoc = (PrimitiveAssociation) binder.getAssociationByExpression(originalExpression);
            if (pvAssoc != null) {
                // Refreshes the stored value first, so the generated update does not carry a stale
                // value.
                pvAssoc.getLatestValue();  // make sure latest is up to date
                if (pvAssoc.hasUpdaters())   
                    pvAssoc.generateUpdate(writer);
            }
        } catch (CoreExpressionException e) {
            // Only the lookup failure is caught and logged, and no update is written in that case.
            trace.error("could not find microblock node for "+realAssoc.getNode().getReferenceName(), e);    
        }
    }

    @Override
    public String formatValueForCore(String value) throws CJDataValueException
    {
        return value;
    }
}
