/*
 * Serialises the project settings as a flat list of setting elements, each holding a name and a
 * string value, in the fixed order listed in execute. Two overloads of setSetting do the work: the
 * boolean one turns the flag into "true" or "false" and hands it to the string one, which appends
 * the element.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class SettingsWriter implements Command, PDDConstants {

  private Element settingsElement = null;
  private Settings settingsInstance = null;

  public SettingsWriter(final Element settingsElement, final Settings settingsInstance) {
    this.settingsElement = settingsElement;
    this.settingsInstance = settingsInstance;
  }

  @Override
  public void execute() throws Exception {
    setSetting("bacnet", settingsInstance.isBacnet());
    setSetting("web_ui", settingsInstance.isWebUI());
    setSetting("existing_network_backbone", settingsInstance.isExistingNetworkBackbone());
    setSetting("modem", settingsInstance.isModem());
    setSetting("location_specific_privileges", settingsInstance.isLocationSpecificPrivileges());
    setSetting("pneumatics", settingsInstance.isPneumatics());
    // The getters passed to the String overload here and for workstations, disable period and
    // kiosks must return String, since no other overload exists; their values are written
    // unchanged.
    setSetting("company_name", settingsInstance.getCompanyName());
    setSetting("project_name", settingsInstance.getProjectName());
    setSetting("project_number", settingsInstance.getProjectNumber());
    setSetting("section_number", settingsInstance.getSectionNumber());
    setSetting("workstations_provided", settingsInstance.getWorkStationsProvided());
    setSetting("retrofit", settingsInstance.isRetrofit());
    setSetting("reuse", settingsInstance.isReuse());
    setSetting("allow_disable", settingsInstance.isAllowDisable());
    setSetting("thermographics", settingsInstance.isThermographics());
    setSetting("environmental_index", settingsInstance.isEnvironmentalIndex());
    setSetting("energy_reports", settingsInstance.isEnergyReports());
    setSetting("disable_period", settingsInstance.getDisablePeriod());
    setSetting("limit_bidders", settingsInstance.isLimitBidders());
    setSetting("is_metric", settingsInstance.isMetric());
    setSetting("wap", settingsInstance.isWap());
    setSetting("graphic_programming", settingsInstance.isGraphicProgramming());
    setSetting("web_services", settingsInstance.isWebServices());
    setSetting("custom_reports", settingsInstance.isCustomReports());
    setSetting("is_csi_2004", settingsInstance.isCsi2004Format());
    setSetting("sustainability_kiosk", settingsInstance.isSustainabilityKiosk());
    setSetting("number_of_kiosks", settingsInstance.getNumberOfKiosks());
    setSetting("size_of_kiosks", settingsInstance.getSizeOfKiosks());
    setSetting("time_span_graphic_replay", settingsInstance.isTimeSpanGraphicReplay());
  }

  /**
   * Every call adds a new element; nothing checks for an existing element with the same name, so
   * running execute twice on the same element writes each setting twice.
   */
  private void setSetting(final String name, final String value) {
    Element setting = settingsElement.addElement("setting");
    setting.addAttribute("name", name);
    setting.addAttribute("value", value);
  }

  private void setSetting(final String name, final boolean value) {
    setSetting(name, Boolean.toString(value));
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
