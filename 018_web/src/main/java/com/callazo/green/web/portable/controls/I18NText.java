/*
 * Holds a translatable label looked up by key, with an optional short form. setAttributes records
 * the keys and resource, execute resolves them through getValueFromKey, and getValue returns the
 * short text only after setUseShortKey(true) and when a short text was found.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import org.xml.sax.Attributes;

public class I18NText extends TextControl
{
    private String key;
    private String value;
    private String shortKey;
    private String shortValue;
    private boolean useShortKey;

    /**
     * Get the name of the control that this renderer represents.
     * @return String the control name
     */
    public String getName()
    {
        return "Text";
    }

    public void setAttributes(Attributes attrs)
    {
        key = attrs.getValue("key");
        shortKey = attrs.getValue("shortkey");
        String res = attrs.getValue("resource");
        // Without a resource attribute the inherited resource value is kept.
        if(res != null)
            resource = res;
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession s)
    {
        value = getValueFromKey(key,resource,s);
        // With no shortkey attribute, shortValue stays null and getValue falls back to the full
        // text.
        if (shortKey != null)
        {
            shortValue = getValueFromKey(shortKey,resource,s);
        }
    }

    public void setUseShortKey(boolean force)
    {
        useShortKey = force;
    }

    public String getValue()
    {
        // Before execute runs both values are null, so null is returned.
        if(useShortKey && shortValue != null)
            return shortValue;
        return value;
    }
}
