/*
 * Rebuilds a project's History from XML. Each "entry" child becomes one HistoryEntry, added in
 * document order, with a date, user, source page, message reference and the texts of its "param"
 * children. Nothing is read when the history element is null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.HistoryEntry;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Reads the history entries of a project file (element "history", one "entry" per change with
 * its "param" children) into the History. A missing history element leaves it empty.
 */
public class HistoryReader implements Command, PDDConstants {
    private Element historyElement;
    private History historyInstance;

    public HistoryReader(Element historyElement, History historyInstance) {
        this.historyElement = historyElement;
        this.historyInstance = historyInstance;
    }

    public void execute() throws Exception {
        if (historyElement == null)
            return;
        Iterator iterator = historyElement.elementIterator("entry");
        while (iterator.hasNext()) {
            Element entryElement = (Element) iterator.next();
            List<String> params = new ArrayList<String>();
            Iterator paramIterator = entryElement.elementIterator("param");
            while (paramIterator.hasNext())
                params.add(((Element) paramIterator.next()).getText());
            // A missing date reads as 0. A non-numeric date throws NumberFormatException and ends
            // the read, and the entries before it stay added.
            long date = Long.parseLong(entryElement.attributeValue("date", "0"));
            // User, source page and message are null when their attributes are absent. An entry
            // without params gets a null list rather than an empty one, which matches
            // HistoryWriter: it writes params only for a non-null list.
            historyInstance.addEntry(new HistoryEntry(date, entryElement.attributeValue("user"),
                    entryElement.attributeValue("source_page"), entryElement.attributeValue("message"),
                    params.isEmpty() ? null : params));
        }
    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
