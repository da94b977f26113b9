/*
 * Pins down what the common code does when no product licence is installed. TestLicense refuses to
 * list libraries. The equipment-name rule allows at most forty characters. Permissions taken from
 * a library are stamped onto a marker with or without a library author. The stamped helper builds
 * a new Marker on each call, so each assertion sees exactly one setPermissions call.
 */
package com.callazo.salamander.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.salamander.common.validation.EquipmentNameValidationRule;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.project.test.TestLicense;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** What the code does with no product licence installed. */
class LicenceChecksTest {

    @Test
    void withoutLicenceNoLibraryIsLicensed() {
        // getSupportedLibraries throws instead of returning an empty list, and its message names
        // the missing supported licenses.
        SalConnectionException e = assertThrows(SalConnectionException.class,
                () -> new TestLicense().getSupportedLibraries());
        assertTrue(e.getMessage().contains("supported licenses"));
    }

    @Test
    void withoutCarrierChannelEquipmentNamesMayHaveFortyCharacters() {
        EquipmentNameValidationRule rule = new EquipmentNameValidationRule();
        // Forty is the limit: 40 'a' pass and 41 fail.
        char[] forty = new char[40];
        Arrays.fill(forty, 'a');
        assertTrue(rule.isValid(new String(forty)));
        assertFalse(rule.isValid(new String(forty) + "a"));
        // Read right after each failing check: a name that is too long is only a warning, while an
        // empty name is not one.
        assertTrue(rule.isWarning());
        assertFalse(rule.isValid(""));
        assertFalse(rule.isWarning());
    }

    @Test
    void libraryPermissionsAreStampedWithoutLicensedAuthor() {
        Permissions permissions = PermissionsUtility.getPermissions(null);
        // The defaults from getPermissions(null) do not permit editing.
        assertFalse(Manager.isPermitted(PermissionsType.PermitEdit, stamped(permissions, null)));

        // After these four flags are applied, upload and edit are permitted and download is not,
        // as the checks below show.
        PermissionsUtility.applySettingsFromSal(permissions, true, false, false, true);
        Marker marker = stamped(permissions, new PermissionsId("library-author"));
        assertTrue(Manager.isPermitted(PermissionsType.PermitUpload, marker));
        assertTrue(Manager.isPermitted(PermissionsType.PermitEdit, marker));
        assertFalse(Manager.isPermitted(PermissionsType.PermitDownload, marker));
        assertEquals("library-author", marker.getTargetAuthorId().getId());

        // An empty author id is kept as given and reads back unchanged from the marker.
        Marker withoutLibraryAuthor = stamped(permissions, new PermissionsId(""));
        assertEquals("", withoutLibraryAuthor.getTargetAuthorId().getId());
    }

    /**
     * Stamps the permissions onto a new Marker for equipment, with no source author (null) and the
     * given library author, so no earlier stamp carries over.
     */
    private static Marker stamped(Permissions permissions, PermissionsId libraryAuthor) {
        Marker marker = new Marker();
        PermissionsUtility.setPermissions(marker, null, libraryAuthor, permissions, ProcessIdentity.Equipment);
        return marker;
    }
}
