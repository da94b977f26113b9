package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The placeholders (text:placeholder) of the document, in its content and in its styles (headers
 * and footers), by name. A placeholder's name is its text:description, or else its text without
 * the angle brackets ("&lt;ProjectName&gt;" is "ProjectName"). Several fields of one name make one
 * Placeholder.
 */
public class Placeholders {
    private final Map<String, Placeholder> placeholders = new LinkedHashMap<String, Placeholder>();

    Placeholders(Document document) {
        for (UpdateEntry entry : document.getUpdateEntries()) {
            for (Node node : (List<Node>) entry.getRoot().selectNodes("//*[local-name()='placeholder']")) {
                Element element = (Element) node;
                if (!Odf.isText(element, "placeholder")) {
                    continue;
                }
                String name = getName(element);
                Placeholder placeholder = placeholders.get(name);
                if (placeholder == null) {
                    placeholder = new Placeholder(name);
                    placeholders.put(name, placeholder);
                }
                placeholder.addOccurrence(element);
            }
        }
    }

    static String getName(Element element) {
        String description = element.attributeValue(Odf.text("description"));
        if (description != null && description.trim().length() > 0) {
            return description.trim();
        }
        String text = element.getText().trim();
        if (text.startsWith("<") && text.endsWith(">")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text;
    }

    /**
     * The placeholder of that name, or null.
     */
    public Placeholder getPlaceHolder(String name) {
        return placeholders.get(name);
    }

    public java.util.Set<String> getNames() {
        return placeholders.keySet();
    }

    /**
     * Removes every placeholder field that was never replaced; a paragraph left empty by that goes
     * too.
     */
    public void cleanAllUnused() {
        for (Placeholder placeholder : placeholders.values()) {
            if (!placeholder.isUsed()) {
                placeholder.remove();
            }
        }
    }
}
