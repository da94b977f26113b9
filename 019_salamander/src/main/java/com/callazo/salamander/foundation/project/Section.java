/*
 * Holds one section's number, version tag, selection and editable flags, plus the Product children
 * listed under it. The six-argument constructor runs the five-argument one first and then sets the
 * reference name only when it is non-empty. Child lookups and the selected-children check scan the
 * child list in insertion order.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * This represents a section.  This can be either a project section or the user section.
 */
public class Section extends Instance {

    public static final String VERSION_1995 = "1995";
    public static final String VERSION_2004 = "2004";
    public static final String VERSION_USER = "user";
    private List<Product> sectionChildren = new ArrayList<Product>();
    private String sectionNumber = "";
    private boolean isSelected = false;
    private boolean isEditable = false;
    private boolean isUser = false;
    /**
     * This default only survives the no-argument constructor; the other constructors overwrite it
     * with whatever version is passed, null included.
     */
    private String version = VERSION_1995;

    public Section() {
    }

    public Section(String name, String sectionNumber, boolean isSelected, boolean isEditable, String version) {
        setDisplayName(name);
        setSectionNumber(sectionNumber);
        setUniqueReferenceName("section");
        setSelected(isSelected);
        this.isEditable = isEditable;
        this.version = version;
    }

    public Section(String name, String sectionNumber, boolean isSelected, boolean isEditable,
                   String referenceName, String version) {
        this(name, sectionNumber, isSelected, isEditable, version);
        // An empty reference name keeps whatever the five-argument constructor set up; a null one
        // passes this test, since equalsIgnoreCase(null) is false, so null is stored.
        if (!"".equalsIgnoreCase(referenceName)) {
            setReferenceName(referenceName);
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isEditable() {
        return isEditable;
    }


    /**
     * Adds a new product to the list of section children
     */
    public Product addSectionChild(String name, String referenceName, String text, boolean isSelected,
                                   boolean isEditable, boolean hasText) {
        // No duplicate check is made, so two children may share a reference name.
        Product child = new Product(name, referenceName, text, isSelected, isEditable, hasText);
        sectionChildren.add(child);
        return child;
    }

    // Returns a section child
    public Product getSectionChild(String reference_name) {
        Product myProduct = null;
        for (Product product : sectionChildren) {
            // Matching is exact and case-sensitive; with duplicate reference names the earliest
            // added child wins, and null comes back when none match.
            if (product.getReferenceName().equals(reference_name))
                return product;
        }
        return myProduct;
    }

    /**
     * Removes the indicated child from the list
     */
    public boolean removeSectionChild(Product child) {
        return sectionChildren.remove(child);
    }

    /**
     * Returns the list of section children
     */
    public List getSectionChildren() {
        return sectionChildren;
    }

    /**
     * Sets the list of section children
     */
    public void setSectionChildren(List sectionChildren) {
        // The given list is stored as is, so later addSectionChild calls append to the caller's
        // list.
        this.sectionChildren = sectionChildren;
    }

    public String getSectionNumber() {
        return sectionNumber;
    }

    public void setSectionNumber(String sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setUser(boolean user) {
        isUser = user;
    }

    public boolean hasSelectedChildren() {
        // Returns true at the first selected child, and false for an empty list.
        for (Product sectionChild : sectionChildren)
            if (sectionChild.isSelected())
                return true;
        return false;
    }


}
