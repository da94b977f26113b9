package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;

import java.io.File;

/**
 * What a control program file says about itself: its author, from the signed permissions marker
 * the file carries.
 */
public class EquipmentInfo {
    /** The file is not a control program the server can read. */
    public static class InvalidEquipmentException extends CJException {
        public InvalidEquipmentException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final File file;
    private final Marker marker;

    /** @throws InvalidEquipmentException when the file is missing or carries no valid signed marker */
    public EquipmentInfo(File file) throws InvalidEquipmentException {
        this.file = file;
        try {
            marker = Manager.getPermissionsMarkerFromFile(file, ProcessIdentity.Equipment);
        } catch (PermissionsException e) {
            throw new InvalidEquipmentException("Not a readable control program: " + file, e);
        }
    }

    public File getFile() {
        return file;
    }

    /** The name of the program's author; "" when its marker names none. */
    public String getAuthorName() {
        String name = marker == null ? null : marker.getAuthorName();
        return name == null ? "" : name;
    }
}
