package com.callazo.green.common.foundation.equipment;

/**
 * The classification of a control program's equipment (the kind of controller it is made for).
 */
public class EquipmentClassification {
    private final String name;

    public EquipmentClassification(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
