/*
 * Copies a project's boolean settings into a lookup keyed by Setting, so a renderer can fetch any
 * of them by property name. The constructor reads every getter once, and getValue serves later
 * requests from that copy, so later changes to the Settings are not seen.
 */
package com.callazo.salamander.renderer.spec.odt.property;

import com.callazo.salamander.foundation.project.Settings;

import java.util.HashMap;

public class SettingsMap implements BooleanPropertyMap {
    private HashMap<Setting, Boolean> booleanMap;
    
    /**
     * A null settings argument fails with NullPointerException on the first getter call in
     * buildMapFromSettings.
     */
    public SettingsMap(Settings settings) {
        booleanMap = new HashMap<Setting, Boolean>(); 
        buildMapFromSettings(settings);
    }
    
    @Override
    public boolean getValue(String propertyName) {
        // Names must match a Setting constant exactly, e.g. "is_metric", not "isMetric". An
        // unknown name makes valueOf throw IllegalArgumentException, and a constant with no put
        // below would make the unboxing throw NullPointerException.
        return booleanMap.get(Setting.valueOf(propertyName)).booleanValue(); 
    }
    
    private void buildMapFromSettings(Settings settings) {
        booleanMap.put(Setting.bacnet, settings.isBacnet());
        booleanMap.put(Setting.web_ui, settings.isWebUI());
        booleanMap.put(Setting.existing_network_backbone, settings.isExistingNetworkBackbone());
        booleanMap.put(Setting.modem, settings.isModem());
        booleanMap.put(Setting.location_specific_privileges, settings.isLocationSpecificPrivileges());
        booleanMap.put(Setting.pneumatics, settings.isPneumatics());
        booleanMap.put(Setting.retrofit, settings.isRetrofit());
        booleanMap.put(Setting.reuse, settings.isReuse());
        booleanMap.put(Setting.allow_disable, settings.isAllowDisable());
        booleanMap.put(Setting.thermographics, settings.isThermographics());
        
        booleanMap.put(Setting.environmental_index, settings.isEnvironmentalIndex()); 
        
        booleanMap.put(Setting.energy_reports, settings.isEnergyReports());
        booleanMap.put(Setting.limit_bidders, settings.isLimitBidders());
        
        booleanMap.put(Setting.is_metric, settings.isMetric()); 
        
        booleanMap.put(Setting.wap, settings.isWap());
        booleanMap.put(Setting.graphic_programming, settings.isGraphicProgramming());
        booleanMap.put(Setting.web_services, settings.isWebServices());
        booleanMap.put(Setting.custom_reports, settings.isCustomReports());
        
        // Key and getter are named differently here, so this pairing is kept only by this line.
        booleanMap.put(Setting.is_csi_2004, settings.isCsi2004Format());
        
        booleanMap.put(Setting.time_span_graphic_replay, settings.isTimeSpanGraphicReplay());
        booleanMap.put(Setting.sustainability_kiosk, settings.isSustainabilityKiosk());
    }
}
