/*
 * Writes a project's building codes under the given element as code children, each holding
 * section_reference children, with description, is_selected and is_editable attributes at both
 * levels. Before anything is written, the code whose description matches the BACnet standard has
 * its selection forced to the project's BACnet flag, so that flag, not the stored choice, decides
 * what is written for it. The forced selection is set on the model object itself, so it stays
 * changed after the write.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

public class BuildingCodesWriter implements PDDConstants {

  private Element codesElement;
  private BuildingCodes codesInstance;
  private boolean isBacnet;

  public BuildingCodesWriter(final Element codesElement, final BuildingCodes codesInstance, final boolean isBacnet) {
    this.codesElement = codesElement;
    this.codesInstance = codesInstance;
    this.isBacnet = isBacnet;
  }

  /**
   * Codes and their references are written in iterator order. The BACnet step runs first so its
   * is_selected reflects isBacnet; with isBacnet false and that code stored as selected, for
   * example, the output says is_selected="false".
   */
  public void execute() throws Exception {
    handleBacnetBuildingCodeSelection();
    Iterator iterator = codesInstance.iterator();
    while (iterator.hasNext()) {
      BuildingCode code = (BuildingCode) iterator.next();
      Element codeElement = codesElement.addElement("code");
      codeElement.addAttribute("description", code.getDescription());
      codeElement.addAttribute("is_selected", Boolean.toString(code.isSelected()));
      codeElement.addAttribute("is_editable", Boolean.toString(code.isEditable()));
      Iterator referenceIterator = code.iterator();
      while (referenceIterator.hasNext()) {
        CodeReference reference = (CodeReference) referenceIterator.next();
        Element referenceElement = codeElement.addElement("section_reference");
        referenceElement.addAttribute("description", reference.getDescription());
        referenceElement.addAttribute("is_selected", Boolean.toString(reference.isSelected()));
        referenceElement.addAttribute("is_editable", Boolean.toString(reference.isEditable()));
      }
    }
  }

  private void handleBacnetBuildingCodeSelection() {
    //The BACnet building code's selection follows the project's BACnet setting
    BuildingCode bacnetBuildingCode = codesInstance.getBuildingCode("ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems");
    // A code list without this exact description is left untouched and nothing is forced.
    if (bacnetBuildingCode != null)
      bacnetBuildingCode.setSelected(isBacnet);
  }
}
