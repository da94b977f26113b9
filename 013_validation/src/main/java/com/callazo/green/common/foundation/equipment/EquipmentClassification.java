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

    /** The resource key of the name shown to the user (in the compile type menu, say). */
    public String getDisplayNameKey() {
        return "equipment-classification-" + name.toLowerCase(java.util.Locale.ROOT);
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

    /** ZN controllers (a limit of 700 counted microblocks, signed OCL only). */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_ZN = new EquipmentClassification("ZN");

    /** UNI controllers (a clock, a setpoint and its zone input required). */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_UNI = new EquipmentClassification("UNI");

    /** The secured setting (of the logic builder) that names the classifications the licence adds. */
    public static final String LICENSE_KEY = "equipment-classifications";

    /** The resource key of the name of a classification that is none of the known ones. */
    public static final String UNKNOWN_CLASSIFICATION_RESOURCE_KEY = "equipment-classification-unknown";

    /**
     * The classifications a user may give a program: NORMAL, ZN and UNI, and those the licence
     * adds (by serialization key, comma separated, in the secured setting LICENSE_KEY).
     * @param licensed the licence's setting, or null without one
     */
    public static java.util.List<EquipmentClassification> getAllForMenu(String licensed) {
        java.util.List<EquipmentClassification> classifications = new java.util.ArrayList<EquipmentClassification>();
        classifications.add(EQUIPMENT_CLASSIFICATION_NORMAL);
        classifications.add(EQUIPMENT_CLASSIFICATION_ZN);
        classifications.add(EQUIPMENT_CLASSIFICATION_UNI);
        if (licensed != null) {
            for (String key : licensed.split(",")) {
                EquipmentClassification classification = getEquipmentClassificationFromSerializationKey(key.trim(), false);
                if (classification != null && !classifications.contains(classification))
                    classifications.add(classification);
            }
        }
        return classifications;
    }

    /** True for plant system managers. */
    public boolean isPSM() {
        return this == EQUIPMENT_CLASSIFICATION_PSM;
    }

    /** True for the classifications of the Carrier channel's controllers (CARRIER and its CCN integrator). */
    public boolean isFromCarrierChannel() {
        return this == EQUIPMENT_CLASSIFICATION_CARRIER || this == EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR;
    }

    /*
     * The numeric values and serialization keys below are only read back by the code that writes
     * them (the native file's "equipment_classification" value and "compile-type" key, and
     * conditional fields).
     */

    /** The known classifications; the position of each is its numeric value. */
    private static final EquipmentClassification[] KNOWN_CLASSIFICATIONS = {
        EQUIPMENT_CLASSIFICATION_NORMAL,
        EQUIPMENT_CLASSIFICATION_CARRIER,
        EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN,
        EQUIPMENT_CLASSIFICATION_PSM,
        EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR,
        EQUIPMENT_CLASSIFICATION_ZN,
        EQUIPMENT_CLASSIFICATION_UNI,
    };

    /** @return the numeric value of this classification, or -1 for one that is not known. */
    public int getValue() {
        for (int i = 0; i < KNOWN_CLASSIFICATIONS.length; i++) {
            if (KNOWN_CLASSIFICATIONS[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /** @return the numeric value as written in files. */
    public String getValueAsString() {
        return Integer.toString(getValue());
    }

    /** @return the classification with the given numeric value, or null when none has it. */
    public static EquipmentClassification getEquipmentClassificationFromValue(int value) {
        if (value < 0 || value >= KNOWN_CLASSIFICATIONS.length) {
            return null;
        }
        return KNOWN_CLASSIFICATIONS[value];
    }

    /**
     * @return the classification whose numeric value is written in the given text.
     * @throws IllegalArgumentException if the text is no number or no known classification has it
     */
    public static EquipmentClassification getEquipmentClassificationFromValue(String value) {
        EquipmentClassification classification = null;
        if (value != null) {
            try {
                classification = getEquipmentClassificationFromValue(Integer.parseInt(value.trim()));
            }
            catch (NumberFormatException e) {
                // reported below
            }
        }
        if (classification == null) {
            throw new IllegalArgumentException("Not an equipment classification value: " + value);
        }
        return classification;
    }

    /** @return the key the classification is written under in files: its name. */
    public String getSerializationKey() {
        return name;
    }

    /**
     * @param defaultToNormal whether a missing or unknown key gives the normal classification
     *                        (files written before the key existed have none); otherwise it gives null
     * @return the known classification with the given key
     */
    public static EquipmentClassification getEquipmentClassificationFromSerializationKey(String key, boolean defaultToNormal) {
        for (EquipmentClassification classification : KNOWN_CLASSIFICATIONS) {
            if (classification.getSerializationKey().equals(key)) {
                return classification;
            }
        }
        return defaultToNormal ? EQUIPMENT_CLASSIFICATION_NORMAL : null;
    }
}
