/*
 * Groups the product sections of one responsibility type, given by one of the three type
 * constants, and answers product lookups across them, optionally filtered by a version string.
 * Sections are deduplicated by display name, section number and version, all compared ignoring
 * case, and sections whose version is "user" join version queries unless excluded. A class-wide
 * XML section mapping, fetched from the connection on first construction, lets
 * updateSelectedProducts carry each product's selection between its 1995 and 2004 reference names.
 * The type string also serves as reference name and as the locale key for the display name.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.common.LanguageResource;
import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class Products extends Instance {

    private List<Section> productSections = new ArrayList<>();
    private SalConnection connection;
    private String type;
    public static final String FURNISHED_NOT_INSTALLED = "products_furnished_not_installed";
    public static final String INSTALLED_NOT_FURNISHED = "products_installed_not_furnished";
    public static final String NOT_FURNISHED_NOT_INSTALLED = "products_not_furnished_not_installed";
    /**
     * Static, so one mapping serves every instance; it stays null while loading fails, which makes
     * each new Products retry the load.
     */
    private static Element sectionMapping = null;
    /**
     * Keeps the last load error so mapSelection can attach it as the cause when the mapping is
     * missing.
     */
    private static Exception sectionMappingLoadFailure = null;

    public Products(String type, SalConnection connection) {
        super.setReferenceName(type);
        this.setType(type);
        this.connection = connection;
        // The connection field must be assigned first because the mapping is fetched through it.
        loadSectionMappings();
    }

    public void addProductSections(List sections) {
        productSections.addAll(sections);
    }

    /**
     * When a matching section already exists it is returned unchanged, so the isSelected and
     * isEditable arguments only apply to newly created sections.
     */
    public Section addProductSection(String name, String sectionNumber, boolean isSelected, boolean isEditable, String version) {
        Section section = getProductSection(name, sectionNumber, version);
        if (section == null) {
            section = new Section(name, sectionNumber, isSelected, isEditable, version);
            productSections.add(section);
        }

        return section;
    }

    public Section addProductSection(String name, String sectionNumber, boolean isSelected, boolean isEditable,
                                     String referenceName, String version) {
        Section section = addProductSection(name, sectionNumber, isSelected, isEditable, version);
        // An empty reference name leaves the section's current reference name in place.
        if (!"".equalsIgnoreCase(referenceName)) {
            section.setReferenceName(referenceName);
        }

        return section;
    }


    /**
     * Linear scan that stops at the first section matching name, number and version ignoring case;
     * returns null when none match.
     */
    public Section getProductSection(String name, String sectionNumber, String version) {
        Section section = null;
        Iterator iterator = productSections.iterator();
        while (iterator.hasNext() && section == null) {
            Section mySection = (Section) iterator.next();
            if (name.equalsIgnoreCase(mySection.getDisplayName()) &&
                    sectionNumber.equalsIgnoreCase(mySection.getSectionNumber()) &&
                    version.equalsIgnoreCase(mySection.getVersion())) {
                section = mySection;
            }
        }
        return section;
    }

    /**
     * Asks each section in list order and stops at the first one that returns a product, so on
     * duplicate reference names the earliest section wins.
     */
    public Product getProduct(String referenceName) {
        Product myProduct = null;
        Iterator iterator = productSections.iterator();
        while (iterator.hasNext() && myProduct == null) {
            Section section = (Section) iterator.next();
            myProduct = section.getSectionChild(referenceName);
        }

        return myProduct;
    }

    /**
     * @return List of Product from every section, regardless of version
     */
    public List getProducts() {
        List products = new Vector();
        Iterator iterator = productSections.iterator();
        while (iterator.hasNext()) {
            Section section = (Section) iterator.next();
            products.addAll(section.getSectionChildren());
        }

        return products;
    }

    /**
     * Matches the version ignoring case; unlike getProductSections(version), "user" sections are
     * not added here.
     */
    public List getProducts(String version) {
        List products = new Vector();
        Iterator iterator = productSections.iterator();
        while (iterator.hasNext()) {
            Section section = (Section) iterator.next();
            String myVersion = section.getVersion();
            if (myVersion.equalsIgnoreCase(version)) {
                products.addAll(section.getSectionChildren());
            }
        }

        return products;
    }


    public boolean removeProductSection(Section productSection) {
        return productSections.remove(productSection);
    }

    /**
     * Returns the live list, so callers that change it change this object's sections.
     */
    public List getProductSections() {
        return productSections;
    }

    public List getProductSections(String version) {
        return getProductSections(version, true);
    }

    /**
     * Example: with version "2004" and includeUser true, both 2004 and "user" sections come back;
     * with includeUser false only the 2004 ones.
     */
    public List getProductSections(String version, boolean includeUser) {
        List mySections = new Vector();
        Iterator iterator = productSections.iterator();
        while (iterator.hasNext()) {
            Section section = (Section) iterator.next();
            String myVersion = section.getVersion();
            if (version.equalsIgnoreCase(section.getVersion()) ||
                    (includeUser && myVersion.equalsIgnoreCase("user"))) {
                mySections.add(section);
            }
        }

        return mySections;
    }


    /**
     * Adopts the caller's list itself, so later additions here also appear in that list.
     */
    public void setProductSections(List productSections) {
        this.productSections = productSections;
    }

    public void removeAllSections() {
        productSections.clear();
    }

    public void removeSections(String version) {
        // Only sections of this version are removed; "user" sections stay. For example,
        // removeSections("1995") drops the 1995 sections and keeps the 2004 and user ones.
        productSections.removeAll(getProductSections(version, false));
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName(LanguageResource resource) {
        String key = getType();
        return resource.getLocaleString(key);
    }

    /**
     * Picks the opposite version as source: toVersion "2004" reads 1995 products, and any other
     * value reads 2004 products, e.g. "1995" maps from 2004.
     */
    public void updateSelectedProducts(String toVersion) {
        String fromVersion;
        if (toVersion.equals("2004")) {
            fromVersion = "1995";
        } else {
            fromVersion = "2004";
        }

        List fromProducts = getProducts(fromVersion);
        Iterator iterator = fromProducts.iterator();
        while (iterator.hasNext()) {
            Product fromProduct = (Product) iterator.next();
            mapSelection(fromProduct, fromVersion);
        }
    }

    /**
     * Returns true at the first selected product in any section, whatever its version; false for
     * no sections or no selections.
     */
    public boolean areAnySectionsSelected() {
        for (Section productSection : productSections) {
            List<Product> childProducts = productSection.getSectionChildren();
            for (Product product : childProducts) {
                if (product.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds this group's products element by reference name, then the product_map whose source
     * attribute equals the source product's reference name, reads the target attribute and copies
     * the selected flag to that product. If any step finds nothing, the target keeps its
     * selection.
     */
    private void mapSelection(Product fromProduct, String fromVersion) {
        if (sectionMapping == null) {
            // Thrown when the shared mapping never loaded, carrying the recorded load error.
            throw new IllegalStateException("Section mappings could not be loaded", sectionMappingLoadFailure);
        }
        String xpathExpression = "products[@reference_name='" + getReferenceName() + "']";
        Element productElement = (Element) sectionMapping.selectSingleNode(xpathExpression);
        if (productElement != null) {
            String fromReferenceName = fromProduct.getReferenceName();
            String fromAttribute;
            String toAttribute;
            // Example: from "2004" matches the v2004 attribute and reads the v1995 name; from
            // "1995" does the reverse.
            if (fromVersion.equals("2004")) {
                fromAttribute = "v2004";
                toAttribute = "v1995";
            } else {
                fromAttribute = "v1995";
                toAttribute = "v2004";
            }

            xpathExpression = "product_map[@" + fromAttribute + "='" + fromReferenceName + "']";
            Element productMappingElement = (Element) productElement.selectSingleNode(xpathExpression);
            if (productMappingElement != null) {
                String toReferenceName = productMappingElement.attributeValue(toAttribute);
                Product toProduct = this.getProduct(toReferenceName);
                if (toProduct != null) {
                    boolean fromSelected = fromProduct.isSelected();
                    toProduct.setSelected(fromSelected);
                }
            }
        }
    }

    private void loadSectionMappings() {
        // A failed load leaves the mapping null and stores the error instead of throwing, so
        // construction still succeeds.
        if (sectionMapping == null) {
            try {
                sectionMapping = connection.getXmlTemplate("section_mappings");
            } catch (Exception e) {
                sectionMappingLoadFailure = e;
            }
        }
    }
}
