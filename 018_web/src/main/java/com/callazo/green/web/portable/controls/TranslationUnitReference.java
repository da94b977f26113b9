package com.callazo.green.web.portable.controls;

import com.callazo.green.web.portable.handlers.ElementToMarkupFormatter;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * A translation unit reference is a combination of a segment and a message formating 
 * control. The {n} value in the input string represents where the
 * substitution is to occur. Note that these values are 0 based, i.e., the first 
 * parameter to substitute is represented by {0}. The element will substitute the
 * values in for the {n} and return a valid translated string.
 */
public class TranslationUnitReference implements Element
{
    /**
     * Filled by addElement in document order; the list position of each substitution is its {n}
     * index.
     */
    private ArrayList substitutions = new ArrayList();
    /**
     * Key looked up in the formatter's text segment map at render time.
     */
    private String referenceId;


    public String getName()
    {
        return "Segment Reference";
    }

    public void setAttributes(Attributes attrs)
    {
        referenceId = attrs.getValue("resource-key");
    }

    /**
     * Returns null if no segment was registered under the resource key.
     */
    public Segment getReferencedSegment(ElementToMarkupFormatter markupFormatter)
    {
        return markupFormatter.getTextSegment(referenceId);
    }

    /**
     * The resource key must have been registered with addTextSegment before this runs.
     */
    public void execute(ElementToMarkupFormatter markupFormatter, SmallTextUserSession user)
    {
        Segment referencedSegment = markupFormatter.getTextSegment(referenceId);
        referencedSegment.execute(markupFormatter, user);
        if (substitutions.isEmpty())
        {
            markupFormatter.writeLine(markupFormatter.escapeText(referencedSegment.getValue()));
        }
        else
        {
            // One slot per substitution, so {0} is the first substitution child, {1} the second,
            // and so on.
            Object[] replacements = new String[substitutions.size()];
            int index = 0;
            for (Iterator iterator = substitutions.iterator(); iterator.hasNext();)
            {
                TranslationUnitSubstitution substitution = (TranslationUnitSubstitution)iterator.next();
                // The substitute is executed before conversion so its value is current when
                // processElement reads it.
                substitution.execute(markupFormatter, user);
                replacements[index++] = markupFormatter.processElement(substitution.getSubstitute());
            }
            String line = referencedSegment.getValue();
            // Doubling apostrophes makes MessageFormat print them literally instead of opening a
            // quoted section. For example, "it's {0}" becomes "it''s {0}".
            line = line.replaceAll("\'", "\'\'");
            // Only the template is escaped. The replacements are already markup from
            // processElement and are inserted as is.
            line = markupFormatter.escapeText(line);
            line = MessageFormat.format(line, replacements);
            markupFormatter.writeLine(line);
        }

    }

    /**
     * Children of any other type are dropped.
     */
    public void addElement(Element child)
    {
        if (child instanceof TranslationUnitSubstitution)
            substitutions.add(child);
    }
}
