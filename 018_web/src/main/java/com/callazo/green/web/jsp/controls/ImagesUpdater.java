/*
 * Builds the client-side script call that swaps an image to match a single-valued association,
 * treating the value as an index into a configured list of image names. generateUpdateCode first
 * turns the last value into an integer string, applies the optional formatter, and then asks
 * retrieveImageToShow for the list entry. That lookup falls back to the default image for null,
 * unparseable or out-of-range values, so the image list and default image must be set before
 * updates are generated.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.io.IOException;
import java.io.Writer;

public class ImagesUpdater extends AbstractUpdater
{
    private static final CJTrace trace = new CJTrace(ImagesUpdater.class);
    private String defaultImage;
    private String[] imageListArray;
    private ValueFormatter formatter;

    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException
    {
        SingleValuedAssociation primAssoc = (SingleValuedAssociation) assoc;

        // convert the value to an integer as a string (if numeric)
        String lastValue = primAssoc.getLastValue();
        if (lastValue != null) {
            // always show images associated with longs and doubles a floor values
            try {
                // Numeric values are floored before conversion, so "3.7" becomes "3" and "-0.5"
                // becomes "-1".
                lastValue = Integer.toString((int)Math.floor(Double.parseDouble(lastValue)));
            }
            catch (NumberFormatException e) {
                // Then it was either not numeric or a boolean an boolean
                if (lastValue.equalsIgnoreCase("false"))
                    lastValue = "0";
                else if (lastValue.equalsIgnoreCase("true"))
                    lastValue = "1";
                else
                    throw e;        // just a bad value for images (maybe should make this a cjDataValueException later.
            }
        }

        // now get the display value
        String displayValue;
        if (formatter == null)
            displayValue = lastValue;
        else
            displayValue = formatter.toDisplayString(lastValue);

        // The string concatenation is built only when verbose tracing is on.
        if (trace.verbose)
            trace.info("updating "+primAssoc.getId()+" with display value"+displayValue);

        try {
            String masterValue = null;
            // The null test uses the association's original value, but the quoted master value
            // sent to the browser is the converted integer string.
            if (primAssoc.getLastValue() == null)
                masterValue = "null";
            else
                masterValue = "\"" + CJIO.js(lastValue) + "\"";

            writer.write("\n\rwindow.updateImages(\""
                    + assoc.getId() + "\", \""
                    + getId() + "\", "
                    + masterValue + ", \""
                    + CJIO.js(retrieveImageToShow(displayValue))
                    + "\");");
        } catch (IOException ex) {
            throw new CJDataValueException("Unable to write image update: " + ex.getMessage());
        }
    }

    public String retrieveImageToShow(String value) throws CJDataValueException
    {
        if (value == null)
            return getDefaultImage();

        try
        {
            // A double parse is tried first so that "2.9" selects index 2. If that parse fails, or
            // happens to give -1, Integer.parseInt decides instead, and a failure there falls
            // through to the default image.
            int intValue = -1;
            int parseValue = -1;
            try {
                parseValue = (int)Double.parseDouble(value);
            }
            catch (NumberFormatException nfe1) {}
            if (parseValue != -1)
                intValue = parseValue;
            else
                intValue = Integer.parseInt(value);


            // Only indices inside the list are used; with three images, "2" returns the third
            // entry, while "5" or "-1" returns the default image.
            if (intValue >= 0 && intValue < imageListArray.length)
                return imageListArray[intValue];
        } catch (NumberFormatException nfe) {}

        return getDefaultImage();
    }

    public String formatValueForCore(String value) throws CJDataValueException
    {
        return value;
    }

    public void setFormatter(ValueFormatter valFormatter)
    {
        formatter = valFormatter;
    }

    public ValueFormatter getFormatter()
    {
        return formatter;
    }

    public String getDefaultImage()
    {
        return defaultImage;
    }

    public void setImageListArray(String[] array)
    {
        this.imageListArray = array;
    }

    public void setDefaultImage(String image)
    {
        this.defaultImage = image;
    }
}
