/*
 * Picks one language variant of a translatable text and registers its segment with the formatter
 * under the tuid id. Variant children are collected in insertion order during parsing. execute
 * chooses the variant for the operator's locale, then for the system locale, then the first one
 * added, and throws CJRuntimeException if there are none.
 */
package com.callazo.green.web.portable.controls;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class TranslationUnit implements Element
{
    private String id;
    private LinkedHashMap variants;

    public TranslationUnit()
    {
        variants = new LinkedHashMap();
    }

    public String getName()
    {
        return "Translation Unit";
    }

    public void setAttributes(Attributes attrs)
    {
        this.id = attrs.getValue("tuid");
    }

    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        // Locales are matched in lowercase form, e.g. "en_US" is looked up as "en_us".
        Object variant = variants.get(user.getOperator().getUserLocale().toString().toLowerCase());

        if (variant == null)
        {
            variant = variants.get(CoreLanguageManager.getSystemLocale().toString().toLowerCase());
            if (variant == null)
            {
                // Last resort: the first variant in insertion order.
                Iterator iter = variants.entrySet().iterator();
                if (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    variant = entry.getValue();
                }
            }
        }

        if (variant == null)
            throw new CJRuntimeException("Huh??? No variant child of translation unit");

        Variant var = (Variant) variant;
        var.execute(markupFormatter, user);

        Segment textSegment = var.getSegment();

        // The chosen variant is executed first so its segment is complete before it is registered.
        markupFormatter.addTextSegment(this.id, textSegment);
    }

    public void addElement(Element child)
    {
        if (child instanceof Variant)
        {
            Variant vChild = (Variant) child;
            // Keyed by getLanguage as given, so only lowercase keys can match a locale lookup; a
            // repeated language replaces the earlier variant, and non-Variant children are
            // ignored.
            variants.put(vChild.getLanguage(), vChild);
        }
    }
}
