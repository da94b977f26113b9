package com.callazo.green.toolscommon.revision;

import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jdom.Element;

/**
 * Writes and reads the revision history of a file: a "revision-history" element with one
 * "revision" element (date, user) per save, oldest first.
 */
public class CJVRevisionSerializer {
    public static final String REVISION_HISTORY = "revision-history";
    public static final String REVISION = "revision";

    private final XmlAttributeHelper attributeHelper;

    public CJVRevisionSerializer(XmlAttributeHelper attributeHelper) {
        this.attributeHelper = attributeHelper;
    }

    public Element serializeRevisionHistory(List<Revision> revisionHistory) {
        Element historyElement = new Element(REVISION_HISTORY);
        for (Revision revision : revisionHistory) {
            Element revisionElement = new Element(REVISION);
            attributeHelper.setDate(revisionElement, "date", revision.getDate());
            attributeHelper.setString(revisionElement, "user", revision.getUser());
            historyElement.addContent(revisionElement);
        }
        return historyElement;
    }

    /**
     * @param historyElement the history element, or null for a file without history
     * @return the revisions; revisions without a readable date are skipped
     */
    public List<Revision> deserializeRevisionHistory(Element historyElement) {
        List<Revision> revisionHistory = new ArrayList<Revision>();
        if (historyElement == null)
            return revisionHistory;
        for (Object child : historyElement.getChildren(REVISION)) {
            Element revisionElement = (Element) child;
            Calendar date = attributeHelper.getDate(revisionElement, "date");
            if (date != null)
                revisionHistory.add(new Revision(date, attributeHelper.getString(revisionElement, "user", "")));
        }
        return revisionHistory;
    }
}
