/*
 * Fills one equipment element with the equipment's identity attributes and then appends, in a
 * fixed order, its selected ICEs, equipment-level overrides, a copy of any user sequence of
 * operation, any user point list and its global ICEs. Each step reads from the same Equipment
 * instance and writes straight into the same element, so the order of calls in execute is the
 * order of the children in the output. The two user-content steps wrap any failure in a
 * RuntimeException, which, like the other steps' exceptions, reaches the caller with the element
 * partly written.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.ConfigurationText;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.SequenceOfOperation;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;

import org.dom4j.Element;

public class EquipmentWriter implements Command, PDDConstants {
  private Element equipmentElement;
  private Equipment equipmentInstance;

  public EquipmentWriter(final Element equipmentElement, final Equipment equipmentInstance) {
    this.equipmentElement = equipmentElement;
    this.equipmentInstance = equipmentInstance;
  }

  @Override
  public void execute() throws Exception {
    writeEquipmentAttributes();
    writeSelections();
    writeOverrides();
    writeUserSequences();
    writeUserPoints();
    writeGlobaleIces(); 
  }

  private void writeEquipmentAttributes() {
    equipmentElement.addAttribute("type", equipmentInstance.getType());
    equipmentElement.addAttribute("reference_name", equipmentInstance.getReferenceName());
    equipmentElement.addAttribute("name", equipmentInstance.getDisplayName());
    equipmentElement.addAttribute("qty", Integer.toString(equipmentInstance.getQuantity()));
    // Equipment must have a connection with connection info; a null at either step throws a
    // NullPointerException before any child element is written.
    equipmentElement.addAttribute("sal_id", equipmentInstance.getConnection().getConnectionInfo().getSalID());
    equipmentElement.addAttribute("is_metric", Boolean.toString(equipmentInstance.isMetric()));
    // The locale must be non-null, since toString is called on it directly.
    equipmentElement.addAttribute("locale", equipmentInstance.getLocale().toString());
    equipmentElement.addAttribute("selected_driver_name", equipmentInstance.getSelectedDriverName());
    equipmentElement.addAttribute("restriction", equipmentInstance.getRestriction());    
    equipmentElement.addAttribute("selected_lon_mapping", equipmentInstance.getSelectedLonMappingFileName());    
    // The stored version is handed to EquipmentVersionHandler; its major part goes to
    // major_version and its minor part is written under the attribute named version.
    EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipmentInstance.getVersion());
    equipmentElement.addAttribute("major_version", versionHandler.getMajorVersion());
    equipmentElement.addAttribute("version", versionHandler.getMinorVersion());
  }

  /**
   * Only the ICEs each category reports as selected are written, category by category, so the
   * output keeps category order but has no category elements of its own.
   */
  private void writeSelections() {
    Element selections = equipmentElement.addElement("selections");
    List<ICECategory> iceCategories = equipmentInstance.getAllIceCategories();
    for (ICECategory iceCategoryInstance : iceCategories) {
      List<ICE> selectedICEs = iceCategoryInstance.getSelectedIces(false);
      for (ICE iceInstance : selectedICEs) {
        Element iceElement = selections.addElement("ice");
        iceElement.addAttribute("reference_name", iceInstance.getReferenceName());
        ConfigurationText configurationText = iceInstance.getConfigurationText();
        if (configurationText != null) {
          //There are some ICE's without any configuration text
          List<Overridable> overrides = configurationText.getOverrides();
          // An overrides element appears only when there is at least one override, so an ICE
          // without overrides is written as a bare ice element.
          if (!overrides.isEmpty()) {
            Element overridesElement = iceElement.addElement("overrides");
            for (Overridable override : overrides) {
              Element overrideElement = overridesElement.addElement("override");
              overrideElement.addAttribute("name", override.getName());
              overrideElement.addAttribute("type", override.getType());
              overrideElement.addAttribute("value", override.getValue());
              overrideElement.addAttribute("is_metric", String.valueOf(override.isMetric()));
            }
          }
        }
        if (iceInstance.hasEngineeringOptions()) {
          // With no option selected the attribute is left out.
          EngineeringOption engineeringOption = iceInstance.getSelectedEngineeringOption();
          if (engineeringOption != null)
            iceElement.addAttribute("engineering_option", engineeringOption.getReferenceName());
        }
      }
    }
  }

  /**
   * Each entry is cast to the concrete Override class to reach getConversionMethod; an Overridable
   * of any other type throws ClassCastException. An empty list writes no overrides element.
   */
  private void writeOverrides() {
    List<Overridable> overrides = equipmentInstance.getOverrides();
    if (overrides.size() > 0) {
      Element overridesElement = equipmentElement.addElement("overrides");
      for (Object override : overrides) {
        com.callazo.salamander.foundation.project.Override overrideInstance = (com.callazo.salamander.foundation.project.Override) override;
        Element overrideElement = overridesElement.addElement("override");
        overrideElement.addAttribute("name", overrideInstance.getName());
        overrideElement.addAttribute("type", overrideInstance.getType());
        overrideElement.addAttribute("value", overrideInstance.getValue());
        overrideElement.addAttribute("is_metric", Boolean.toString(overrideInstance.isMetric()));
        // conversion_method is written only when one is set, using its toString form.
        if (overrideInstance.getConversionMethod() != null)
          overrideElement.addAttribute("conversion_method", overrideInstance.getConversionMethod().toString());
      }
    }
  }

  private void writeUserSequences() {
    if (equipmentInstance.hasUserSequenceOfOperation()) {
      // Failures are passed on to the caller, so a save never succeeds with the sequence element
      // missing from the output.
      try {
        SequenceOfOperation sequenceOfOperation = equipmentInstance.getUserSequenceOfOperation();
        // The sequence element still belongs to the model's document, and dom4j refuses to add a
        // node that already has a parent, so a detached copy is added and the model's element
        // stays where it is.
        Element sequenceElement = sequenceOfOperation.getSequence().createCopy();
        equipmentElement.add(sequenceElement);
      } catch (Exception e) {
        throw new RuntimeException("Failure in EquipmentWriter method writeUserSequences().  " + e.getMessage(), e);
      }
    }
  }

  private void writeUserPoints() {
    if (equipmentInstance.hasUserPoints()) {
      // Failures are passed on to the caller. Because the pointlist element is added before the
      // points are written, a failure can leave it partly filled.
      try {
        PointList pointListInstance = equipmentInstance.getUserPoints();
        // An empty point list writes nothing, not even an empty pointlist element.
        if (pointListInstance.getSize() > 0) {
          Element pointListElement = equipmentElement.addElement("pointlist");
          PointListWriter writer = new PointListWriter(pointListElement, pointListInstance);
          writer.execute();
        }
      } catch (Exception e) {
        throw new RuntimeException("Failure in EquipmentWriter method writeUserPoints().  " + e.getMessage(), e);
      }
    }
  }

   private void writeGlobaleIces() {
    // Unlike the overrides and pointlist elements, global_ices is always added, even when the list
    // is empty. Each global ICE is written in the same form as a selected ICE in writeSelections,
    // with no selection filter.
    Element globalIcesElement = equipmentElement.addElement("global_ices");
    List<ICE> globalIces = equipmentInstance.getGlobalICEs();
    for (ICE globalIce : globalIces) {
      Element iceElement = globalIcesElement.addElement("ice");
      iceElement.addAttribute("reference_name", globalIce.getReferenceName());
      ConfigurationText configurationText = globalIce.getConfigurationText();
      if (configurationText != null) {
        //There are some ICE's without any configuration text
        List<Overridable> overrides = configurationText.getOverrides();
        if (!overrides.isEmpty()) {
          Element overridesElement = iceElement.addElement("overrides");
          for (Overridable override : overrides) {
            Element overrideElement = overridesElement.addElement("override");
            overrideElement.addAttribute("name", override.getName());
            overrideElement.addAttribute("type", override.getType());
            overrideElement.addAttribute("value", override.getValue());
            overrideElement.addAttribute("is_metric", String.valueOf(override.isMetric()));
          }
        }
      }
      // The engineering_option attribute needs both available options and a selected one;
      // otherwise it is omitted.
      if (globalIce.hasEngineeringOptions()) {
        EngineeringOption engineeringOption = globalIce.getSelectedEngineeringOption();
        if (engineeringOption != null)
          iceElement.addAttribute("engineering_option", engineeringOption.getReferenceName());
      }
    }
  }

  /**
   * The descriptive Command getters all return null here.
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
