/*
 * After writing the ignoreAboveSecurity value through the normal primitive path, runs security
 * domain handling with the session's associator so that dependent security is updated.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.security.SecurityDomainHandler;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class IgnoreAboveSecurityValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(IgnoreAboveSecurityValueBinder.class);

    @Override
    public void setValue(Association assoc, String value) {
        // A non-CoreAssociation fails this cast before anything is written.
        CoreAssociation coreAssoc = (CoreAssociation)assoc;

        // The write comes first so the handler sees the new value.
        super.setValue(assoc, value);

        // Ensure that all contained containers are properly updated
        if( trace.verbose )
            trace.info("Fixing security as a result of changing ignoreAboveSecurity at "+coreAssoc.getNode().getPath());

        // The user session must be a WebBrowserSession to supply the associator.
        final PrimitiveAssociator associator = ((WebBrowserSession) coreAssoc.getNode().getSession().getUserSession()).getAssociator();
        final SecurityDomainHandler handler = new SecurityDomainHandler(associator);

        try {
            // A failure is passed on to the caller; the written value stays in place.
            handler.handlePostChanges(null);
        } catch (AbstractDatasourcePrePostHandlerException e) {
            // The checked handler exception is wrapped in an unchecked one because this setValue
            // declares no exceptions.
            throw new IllegalStateException("Could not update security after changing ignoreAboveSecurity at "
                    + coreAssoc.getNode().getPath(), e);
        }
    }
}
