package com.callazo.green.core.download;

/**
 * A status that limits what may be done with a device's or equipment's parameters, kept as its
 * letter in the equipment's hidden child "~status".
 */
public enum DeviceEquipmentStatus {
    /** Disabled: neither read nor written nor edited. */
    DISABLED_M('M', false, false),
    /** Parameters may be read and edited in the database, not written to the field. */
    READ_EDIT_P('P', true, true),
    /** Read only. */
    READ_ONLY_U('U', true, false),
    /** Read only. */
    READ_ONLY_V('V', true, false);

    private final char letter;
    private final boolean read;
    private final boolean edit;

    DeviceEquipmentStatus(char letter, boolean read, boolean edit) {
        this.letter = letter;
        this.read = read;
        this.edit = edit;
    }

    public boolean canRead() {
        return read;
    }

    public boolean canEdit() {
        return edit;
    }

    /** The status of that letter (any case); null for none or another. */
    public static DeviceEquipmentStatus forLetter(String text) {
        String letterText = text == null ? "" : text.trim().toUpperCase();
        for (DeviceEquipmentStatus status : values()) {
            if (letterText.equals(String.valueOf(status.letter)))
                return status;
        }
        return null;
    }
}
