/*
 * Writes the client-side script call that refreshes a bound button's image whenever its
 * single-valued association changes, and picks the up or down image for the current value.
 * generateUpdateCode handles only toggle and radio types, formatting the last value through the
 * optional formatter before retrieveImageToShow chooses the image. The image names, index,
 * down-state flag and button type are set through the setters before updates are generated, and
 * retrieveImageToShow may itself reset the button type.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.TagButton;

import java.io.IOException;
import java.io.Writer;

public class ButtonUpdater extends AbstractUpdater
{
    private String upImage = null;
    private String dnImage = null;
    private String index = null;
    private String trueWhenDown = null;
    private boolean usesConvertibleHtml = false;
    /**
     * Holds one of the TYPE_ constants below; the default 0 is a push button.
     */
    private int buttonType = 0;
    private ValueFormatter formatter;
    public static final int TYPE_PUSH_BUTTON   = 0;
    public static final int TYPE_TOGGLE_BUTTON = 1;
    public static final int TYPE_RADIO_BUTTON  = 2;

    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException
    {
        SingleValuedAssociation primAssoc = (SingleValuedAssociation)assoc;
        // Push buttons (type 0) write no update script at all; only toggle (1) and radio (2)
        // buttons get one.
        if (buttonType > 0) {
            // The primitive type name decides whether the toggle branch of retrieveImageToShow
            // compares the value as a boolean or as the enum value "1".
            String primType = new ControlDataAccessHelper().getPrimitiveType(primAssoc.getValueType());

            String displayValue;
            if (formatter == null)
                displayValue = primAssoc.getLastValue();
            else
                displayValue = formatter.toDisplayString(primAssoc.getLastValue());

            // The raw last value is sent to the browser as the master value, while the image is
            // chosen from the formatted display value.
            try {
                String masterValue = null;
                // A missing value becomes the bare script literal null; any other value is escaped
                // with CJIO.js and wrapped in double quotes.
                if (primAssoc.getLastValue() == null)
                    masterValue = "null";
                else
                    masterValue = "\"" + CJIO.js(primAssoc.getLastValue()) + "\"";

                writer.write("\n\rwindow.updateButton(\""
                        + assoc.getId() + "\", \""
                        + getId() + "\", "
                        + masterValue + ", \""
                        + CJIO.js(retrieveImageToShow(Integer.toString(buttonType), primType, displayValue))
                        + "\", "
                        + usesConvertibleHtml
                        + ");");
            } catch (IOException ex){
                // The IOException is rethrown as a CJDataValueException carrying only its message,
                // so callers handle one exception type.
                throw new CJDataValueException("Unable to write button update: " + ex.getMessage());
            }
        }
    }
    
    public String retrieveImageToShow(String buttonType, String primitiveType, String value) throws CJDataValueException
    {
        String imageValue = null;
        // A null or unrecognised type string is treated as a toggle button, and the field is also
        // changed so that later calls use toggle.
        if (buttonType == null || ! (TagButton.isPushButton(buttonType) || TagButton.isToggleButton(buttonType) || TagButton.isRadioButton(buttonType)))
        {
            buttonType = String.valueOf(TYPE_TOGGLE_BUTTON);
            setButtonType(TYPE_TOGGLE_BUTTON);
        }

        if (TagButton.isPushButton(buttonType))
        {
            imageValue = upImage;
        }
        else if (TagButton.isToggleButton(buttonType))
        {
            // For a boolean primitive, the down image is chosen when the parsed value equals the
            // down-state flag from getTrueWhenDown, and the up image otherwise.
            if (primitiveType == "PrimitiveBoolean")
            {
                if ((BaseTagHelper.stringToBooleanDefaultTrue(getTrueWhenDown())) == (BaseTagHelper.stringToBoolean(value)))
                    imageValue = dnImage;
                else
                    imageValue = upImage;
            }
            else if (primitiveType == "PrimitiveEnum")
            {
                // For an enum primitive, only the string "1" counts as true; for example, the
                // value "0" with a flag that parses as true selects upImage.
                if (BaseTagHelper.stringToBooleanDefaultTrue(getTrueWhenDown()) == ("1".equals(value)))
                    imageValue = dnImage;
                else
                    imageValue = upImage;
            }
            else
                throw new CJDataValueException("Primitive type " + primitiveType + " invalid for a toggle button");
        }
        else
        {
            // Radio buttons are down when the value equals their own index; with no index set, the
            // value never counts as equal.
            boolean equalsIndex = (getIndex() == null) ? false : (getIndex().equals(value));
            if (BaseTagHelper.stringToBooleanDefaultTrue(getTrueWhenDown()) == equalsIndex)
                imageValue = dnImage;
            else
                imageValue = upImage;
        }
        
        return imageValue;
    }


    /**
     * Values pass to the core unchanged.
     */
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

    public void setUsesConvertibleHtml(boolean usesConvertible)
    {
        usesConvertibleHtml = usesConvertible;
    }
    public boolean usesConvertibleHtml()
    {
        return usesConvertibleHtml;
    }

    public String getUpImage()
    {
        return upImage;
    }

    public String getDnImage()
    {
        return dnImage;
    }

    public String getIndex()
    {
        return index;
    }

    public String getTrueWhenDown()
    {
        return trueWhenDown;
    }

    public int  getButtonType()
    {
        return buttonType;
    }

    public void setUpImage(String upImage)
    {
        this.upImage = upImage;
    }

    public void setDnImage(String dnImage)
    {
        this.dnImage = dnImage;
    }

    public void setIndex(String index)
    {
        this.index = index;
    }

    public void setTrueWhenDown(String value)
    {
        this.trueWhenDown = value;
    }

    public void setButtonType(int type)
    {
        this.buttonType = type;
    }
}
