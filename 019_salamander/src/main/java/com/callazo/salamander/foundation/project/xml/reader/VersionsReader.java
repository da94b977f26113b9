/*
 * Copies the three version strings of a project file onto the Project, one setter for each
 * attribute of the "versions" element.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

/**
 * Reads the versions a project file was written with (element "versions": attributes document,
 * sal and pdd). Missing values stay empty.
 */
public class VersionsReader implements Command, PDDConstants {
    private Element versionsElement;
    private Project projectInstance;

    public VersionsReader(Element versionsElement, Project projectInstance) {
        this.versionsElement = versionsElement;
        this.projectInstance = projectInstance;
    }

    public void execute() throws Exception {
        // A missing element leaves the project's versions as they were instead of setting them to
        // empty.
        if (versionsElement == null)
            return;
        // Each attribute defaults to the empty string, so no setter receives null; VersionsWriter
        // writes the values back under the same three names.
        projectInstance.setDocumentVersion(versionsElement.attributeValue("document", ""));
        projectInstance.setSalVersion(versionsElement.attributeValue("sal", ""));
        projectInstance.setPddVersion(versionsElement.attributeValue("pdd", ""));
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
