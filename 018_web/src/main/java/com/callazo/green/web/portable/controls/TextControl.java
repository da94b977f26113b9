/*
 * Base for text-only controls: it ignores children and resolves localized strings through a shared
 * I18NTextHelper using the operator's locale. Subclasses pass the "SmallText" resource by default.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.util.Locale;

public abstract class TextControl implements Element
{
    private static I18NTextHelper helper = new I18NTextHelper();

    protected String resource = "SmallText";

    public void addElement(Element child)
    {
        // NOOP
    }

    String getValueFromKey(String key, String resource, SmallTextUserSession us)
    {
        // Starts as a visible fallback, e.g. key "Status" gives "??Status??", which is returned
        // when the lookup finds nothing.
        String value = new StringBuffer("??").append(key).append("??").toString();
        Locale loc = us.getOperator().getUserLocale();
        String retrieveKey = helper.getTextByResource(key, null, resource, loc);
        if (retrieveKey != null)
        {
            value = retrieveKey;
        }
        return value;
    }

}
