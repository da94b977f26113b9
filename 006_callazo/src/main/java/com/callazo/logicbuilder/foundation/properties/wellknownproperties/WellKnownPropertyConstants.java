/*
 * Holds one shared WellKnownProperty per well-known property, each made with the name definitions
 * file it under, so WellKnownProperties looks paths up by that name.
 */
package com.callazo.logicbuilder.foundation.properties.wellknownproperties;

/**
 * The well-known properties.
 */
public final class WellKnownPropertyConstants {

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private WellKnownPropertyConstants() {
    }

    /**
     * WellKnownProperty's constructor is package-private, so code outside this package cannot make
     * others.
     */
    public static final WellKnownProperty DISPLAY_NAME = new WellKnownProperty("display-name");
    public static final WellKnownProperty DESCRIPTION = new WellKnownProperty("description");
    public static final WellKnownProperty PROPERTY_PAGE_TEXT = new WellKnownProperty("property-page-text");
    public static final WellKnownProperty HIDDEN_PROPERTY_PAGE_TEXT = new WellKnownProperty("hidden-property-page-text");
    public static final WellKnownProperty ALARM_TEXT = new WellKnownProperty("alarm-text");
    public static final WellKnownProperty ALARM_RETURN_TO_NORMAL_TEXT = new WellKnownProperty("alarm-return-to-normal-text");
    public static final WellKnownProperty EDIT_PRIVILEGE = new WellKnownProperty("edit-privilege");
}
