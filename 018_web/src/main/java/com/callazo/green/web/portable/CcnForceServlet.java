/*
 * Handles a small-text request to force a point's value or its force level. After verifying the
 * session, it registers either the "force_value" or the "force_level" primitive with a matching
 * value binder. It then attaches a WapUpdater that formats the value and reads the value once.
 * Next it passes the association and updater to the set-value page handler, which extends the
 * forward URL, and forwards the request there. An invalid set-value request forwards to "/"
 * instead, and setup failures are rethrown as ServletException.
 */
package com.callazo.green.web.portable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.formatters.NumberFormatter;
import com.callazo.green.web.coreaccess.valuebinders.CcnWapForceLevelValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.CcnWapForceValueValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.setvalue.InvalidSetValueRequestException;
import com.callazo.green.web.portable.setvalue.SetValuePageRequestHandler;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CcnForceServlet extends AbstractServlet
{
    private final static CJTrace trace = new CJTrace(CcnForceServlet.class);

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // With no verified session the request ends here without any forward.
        SmallTextUserSession us = SmallTextUserSession.verifySession(request, response);
        if (us == null)
            return;
        PropertyResource smallText = new PropertyResource(us.getOperator().getUserLocale(), "SmallText");
        HttpSession session = request.getSession();
        // Boolean.valueOf gives false for a missing or non-"true" parameter, so a request without
        // "value=true" takes the force-level branch.
        boolean isValueCommand = Boolean.valueOf(request.getParameter("value")).booleanValue();
        boolean isValueBooleanType = Boolean.valueOf(request.getParameter("isBoolean")).booleanValue();
        StringBuffer forwardUrl = new StringBuffer();
        PrimitiveAssociation assoc = null;
        BaseTagHelper controlHelper = new BaseTagHelper();
        controlHelper.setUs(us);
        WapUpdater updater = null;

        try
        {
            // Appends "/_common/wap/<type>/" for the profile stored in session attribute "uaprof",
            // or throws UnsupportedUIException for an unknown handler type.
            appendForwardUrlStart((ClientProfile) request.getSession().getAttribute("uaprof"), forwardUrl);
            ValueFormatter formatter = null;

            if (isValueCommand)
            {
                assoc = (PrimitiveAssociation) controlHelper.registerPrimitive(us.getAssociator(), null, "force_value", null, new CcnWapForceValueValueBinder());
                // Binary points show state names from the point's set definition; other points are
                // formatted as numbers of the present_value type in the user's locale.
                if (isValueBooleanType)
                    formatter = makeBinaryValueFormatter(us.getAssociator());
                else
                    formatter = makeAnalogValueFormatter(us.getAssociator(), us.getOperator().getUserLocale());
            }
            else
            {
                assoc = (PrimitiveAssociation) controlHelper.registerPrimitive(us.getAssociator(), null, "force_level", null, new CcnWapForceLevelValueBinder());
                // With removeForce true the level formatter lists only Auto, so Force is not
                // offered.
                boolean shouldRemoveForce = Boolean.valueOf(request.getParameter("removeForce")).booleanValue();
                formatter = makeForceStatusFormatter(shouldRemoveForce, smallText);
            }

            // The updater formats every value the association reports; its id is handed to the
            // set-value handler below.
            updater = new WapUpdater(formatter);
            assoc.addUpdater(updater);

            // do a single read of the value
            assoc.getLatestValue();

        }
        catch (UnsupportedUIException ex)
        {
            // All three setup failures are traced only when detail tracing is on, and only the
            // message is carried into the ServletException.
            if (trace.detail)
                trace.error("error trying to force ccn point", ex);
            throw new ServletException(ex.getMessage());
        }
        catch (CJPrimitiveRegistrationException ex)
        {
            if (trace.detail)
                trace.error("error trying to force ccn point", ex);
            throw new ServletException(ex.getMessage());
        }
        catch (CJException ex)
        {
            if (trace.detail)
                trace.error("error trying to force ccn point", ex);
            throw new ServletException(ex.getMessage());
        }

        try
        {
            // Links the set-value page to the association and updater registered above, using
            // their ids, the session and the SmallText resources.
            SetValuePageRequestHandler setValuePageRequestHandler = SetValuePageRequestHandler.getInstance(us.getAssociator(), assoc.getId(), assoc, updater, updater.getId(), session, smallText);
            setValuePageRequestHandler.processRequest(forwardUrl);
            setValuePageRequestHandler = null;
        }
        catch (InvalidSetValueRequestException e)
        {
            // Anything already in the forward URL is discarded and the request goes to the root
            // instead.
            forwardUrl.replace(0, forwardUrl.length(), "/");
        }

        request.getRequestDispatcher(forwardUrl.toString()).forward(request, response);
    }

    /*
    * Creates a formatter for analog values such as ai/ao command or level or floats
    * @return a NumberFormatter that knows the proper format for the particular value
    **/
    public ValueFormatter makeAnalogValueFormatter(PrimitiveAssociator associator, Locale locale)
    {
        // The number format follows the value type of the point's "present_value" association in
        // the same associator.
        PrimitiveAssociation presentValueAssociation = (PrimitiveAssociation) associator.getAssociationByExpression("present_value");
        return new NumberFormatter(presentValueAssociation.getValueType(), locale);
    }

    /*
    * Creates a formatter for the bo/bi, bv ccn point.
    * @param associator the associator of the point
    * @return a ListFormatter that knows the name of each state of the binary.
    * @throws CJException if an error occurs while setting up the formatter.
    **/
    public ValueFormatter makeBinaryValueFormatter(PrimitiveAssociator associator) throws CJException
    {
        // need to get an instance of the set definition. because this is the value we are really interested in.
        ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();
        // Registers the set definition of force_value so the ListFormatter can name each binary
        // state.
        SetDefinitionAssociation setDefAssoc = dataAccessHelper.registerSetDefinition(associator, "force_value/~definition", new SetDefValueBinder(), null);

        return new ListFormatter(setDefAssoc);
    }

    public ValueFormatter makeForceStatusFormatter(boolean removeForce, PropertyResource resource)
    {
        // Insertion order fixes list order: "0" Auto first, then "1" Force. E.g. removeForce=true
        // gives the one-item list {0: Auto}.
        LinkedHashMap map = new LinkedHashMap();
        map.put("0", resource.lookup("Auto"));

        if (!removeForce)
            map.put("1", resource.lookup("Force"));

        return new ListFormatter(map);
    }
}
