/*
 * Walks the building codes in their given order, writing a row for each selected code and, right
 * after it, a nested list of its selected references; both lists come from the one "Unformatted
 * List" template.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

/**
 * Replaces the codes placeholder with the selected building codes in an "Unformatted List", each
 * followed by a nested list of its selected section references. With no code selected the list
 * holds a single "None" row.
 */
public class CodesAndStandardsWriter {

    public void write(Document document, BuildingCodes codes, Placeholder placeholder) {
        // A "Unformatted List" template of another type makes this cast throw a
        // ClassCastException.
        ListTemplate template = (ListTemplate) document.getTemplates().getTemplate("Unformatted List");
        List codesList = new List(template, true);
        boolean anySelected = false;
        for (BuildingCode code : codes.getBuildingCodes()) {
            if (!code.isSelected()) {
                continue;
            }
            anySelected = true;
            codesList.addRow(StringUtility.decodeNumericEntities(code.getDescription()));
            List referencesList = null;
            for (CodeReference reference : code.getReferences()) {
                if (reference.isSelected()) {
                    // The nested list is made at the first selected reference only, so a code with
                    // no selected references gets no empty sublist; adding it then places it right
                    // after that code's row.
                    if (referencesList == null) {
                        referencesList = new List(template, true);
                        codesList.addFragment(referencesList);
                    }
                    referencesList.addRow(StringUtility.decodeNumericEntities(reference.getDescription()));
                }
            }
        }
        // The flag counts selected codes, not references, so one selected code without references
        // still keeps "None" out.
        if (!anySelected) {
            codesList.addRow("None");
        }
        placeholder.replace(codesList);
    }
}
