package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This is a collection of all the sections (covering all versions) for a given family.
 */
public class RelatedSections extends Instance {

    private List<Section> sections = new ArrayList<Section>();
    private Element sectionMapping = null;

    public RelatedSections(SalConnection connection) {
        loadSectionMappings(connection);
    }

    /**
     * Adds the indicated section to the members of the 'RelatedSections' collection
     */
    public Section addSection(String name, String referenceName, String sectionNumber, boolean selected, boolean editable, String version) {
        // Matching ignores case on name and section number; when a match exists the other
        // arguments are ignored and the existing section is returned unchanged.
        Section section = getSection(name, sectionNumber);
        if (section == null) {
            section = new Section(name, sectionNumber, selected, editable, referenceName, version);
            sections.add(section);
        }
        return section;
    }

    /**
     * Retrieves the section with the given name and section number
     */
    public Section getSection(String name, String sectionNumber) {
        Section section = null;
        // The first case-insensitive match wins, and null is returned when nothing matches; the
        // reference-name lookup below works the same way.
        for (Section mySection : sections) {
            // Loop through all of the sections.
            // When the name and the section number match then we have
            // reached the appropriate section, so skip the rest
            if (name.equalsIgnoreCase(mySection.getDisplayName()) &&
                    sectionNumber.equalsIgnoreCase(mySection.getSectionNumber()))
                return mySection;
        }
        return section;
    }

    /**
     * Retrieves the section with the given reference name
     */
    public Section getSection(String referenceName) {
        Section section = null;
        for (Section mySection : sections) {
            // Loop through all of the sections.
            // When the name matches then we have
            // reached the appropriate section, so skip the rest
            if (referenceName.equalsIgnoreCase(mySection.getReferenceName()))
                return mySection;
        }
        return section;
    }


    /**
     * Removes the indicated section from the list of 'related sections'.
     */
    public boolean removeSection(Section section) {
        return sections.remove(section);
    }

    /**
     * Returns all of the sections in this collection
     */
    public List getSections() {
        // This is the live backing list, so changes made through it alter the collection.
        return sections;
    }

    /**
     * Returns all of the sections with the given version
     */
    public List<Section> getSections(String version, boolean includeUser) {
        List<Section> mySections = new ArrayList<Section>();
        for (Section section : sections) {
            String myVersion = section.getVersion();
            // Versions compare ignoring case; includeUser adds user sections whatever version is
            // asked for.
            if (version.equalsIgnoreCase(myVersion) ||
                    (includeUser && myVersion.equalsIgnoreCase(Section.VERSION_USER)))
                mySections.add(section);
        }
        return mySections;
    }

    /**
     * Removes all the member of the collection
     */
    public void removeAllSections() {
        sections.clear();
    }

    /**
     * Deletes all the sections with the given version
     */
    public void removeSections(String version) {
        // Get all the matching sections and clear them out of the collection.
        sections.removeAll(getSections(version, false));
    }

    /**
     * Adds the list to the list of related sections
     */
    public void addSections(List newSections) {
        // No duplicate check is made here, unlike addSection.
        sections.addAll(newSections);
    }

    /**
     * Copies the selection state of each section in the other version to its peer sections
     */
    public void updateSelectedSections(String toVersion) {
        String fromVersion;
        // Any target other than 2004, including the user version, copies from the 2004 sections;
        // only a 2004 target copies from 1995.
        if (toVersion.equals(Section.VERSION_2004))
            fromVersion = Section.VERSION_1995;
        else
            fromVersion = Section.VERSION_2004;
        List fromSections = getSections(fromVersion, false);
        for (Object fromSection : fromSections) {
            Section currentSection = (Section) fromSection;
            mapSelection(currentSection);
        }
    }

    /**
     * Indicates if one or more of the sections are selected.
     *
     * @return true if one or more sections are selected
     */
    public boolean areAnySectionsSelected() {
        // An empty collection gives false.
        for (Section section : sections)
            if (section.isSelected())
                return true;
        return false;
    }

    // Figures out what to set the correspondings child's selection state.
    private void mapSelection(Section fromSection) {
        boolean fromSelected = fromSection.isSelected();
        String fromVersion = fromSection.getVersion();
        String fromReferenceName = fromSection.getReferenceName();

        // The mapping entry is matched on exact, case-sensitive version and reference name, unlike
        // the case-insensitive getSection lookups, so a section's values must be spelled as in the
        // mapping document.
        String xpathExpression = "descendant::section[@version='" + fromVersion +
                "' and @reference_name='" + fromReferenceName + "']";
        Element fromElement = (Element) sectionMapping.selectSingleNode(xpathExpression);
        if (fromElement == null)
        // The mapping for this section couldn't be found.
        {
            return;
        }

        // A 1995 entry holds its 2004 counterparts as child elements, while a 2004 entry sits
        // under its single 1995 parent, so the walk goes down or up depending on the source
        // version.
        if (fromVersion.equals(Section.VERSION_1995)) {
            // If the source was from an old section, then there will be multiple target elements
            Iterator iterator = fromElement.elementIterator();
            while (iterator.hasNext()) {
                Element toElement = (Element) iterator.next();
                setSelection(toElement, fromSelected);
            }
        } else {
            // If from a 2004 section then there will be only one target element - the 'parent' section.
            Element toElement = fromElement.getParent();

            // The parent is selected when any of its 2004 children is selected.
            boolean anySelected = false;
            Iterator siblings = toElement.elementIterator();
            while (siblings.hasNext()) {
                Element sibling = (Element) siblings.next();
                if (getSection(sibling.attributeValue("reference_name")).isSelected())
                    anySelected = true;
            }
            setSelection(toElement, anySelected);
        }

    }

    private void setSelection(Element toElement, boolean fromSelected) {
        String toReferenceName = toElement.attributeValue("reference_name");
        // Every reference_name named in the mapping is expected to have a matching section in this
        // collection.
        Section toSection = getSection(toReferenceName);
        toSection.setSelected(fromSelected);
    }


    private void loadSectionMappings(SalConnection connection) {
        if (sectionMapping == null) {
            // A failed load is only printed, leaving sectionMapping null; the constructor still
            // returns normally.
            try {
                sectionMapping = connection.getXmlTemplate("section_mappings");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }


}
