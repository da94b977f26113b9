/*
 * Builds the whole project document under one root element by appending a fixed sequence of child
 * sections and handing each to its own writer together with the matching part of the Project
 * model. The call order in execute sets the child order: versions, settings, styles, three
 * products groups, related sections, bidders, codes, the equipment section and history. Any
 * writer's exception propagates out of execute and stops the remaining sections, leaving the
 * element partly built. The codes step also reads the settings' BACnet flag, which
 * BuildingCodesWriter uses to change the BACnet code's selection in the model.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;

import org.dom4j.Element;

public class ProjectWriter implements Command, PDDConstants {

  private Element projectElement;
  private Project projectInstance;

  public ProjectWriter(final Element projectElement, final Project projectInstance) {
    this.projectElement = projectElement;
    this.projectInstance = projectInstance;
  }

  @Override
  public void execute() throws Exception {
    writeProjectHeader();
    writeVersions();
    writeSettings();
    writeStyles();
    writeProducts();
    writeRelatedSections();
    writeBidders();
    writeBuildingCodes();
    writeEquipment();
    writeHistory();
  }

  /**
   * Only the display name is written on the root; all other data goes into child elements.
   */
  private void writeProjectHeader() throws Exception {
    projectElement.addAttribute("name", projectInstance.getDisplayName());    
  }

  private void writeVersions() throws Exception {
    Element versionsElement = projectElement.addElement("versions");
    VersionsWriter writer = new VersionsWriter(versionsElement, projectInstance);
    writer.execute();
  }

  private void writeSettings() throws Exception {
    Element settingsElement = projectElement.addElement("settings");
    Settings settingsInstance = projectInstance.getSettings();
    SettingsWriter writer = new SettingsWriter(settingsElement, settingsInstance);
    writer.execute();
  }

  /**
   * An empty styles element is always written; nothing is put in it.
   */
  private void writeStyles() throws Exception {
    projectElement.addElement("styles");
  }

  /**
   * Three sibling elements all named products are added, one per product category key, in this
   * order; they are told apart by the reference_name attribute that ProductsWriter writes from
   * each Products instance.
   */
  private void writeProducts() throws Exception {
    writeProducts(projectInstance.getProducts("products_furnished_not_installed"));
    writeProducts(projectInstance.getProducts("products_installed_not_furnished"));
    writeProducts(projectInstance.getProducts("products_not_furnished_not_installed"));
  }

  private void writeProducts(final Products productsInstance) throws Exception {
    Element productsElement = projectElement.addElement("products");
    ProductsWriter writer = new ProductsWriter(productsElement, productsInstance);
    writer.execute();
  }

  private void writeRelatedSections() throws Exception {
    Element relatedSectionsElement = projectElement.addElement("relatedsections");
    RelatedSections relatedSectionsInstance = projectInstance.getRelatedSections();
    RelatedSectionsWriter writer = new RelatedSectionsWriter(relatedSectionsElement, relatedSectionsInstance);
    writer.execute();
  }

  private void writeBidders() throws Exception {
    Element biddersElement = projectElement.addElement("bidders");
    Bidders biddersInstance = projectInstance.getBidders();
    BiddersWriter writer = new BiddersWriter(biddersElement, biddersInstance);
    writer.execute();
  }

  /**
   * Passes the current BACnet setting so the BACnet building code's selection matches it when
   * written.
   */
  private void writeBuildingCodes() throws Exception {
    Element codesElement = projectElement.addElement("codes");
    BuildingCodes codesInstance = projectInstance.getCodes();
    BuildingCodesWriter writer = new BuildingCodesWriter(codesElement, codesInstance, projectInstance.getSettings().isBacnet());
    writer.execute();
  }

  /**
   * Each list entry is cast to Equipment and gets its own equipment element inside
   * equipmentsection, in list order; an empty list still writes the equipmentsection element.
   */
  private void writeEquipment() throws Exception {
    Element equipmentSectionElement = projectElement.addElement("equipmentsection");
    List equipmentList = projectInstance.getEquipmentList();
    for (final Object o : equipmentList) {
      Element equipmentElement = equipmentSectionElement.addElement("equipment");
      Equipment equipmentInstance = (Equipment) o;
      EquipmentWriter writer = new EquipmentWriter(equipmentElement, equipmentInstance);
      writer.execute();
    }
  }

  private void writeHistory() throws Exception {
    Element historyElement = projectElement.addElement("history");
    History historyInstance = projectInstance.getHistory();
    HistoryWriter writer = new HistoryWriter(historyElement, historyInstance);
    writer.execute();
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
