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

    /** Controllers of the Carrier channel (CCN protocol). */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_CARRIER = new EquipmentClassification("CARRIER");
    /** Open universal controllers. */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN = new EquipmentClassification("UC_OPEN");
    /** Plant system managers. */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_PSM = new EquipmentClassification("PSM");

    /** Ordinary equipment (the classification a new control program starts with). */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_NORMAL = new EquipmentClassification("NORMAL");

    /** Integrators for the third-party (CCN) network. */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR = new EquipmentClassification("CARRIER_31INTEGRATOR");
}
