package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.Settings;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Template;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Replaces the bidders placeholder with the approved bidders, one per row: in a table made from
 * the "Bidders" table template when the document has one, else in an "Unformatted List". When the
 * project does not limit its bidders, or names none, the placeholder is only emptied.
 */
public class BiddersWriter {

    public void write(Document document, Bidders bidders, Settings settings, Placeholder placeholder) {
        java.util.List<String> names = new ArrayList<String>();
        if (settings.isLimitBidders()) {
            for (String name : bidders.getBidders()) {
                if (name != null && name.trim().length() > 0) {
                    names.add(StringUtility.decodeNumericEntities(name.trim()));
                }
            }
        }
        if (names.isEmpty()) {
            placeholder.replace("");
            return;
        }
        Template template = document.getTemplates().getTemplate("Bidders");
        if (template instanceof TableTemplate) {
            Table table = new Table((TableTemplate) template);
            java.util.List<java.util.List> rows = new ArrayList<java.util.List>();
            for (String name : names) {
                rows.add(Collections.singletonList(name));
            }
            table.addRow(rows);
            placeholder.replace(table);
        } else {
            List list = new List((ListTemplate) document.getTemplates().getTemplate("Unformatted List"), true);
            for (String name : names) {
                list.addRow(name);
            }
            placeholder.replace(list);
        }
    }
}
