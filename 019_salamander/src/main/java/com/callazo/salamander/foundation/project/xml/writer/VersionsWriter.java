/*
 * Sets the document, sal and pdd attributes of the versions element from the Project's getters,
 * using the names VersionsReader reads.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

/**
 * Writes the project's versions (document, sal, pdd) as attributes of the given element.
 */
public class VersionsWriter implements Command, PDDConstants {
    private Element versionsElement;
    private Project projectInstance;

    public VersionsWriter(Element versionsElement, Project projectInstance) {
        this.versionsElement = versionsElement;
        this.projectInstance = projectInstance;
    }

    public void execute() throws Exception {
        // If a getter returns null, dom4j's addAttribute leaves that attribute out, and
        // VersionsReader then reads it back as an empty string.
        versionsElement.addAttribute("document", projectInstance.getDocumentVersion());
        versionsElement.addAttribute("sal", projectInstance.getSalVersion());
        versionsElement.addAttribute("pdd", projectInstance.getPddVersion());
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
