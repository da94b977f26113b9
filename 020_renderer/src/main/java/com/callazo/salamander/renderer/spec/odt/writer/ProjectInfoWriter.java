/*
 * Copies project settings into the document's named placeholders. The project name, project number
 * and company name each fill a body placeholder and a header or footer placeholder, and the
 * project details fill their own placeholders. Every text value except the section number is
 * passed through numeric-entity decoding first. A placeholder missing from the template is
 * skipped, so a template may leave out any of these names.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Settings;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Placeholders;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;

public class ProjectInfoWriter {
    public void write(Document document, Settings settings) {
        // Each value is decoded once and reused, so body and header/footer copies show identical
        // text.
        String projectName = StringUtility.decodeNumericEntities(settings.getProjectName());
        String projectNumber = StringUtility.decodeNumericEntities(settings.getProjectNumber());
        String companyName = StringUtility.decodeNumericEntities(settings.getCompanyName());
        String disable = StringUtility.decodeNumericEntities(settings.getDisablePeriod());
        String workStations = StringUtility.decodeNumericEntities(settings.getWorkStationsProvided());
        String numberOfKiosks = StringUtility.decodeNumericEntities(settings.getNumberOfKiosks());
        String sizeOfKiosks = StringUtility.decodeNumericEntities(settings.getSizeOfKiosks());

        Placeholders placeholders = document.getPlaceholders();
            // The section number is not decoded and goes unchanged into three placeholders.
            replacePlaceholder("SectionNumber", settings.getSectionNumber(), placeholders);
            replacePlaceholder("ProjectName", projectName, placeholders);
            replacePlaceholder("ProjectNumber", projectNumber, placeholders);
            replacePlaceholder("CompanyName", companyName, placeholders);
            replacePlaceholder("HeaderProjectName", projectName, placeholders);
            replacePlaceholder("HeaderProjectNumber", projectNumber, placeholders);
            replacePlaceholder("HeaderSectionNumber", settings.getSectionNumber(), placeholders);
            replacePlaceholder("FooterCompanyName", companyName, placeholders);
            replacePlaceholder("FooterSectionNumber", settings.getSectionNumber(), placeholders);

        // Project details items.
            replacePlaceholder("DisablePeriod", disable, placeholders);
            replacePlaceholder("Workstations", workStations, placeholders);
            replacePlaceholder("NumberOfKiosks", numberOfKiosks, placeholders);
            replacePlaceholder("SizeOfKiosks", sizeOfKiosks, placeholders);

    }

    private void replacePlaceholder(String placeholderName, String replaceName, Placeholders placeholders) {

        // A null lookup means the template has no placeholder by that name; it is ignored instead
        // of raising an error.
        Placeholder placeholder = placeholders.getPlaceHolder(placeholderName);
        if (placeholder != null)
        placeholder.replace(replaceName);
    }
}
