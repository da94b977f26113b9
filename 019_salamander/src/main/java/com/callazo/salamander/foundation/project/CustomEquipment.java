package com.callazo.salamander.foundation.project;

/**
 * Equipment the user describes alone, with no definition in a library: type "custom", no ICEs.
 */
public class CustomEquipment extends Equipment {

    public CustomEquipment() {
        super("Custom Equipment", "custom", "");
    }

    @java.lang.Override
    public boolean isPredefined() {
        return false;
    }
}
