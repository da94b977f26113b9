/*
 * Writes one products group under the given element: its reference name and display name as
 * attributes, then a section element per product section and a product element per product in that
 * section, with the product's text as element content. The sections come either from the full list
 * or, once a version is set, from the version-filtered list, so setVersionToWrite has to be called
 * before execute to have any effect.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Product;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Section;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;

import org.dom4j.Element;

public class ProductsWriter implements Command, PDDConstants {
  private Element productsElement;
  private Products productsInstance;
  /**
   * Null unless setVersionToWrite is called; null selects the unfiltered section list.
   */
  private String version;

  public ProductsWriter(final Element productsElement, final Products productsInstance) {
    this.productsElement = productsElement;
    this.productsInstance = productsInstance;
  }

  public void setVersionToWrite(String version) {
    this.version = version;
  }

  @Override
  public void execute() throws Exception {
    productsElement.addAttribute("reference_name", productsInstance.getReferenceName());
    productsElement.addAttribute("name", productsInstance.getDisplayName());
    List sections;
    // With a version, getProductSections(version, true) supplies the sections; ProjectWriter does
    // not set a version, so the project write uses the full list.
    if (version != null)
      sections = productsInstance.getProductSections(version, true);
    else
      sections = productsInstance.getProductSections();
    for (final Object section1 : sections) {
      Section sectionInstance = (Section) section1;
      Element sectionElement = productsElement.addElement("section");
      sectionElement.addAttribute("name", sectionInstance.getDisplayName());
      sectionElement.addAttribute("section_number", sectionInstance.getSectionNumber());
      sectionElement.addAttribute("version", sectionInstance.getVersion());
      List sectionChildren = sectionInstance.getSectionChildren();
      for (final Object aSectionChildren : sectionChildren) {
        Product sectionChildInstance = (Product) aSectionChildren;
        Element sectionChildElement = sectionElement.addElement("product");
        sectionChildElement.addAttribute("name", sectionChildInstance.getDisplayName());
        sectionChildElement.addAttribute("reference_name", sectionChildInstance.getReferenceName());
        sectionChildElement.addAttribute("is_selected", Boolean.toString(sectionChildInstance.isSelected()));
        sectionChildElement.addAttribute("is_editable", Boolean.toString(sectionChildInstance.isEditable()));
        sectionChildElement.addAttribute("has_text", Boolean.toString(sectionChildInstance.hasText()));
        // The text is written as element content exactly as getText returns it, independent of the
        // has_text attribute written above.
        sectionChildElement.setText(sectionChildInstance.getText());
      }
    }
  }

  @Override
  public String getTitle() {
    return null;  
  }

  @Override
  public String getName() {
    return null;  
  }

  @Override
  public String getErrorMessage() {
    return null;  
  }
}
