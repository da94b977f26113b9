package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.formatters.MinSecFormatter;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

/**
 * The Duration Control Renderer.<P>
 * This is a simple duration time formatter.
 */
public class Duration extends DataControl
{
    private static final CJTrace trace = new CJTrace(Duration.class);
    private String showHours;
    private String showSeconds;
    private String showDays;
    /**
     * A default of 1.0 applies when the scalingfactor attribute is absent.
     */
    private double scalingFactor = 1.0;

    /**
     * Constructor
     */
    public Duration() {}

    /**
     * Construction-time setting of this control.
     * @param attrs list of construction time attributes for this control.
     */
    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);
        // Attribute names are matched exactly, including the mixed-case showHours against the
        // lowercase showseconds and showdays.
        this.showHours = attrs.getValue("showHours");
        this.showSeconds = attrs.getValue("showseconds");
        this.showDays = attrs.getValue("showdays");
               // Parse scalingFactor to double
        String scaleFactor = attrs.getValue("scalingfactor");
        if (scaleFactor != null) {
            // A non-numeric value throws NumberFormatException out of setAttributes, and
            // ElementFactory turns that into UnsupportedControlException.
            this.scalingFactor = Double.parseDouble(scaleFactor);
        }
    }

    /**
     * Get the name of the control that this renderer represents.
     * @return String the control name
     */
    public String getName() { return "MinSec";}

    /**
     * This method ask the renderer to prepare any data needed by the controls display method
     * that requires access to the values of the data source.
     * @param user smallText user session
     */
    public void execute(ElementToMarkupFormatter markupFormatter,SmallTextUserSession user)
    {
        super.execute(user);
        user.getAssociator().setmakeFresh(false);
        PrimitiveAssociation assoc = this.retrieveAssociation(user);
        if(assoc == null)
            return;

        // Only number primitives are accepted. Anything else gets error 3017 with the node's full
        // path, and no updater is attached.
        if (dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveNumber")
        {
            String message = "The expression \""+ assoc.getNode().getFullPath() + "\" did not evaluate to the correct node type";
            if(trace.on)
            {
                trace.error(message);
            }
            this.reportError(3017, assoc.getNode().getFullPath(), user);
            return;
        }

        MinSecFormatter formatter = new MinSecFormatter();
        formatter.setShowDays(BaseTagHelper.stringToBoolean(showDays));
        formatter.setShowHours(BaseTagHelper.stringToBoolean(showHours));
        // Seconds use the default-true conversion, while days and hours use the plain one.
        formatter.setShowSecs(BaseTagHelper.stringToBooleanDefaultTrue(showSeconds));
        formatter.setScalingFactor(this.scalingFactor);
        WapUpdater updater = new WapUpdater(formatter);
        // The updater is attached before the value is read, so the value and later updates share
        // this formatter.
        assoc.addUpdater(updater);
        this.updaterId = updater.getId();
        this.value = retrieveValue(assoc, updater);
        // Editable only if the attribute asked for it, the association is writable and no change
        // reason is required.
        this.editable &= (assoc.isWritable() && !requiresChangeReason(assoc));
    }

}
