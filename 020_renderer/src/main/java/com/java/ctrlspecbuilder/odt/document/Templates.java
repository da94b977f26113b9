/*
 * Builds, once at construction, one map from name to template that covers the document's list
 * styles and named tables, and hands entries out by name later. List styles are read from the
 * styles entry and then the content entry, and each is paired with a paragraph style that refers
 * to it. Tables come from the content entry only. The section holding the template tables is
 * detached after every table has been registered.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The templates a document offers, by name: every list style (named by its display name, such as
 * "Equipment Sequence") and every named table (such as "PointSummary"). Tables kept in a section
 * named "Templates" serve only as templates: that section is taken out of the document when it is
 * loaded.
 */
public class Templates {
    public static final String TEMPLATES_SECTION = "Templates";

    /**
     * Insertion order is kept, so getTemplateNames lists list styles first and then tables, each
     * in the order found.
     */
    private final Map<String, Template> templates = new LinkedHashMap<String, Template>();

    Templates(Document document) {
        List<Element> paragraphStyles = new ArrayList<Element>();
        List<Element> listStyles = new ArrayList<Element>();
        // styles.xml is read before content.xml, so when both hold a list style of the same
        // display name, the one in styles.xml wins. A missing entry is skipped.
        for (String entryPath : new String[]{Odf.STYLES, Odf.CONTENT}) {
            UpdateEntry entry = document.getUpdateEntry(entryPath);
            if (entry == null) {
                continue;
            }
            for (Node node : (List<Node>) entry.getRoot().selectNodes("//*[local-name()='list-style']")) {
                listStyles.add((Element) node);
            }
            for (Node node : (List<Node>) entry.getRoot().selectNodes("//*[local-name()='style' and @*[local-name()='list-style-name']]")) {
                paragraphStyles.add((Element) node);
            }
        }
        for (Element listStyle : listStyles) {
            String listStyleName = listStyle.attributeValue(Odf.style("name"));
            String displayName = Odf.displayName(listStyle);
            // A list style with no display name gives no template, and any later style with a name
            // already taken is ignored.
            if (displayName == null || templates.containsKey(displayName)) {
                continue;
            }
            templates.put(displayName, new ListTemplate(displayName, listStyleName, findParagraphStyle(paragraphStyles, listStyleName, displayName)));
        }

        UpdateEntry content = document.getUpdateEntry(Odf.CONTENT);
        List<Element> templateSections = new ArrayList<Element>();
        for (Node node : (List<Node>) content.getRoot().selectNodes("//*[local-name()='table']")) {
            Element table = (Element) node;
            if (!Odf.isTable(table, "table")) {
                continue;
            }
            String tableName = table.attributeValue(Odf.table("name"));
            // An unnamed table, or one whose name is already held by a list style or an earlier
            // table, is not registered.
            if (tableName == null || templates.containsKey(tableName)) {
                continue;
            }
            templates.put(tableName, new TableTemplate(tableName, table));
            // Only a table whose direct parent is the Templates section marks that section. The
            // contains check keeps a section with several tables from being listed twice.
            Element section = table.getParent();
            if (section != null && Odf.isText(section, "section")
                && TEMPLATES_SECTION.equals(section.attributeValue(Odf.text("name")))
                && !templateSections.contains(section)) {
                templateSections.add(section);
            }
        }
        // Detaching waits until the scan is over. The table elements given to TableTemplate leave
        // the content together with their section.
        for (Element section : templateSections) {
            section.detach();
        }
    }

    /**
     * The paragraph style that uses the list style, preferring one of the same display name.
     */
    private static String findParagraphStyle(List<Element> paragraphStyles, String listStyleName, String displayName) {
        // Example: for list style L1 named Steps, where paragraph styles P1 (display name Body)
        // and P2 (Steps) both use L1, the result is P2. If only P1 used L1, the result would be
        // P1. With no match the result is null.
        String found = null;
        for (Element style : paragraphStyles) {
            if (listStyleName != null && listStyleName.equals(style.attributeValue(Odf.style("list-style-name")))) {
                if (displayName.equals(Odf.displayName(style))) {
                    return style.attributeValue(Odf.style("name"));
                }
                if (found == null) {
                    found = style.attributeValue(Odf.style("name"));
                }
            }
        }
        return found;
    }

    /**
     * The template of that name, or null.
     */
    public Template getTemplate(String name) {
        return templates.get(name);
    }

    public java.util.Set<String> getTemplateNames() {
        return templates.keySet();
    }
}
