/*
 * Lists the project settings that can be requested as boolean properties, spelled as the exact
 * lower-case property names SettingsMap.getValue accepts.
 */
package com.callazo.salamander.renderer.spec.odt.property;

public enum Setting {
    bacnet, 
    web_ui, 
    existing_network_backbone, 
    modem, 
    location_specific_privileges, 
    pneumatics, 
    retrofit, 
    reuse, 
    allow_disable, 
    thermographics, 
    environmental_index, 
    energy_reports, 
    limit_bidders, 
    is_metric, 
    wap, 
    graphic_programming, 
    web_services, 
    custom_reports, 
    is_csi_2004, 
    time_span_graphic_replay, 
    sustainability_kiosk
}
