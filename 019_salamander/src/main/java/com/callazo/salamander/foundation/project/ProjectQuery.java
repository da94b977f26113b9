package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions the specification rules ask about a project: which equipment of which types it has,
 * which ICEs are selected on them, and what is chosen among products, sections and bidders.
 */
public class ProjectQuery {
    private final Project project;

    public ProjectQuery(Project project) {
        this.project = project;
    }

    /** The project's equipment of any of the types (ignoring case), in project order. */
    public List<EquipmentBase> findEquipmentByType(String[] types) {
        return findEquipmentByType(project.getEquipmentList(), types);
    }

    public List<EquipmentBase> findEquipmentByType(String type) {
        return findEquipmentByType(new String[] {type});
    }

    public List<EquipmentBase> findEquipmentByType(List<EquipmentBase> equipmentList, String type) {
        return findEquipmentByType(equipmentList, new String[] {type});
    }

    /** The equipment of the list of any of the types (ignoring case), in list order. */
    public List<EquipmentBase> findEquipmentByType(List<EquipmentBase> equipmentList, String[] types) {
        List<EquipmentBase> found = new ArrayList<EquipmentBase>();
        for (EquipmentBase equipment : equipmentList) {
            for (String type : types) {
                if (equipment.getType() != null && equipment.getType().equalsIgnoreCase(type)) {
                    found.add(equipment);
                    break;
                }
            }
        }
        return found;
    }

    public boolean hasEquipmentOfType(String[] types) {
        return !findEquipmentByType(types).isEmpty();
    }

    /** The project's equipment with a selected (or included) ICE whose reference name contains the text. */
    public List<EquipmentBase> findEquipmentWithSelectedICE(String partialReferenceName) {
        return findEquipmentWithSelectedICE(project.getEquipmentList(), partialReferenceName);
    }

    /** The equipment of the list with a selected (or included) ICE whose reference name contains the text. */
    public List<EquipmentBase> findEquipmentWithSelectedICE(List equipmentList, String partialReferenceName) {
        List<EquipmentBase> found = new ArrayList<EquipmentBase>();
        for (Object item : equipmentList) {
            if (!(item instanceof Equipment))
                continue;
            Equipment equipment = (Equipment) item;
            for (ICE ice : equipment.getSelectedIces(true)) {
                if (ice.getReferenceName().contains(partialReferenceName)) {
                    found.add(equipment);
                    break;
                }
            }
        }
        return found;
    }

    /** All ICEs of the equipment (selected or not) whose reference name contains the text. */
    public List<ICE> findICEsByPartialRefName(Equipment equipment, String partialReferenceName) {
        List<ICE> found = new ArrayList<ICE>();
        for (ICE ice : equipment.getAllIces()) {
            if (ice.getReferenceName().contains(partialReferenceName))
                found.add(ice);
        }
        return found;
    }

    /** True when some product of the products group (e.g. "products_furnished_not_installed") is selected. */
    public boolean isProductSelected(String productsType) {
        Products products = project.getProducts(productsType);
        return products != null && products.areAnySectionsSelected();
    }

    /**
     * True when, in the products group, the product with this reference name is selected, or a
     * section of the project's spec version with this reference name is selected or has a
     * selected product.
     */
    public boolean isRelatedProductSectionSelected(String productsType, String referenceName) {
        Products products = project.getProducts(productsType);
        if (products == null)
            return false;
        Product product = products.getProduct(referenceName);
        if (product != null && product.isSelected())
            return true;
        for (Object item : products.getProductSections(project.getSpecVersion())) {
            Section section = (Section) item;
            if (referenceName.equals(section.getReferenceName()) && (section.isSelected() || section.hasSelectedChildren()))
                return true;
        }
        return false;
    }

    /**
     * True when a section number is written in the other numbering than the project's spec format:
     * CSI 2004 numbers have six digits ("23 09 23"), 1995 numbers five ("15900"). Numbers with other
     * digit counts (user sections) never mismatch.
     */
    public boolean isSectionNumberMismatch(boolean isCSI2004, String sectionNumber) {
        if (sectionNumber == null)
            return false;
        int digits = sectionNumber.replaceAll("\\D", "").length();
        if (isCSI2004)
            return digits == 5;
        return digits == 6;
    }

    public boolean userDefinedPointsExist() {
        for (EquipmentBase equipment : project.getEquipmentList()) {
            if (equipment.hasUserPoints())
                return true;
        }
        return false;
    }

    public boolean haveBiddersBeenModified() {
        Bidders bidders = project.getBidders();
        return bidders != null && bidders.isModified();
    }
}
