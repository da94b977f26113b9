/*
 * Renders a numeric data value with configurable digit counts, sign and scaling. Formatting
 * options come from XML attributes in setAttributes or from the setters. execute runs the
 * DataControl setup, obtains the association and rejects values whose primitive type is not
 * numeric by reporting error 3017. It then builds a locale-aware NumberFormatter, wraps it in a
 * WapUpdater registered on the association, and takes updaterId and value from that updater.
 * editable can only be narrowed here.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.formatters.NumberFormatter;
import com.callazo.green.web.coreaccess.formatters.NumberFormatterFactory;
import com.callazo.green.web.jsp.wap.WapUpdater;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.Locale;

import org.xml.sax.Attributes;

public class Number extends DataControl
{
    private static final CJTrace trace = new CJTrace(Number.class);
    private String minLeftDigits;
    private String maxRightDigits;
    private boolean showPlus = false;
    /**
     * Defaults to 1.0 so values are unscaled unless the attribute or setter changes it.
     */
    private double scalingFactor = 1.0;

    public String getName()
    {
        return "Number";
    }

    public void setAttributes(Attributes attrs)
    {
        super.setAttributes(attrs);
        minLeftDigits = attrs.getValue("minleftdigits");
        maxRightDigits = attrs.getValue("maxrightdigits");
        // Only the exact lowercase "true" turns the plus sign on; a missing attribute leaves it
        // false.
        showPlus = "true".equals( attrs.getValue("showplus"));
        String scalingFactorAttr = attrs.getValue("scalingfactor");
        // A non-numeric scalingfactor makes parseDouble throw NumberFormatException out of
        // setAttributes.
        if( scalingFactorAttr != null)
            scalingFactor = Double.parseDouble(scalingFactorAttr);
    }

    public String getMaxRightDigits()
    {
        return maxRightDigits;
    }

    public void setMaxRightDigits(String maxRightDigits)
    {
        this.maxRightDigits = maxRightDigits;
    }

    public String getMinLeftDigits()
    {
        return minLeftDigits;
    }

    public void setMinLeftDigits(String minLeftDigits)
    {
        this.minLeftDigits = minLeftDigits;
    }

    public double getScalingFactor()
    {
        return scalingFactor;
    }

    public void setScalingFactor(double scalingFactor)
    {
        this.scalingFactor = scalingFactor;
    }

    public boolean isShowPlus()
    {
        return showPlus;
    }

    public void setShowPlus(boolean showPlus)
    {
        this.showPlus = showPlus;
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        super.execute(user);

        user.getAssociator().setmakeFresh(false);
        PrimitiveAssociation assoc = retrieveAssociation(user);
        // With no association the method returns early and value and updaterId keep whatever
        // DataControl left in them.
        if (assoc == null)
            return;

        if(dataAccessHelper.getPrimitiveType(assoc.getValueType()) != "PrimitiveNumber")
        {
            String message = "The expression \""+assoc.getNode().getFullPath()+"\" did not evaluate to the correct node type";
            if (trace.on)
            {
                trace.error(message);
            }
            reportError(3017, assoc.getNode().getFullPath(), user);
            return;
        }

        // The formatter uses the operator's locale, so the same value can render differently per
        // user.
        NumberFormatter formatter = makeNumberFormatter(assoc, user.getOperator().getUserLocale());
        WapUpdater updater = new WapUpdater(formatter);
        assoc.addUpdater(updater);
        updaterId = updater.getId();
        value = retrieveValue(assoc, updater);
        // The &= only ever lowers editable: it becomes false when the association is read-only or
        // needs a change reason, and it stays false if it already was.
        editable &= assoc.isWritable() && !requiresChangeReason(assoc);
    }

    protected NumberFormatter makeNumberFormatter(PrimitiveAssociation assoc, Locale locale)
    {
        // Returns null for a null association; execute never reaches this with null because it
        // returns earlier.
        if( assoc != null)
        {
            CoreNode node = assoc.getNode();
            boolean usesValue = assoc.usesValueAttr();
            short dataType = assoc.getValueType();
            // The digit attributes are kept as strings and only converted here through
            // NumberFormatterFactory.getInteger.
            NumberFormatter formatter = NumberFormatterFactory.createNumberFormatter(node, dataType,
                    NumberFormatterFactory.getInteger(minLeftDigits), NumberFormatterFactory.getInteger(maxRightDigits),
                    scalingFactor, showPlus, usesValue, locale);
            return formatter;
        }
        return null;
    }
}
