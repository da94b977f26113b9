/*
 * Copies project settings from a settings XML element into a Settings object, where each setting
 * is a setting child with a name attribute and a value attribute. execute looks up each known name
 * by XPath and stores the result either as a string or as a boolean. Names not listed in execute
 * are ignored. A setting absent from the XML gives an empty string or false.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class SettingsReader implements Command, PDDConstants {
	private Element settingsElement = null;
	private Settings settingsInstance = null;
	
	public SettingsReader(Element settingsElement, Settings settingsInstance) {
		this.settingsElement = settingsElement;
		this.settingsInstance = settingsInstance;
	}
	
	/**
	 * Each setter triggers its own XPath query, so the settings element is searched once per
	 * setting, and settingsElement must not be null.
	 */
	public void execute() throws Exception {
		settingsInstance.setCompanyName(getSettingValueAsString("company_name"));
		settingsInstance.setProjectName(getSettingValueAsString("project_name"));
		settingsInstance.setProjectNumber(getSettingValueAsString("project_number"));
		settingsInstance.setSectionNumber(getSettingValueAsString("section_number"));
		settingsInstance.setWorkStationsProvided(getSettingValueAsString("workstations_provided"));
		settingsInstance.setBacnet(getSettingValueAsBoolean("bacnet"));
		settingsInstance.setWebUI(getSettingValueAsBoolean("web_ui"));
		settingsInstance.setExistingNetworkBackbone(getSettingValueAsBoolean("existing_network_backbone"));
		settingsInstance.setModem(getSettingValueAsBoolean("modem"));
		settingsInstance.setLocationSpecificPrivileges(getSettingValueAsBoolean("location_specific_privileges"));
		settingsInstance.setPneumatics(getSettingValueAsBoolean("pneumatics"));
		settingsInstance.setRetrofit(getSettingValueAsBoolean("retrofit"));
		settingsInstance.setReuse(getSettingValueAsBoolean("reuse"));
		settingsInstance.setAllowDisable(getSettingValueAsBoolean("allow_disable"));
		settingsInstance.setDisablePeriod(getSettingValueAsString("disable_period"));
		settingsInstance.setThermographics(getSettingValueAsBoolean("thermographics"));
		settingsInstance.setEnvironmentalIndex(getSettingValueAsBoolean("environmental_index"));
		settingsInstance.setEnergyReports(getSettingValueAsBoolean("energy_reports"));
		settingsInstance.setLimitBidders(getSettingValueAsBoolean("limit_bidders"));
		settingsInstance.setMetric(getSettingValueAsBoolean("is_metric"));
		settingsInstance.setWap(getSettingValueAsBoolean("wap"));
		settingsInstance.setGraphicProgramming(getSettingValueAsBoolean("graphic_programming"));
		settingsInstance.setWebServices(getSettingValueAsBoolean("web_services"));
		settingsInstance.setCustomReports(getSettingValueAsBoolean("custom_reports"));
		settingsInstance.setCsi2004Format(getSettingValueAsBoolean("is_csi_2004"));
		settingsInstance.setSustainabilityKiosk(getSettingValueAsBoolean("sustainability_kiosk"));
		settingsInstance.setNumberOfKiosks(getSettingValueAsString("number_of_kiosks"));
		settingsInstance.setSizeOfKiosks(getSettingValueAsString("size_of_kiosks"));
		settingsInstance.setTimeSpanGraphicReplay(getSettingValueAsBoolean("time_span_graphic_replay"));
	}

	/**
	 * A missing setting element yields an empty string, but a present element with no value
	 * attribute yields null, so callers can receive either.
	 */
	private String getSettingValueAsString(String settingName) {
		Element setting = getSetting(settingName);
		if(setting != null) {
			return setting.attributeValue("value");
		} else {
			return "";
		}
	}
	
	private boolean getSettingValueAsBoolean(String settingName) {
		Element setting = getSetting(settingName);
		return getBooleanValue(setting);
	}
		
	/**
	 * The relative XPath matches only setting children of settingsElement; when several share a
	 * name, the first in document order is used.
	 */
	private Element getSetting(String name) {
		
		String xpathExpression = "setting[@name='" + name + "']";		
		return (Element) settingsElement.selectSingleNode(xpathExpression);
	}
		
	/**
	 * Only a value of true in any letter case, such as TRUE, gives true; a missing element, a
	 * missing value, or values such as yes or 1 all give false.
	 */
	private boolean getBooleanValue(Element element) {
		if(element != null) {
			String value = element.attributeValue("value");
			if("true".equalsIgnoreCase(value)){				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * getTitle, getName and getErrorMessage all return null for this reader.
	 */
	public String getTitle() {
		return null;
	}

	public String getName() {		
		return null;
	}

	public String getErrorMessage() {
		return null;
	}
}
