/*
 * Writes each related section of a project as a section element with its number, reference name,
 * display name, version, selection and editable flags. As in ProductsWriter, a version set through
 * setVersionToWrite before execute switches to the version-filtered section list; without one,
 * every section from getSections() is written.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Section;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;

import org.dom4j.Element;

public class RelatedSectionsWriter implements Command, PDDConstants {
  private Element relatedSectionsElement;
  private RelatedSections relatedSectionsInstance;
  /**
   * Null unless setVersionToWrite runs; null means no version filtering.
   */
  private String version;

  public RelatedSectionsWriter(final Element relatedSectionsElement, final RelatedSections relatedSectionsInstance) {
    this.relatedSectionsElement = relatedSectionsElement;
    this.relatedSectionsInstance = relatedSectionsInstance;
  }

  public void setVersionToWrite(String version) {
    this.version = version;
  }

  @Override
  public void execute() throws Exception {
    List sections;
    if (version != null)
      sections = relatedSectionsInstance.getSections(version, true);
    else
      sections = relatedSectionsInstance.getSections();
    // Sections are written flat in list order, each entry cast to Section, with no child elements.
    for (final Object section1 : sections) {
      Section sectionInstance = (Section) section1;
      Element sectionElement = relatedSectionsElement.addElement("section");
      sectionElement.addAttribute("section_number", sectionInstance.getSectionNumber());
      sectionElement.addAttribute("reference_name", sectionInstance.getReferenceName());
      sectionElement.addAttribute("name", sectionInstance.getDisplayName());
      sectionElement.addAttribute("version", sectionInstance.getVersion());
      sectionElement.addAttribute("is_selected", Boolean.toString(sectionInstance.isSelected()));
      sectionElement.addAttribute("is_editable", Boolean.toString(sectionInstance.isEditable()));
    }
  }

  /**
   * None of the descriptive Command getters carry a value here; all return null.
   */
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
