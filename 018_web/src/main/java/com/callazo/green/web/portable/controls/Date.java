package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.formatters.DateFormatter;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * The Date Control Renderer.<P>
 * This is a simple date formatter.
 */
public class Date extends DataControl
{
    private static final CJTrace trace = new CJTrace(Date.class);
    private String hasdayofweek;
    private String allowwildcards;
    private String wildcards;

    /**
     * Construction-time setting of this control.
     * @param attrs list of construction time attributes for this control.
     */
    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);
        this.hasdayofweek = attrs.getValue("hasdayofweek");
        this.allowwildcards = attrs.getValue("allowwildcards");
        this.wildcards = attrs.getValue("wildcards");
    }

    /**
     * Get the name of the control that this renderer represents.
     * @return String the control name
     */
    public String getName() { return "Date";}


    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param user smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter,SmallTextUserSession user)
    {
        // The session is bound first. Freshening is switched off on the associator before
        // registering, and retrieveValue freshens the node itself later.
        super.execute(user);
        user.getAssociator().setmakeFresh(false);
        PrimitiveAssociation assoc = this.retrieveAssociation(user);
        // Null means registration failed (error text already set) or the expression was skipped.
        if(assoc == null)
            return;

        // Only date primitives are accepted. Anything else gets error 3017 with the node path, and
        // no updater is attached.
        if (dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveDate")
        {
            String message = "The expression \""+ assoc.getNode().getPath() + "\" did not evaluate to the correct node type";
            if(trace.on)
            {
                trace.error(message);
            }
            this.reportError(3017, assoc.getNode().getPath(), user);
            return;
        }

        Locale locale = user.getOperator().getUserLocale();            
        DateFormatter dFormatter = new DateFormatter
                        (locale,user.getDateFormat(),user.getTimeFormat());
        // allowwildcards goes through the default-true conversion, unlike hasdayofweek.
        dFormatter.setAllowWildcards(BaseTagHelper.stringToBooleanDefaultTrue(allowwildcards));
        dFormatter.setHasDayOfWeek(BaseTagHelper.stringToBoolean(this.hasdayofweek));
        dFormatter.setWildcards(wildcards);
        WapUpdater updater = new WapUpdater(dFormatter);

        // The updater is attached before the value is read, so the displayed value and later
        // updates share one formatter.
        assoc.addUpdater(updater);
        this.updaterId = updater.getId();
        this.value = retrieveValue(assoc, updater);
        // Editable only if the attribute asked for it, the association is writable and no change
        // reason is required.
        this.editable &= (assoc.isWritable() && !requiresChangeReason(assoc));
    }
}
