/*
 * Renders an octet-string data value. It follows the same flow as the other data controls:
 * DataControl setup, a type check against "PrimitiveOctetString" that reports error 3017 on
 * mismatch, and a formatter wrapped in a WapUpdater registered on the association. The
 * separatebytes attribute decides whether the formatter separates bytes.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.formatters.OctetStrFormatter;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class OctetString extends DataControl
{
    private static final CJTrace trace = new CJTrace(OctetString.class);
    private String separatebytes;

    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);
        // Stored as raw text; it is converted through BaseTagHelper.stringToBoolean only when
        // execute builds the formatter.
        this.separatebytes = attrs.getValue("separatebytes");
    }

    public String getName()
    {
        return "OctetString";
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        super.execute(user);

        user.getAssociator().setmakeFresh(false);

        PrimitiveAssociation assoc = retrieveAssociation(user);

        if (assoc == null)
                    return;

        if (dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveOctetString")
        {
            String message = "The expression \"" + assoc.getNode().getFullPath() + "\" did not evaluate to the correct node type";
            if (trace.on)
            {
                trace.error(message);
            }
            reportError(3017, assoc.getNode().getFullPath(), user);
            return;
        }

        OctetStrFormatter formatter = new OctetStrFormatter();
        formatter.setUseSeparateBytes(BaseTagHelper.stringToBoolean(separatebytes));
        // The formatter receives the node only when the association uses the value attribute and
        // the node is a CoreOctetStringNode.
        if(assoc.usesValueAttr() && assoc.getNode() instanceof CoreOctetStringNode)
            formatter.setNode((CoreOctetStringNode) assoc.getNode());

        WapUpdater updater = new WapUpdater(formatter);
        assoc.addUpdater(updater);
        updaterId   = updater.getId();

        // Cleared when the association is not writable or a change reason is required; it is never
        // raised.
        editable &= assoc.isWritable() && !requiresChangeReason(assoc);

        value = retrieveValue(assoc, updater);
    }
}
