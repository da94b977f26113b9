/*
 * Serializes each HistoryEntry as an "entry" child, in the order getEntries returns them. The date
 * is written as epoch text, user, source page and message as attributes, and each parameter as a
 * "param" child.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.HistoryEntry;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

/**
 * Writes the history entries under the given element, in the form HistoryReader reads.
 */
public class HistoryWriter implements Command, PDDConstants {
    private Element historyElement;
    private History historyInstance;

    public HistoryWriter(Element historyElement, History historyInstance) {
        this.historyElement = historyElement;
        this.historyInstance = historyInstance;
    }

    public void execute() throws Exception {
        if (historyInstance == null)
            return;
        for (HistoryEntry entry : historyInstance.getEntries()) {
            Element entryElement = historyElement.addElement("entry");
            // HistoryReader parses this back with Long.parseLong; for example, an epoch of 1500 is
            // written as date="1500".
            entryElement.addAttribute("date", Long.toString(entry.getDateAsEpoch()));
            // dom4j's addAttribute drops the attribute when the value is null, so a null user is
            // left out, and HistoryReader reads it back as null.
            entryElement.addAttribute("user", entry.getUserName());
            entryElement.addAttribute("source_page", entry.getSourcePage());
            entryElement.addAttribute("message", entry.getMessageReference());
            // A null list writes no params, and HistoryReader reads that back as null.
            // String.valueOf turns non-string params into text and a null param into "null".
            if (entry.getParamList() != null) {
                for (Object param : entry.getParamList())
                    entryElement.addElement("param").setText(String.valueOf(param));
            }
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
