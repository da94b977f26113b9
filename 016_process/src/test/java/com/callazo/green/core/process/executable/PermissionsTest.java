package com.callazo.green.core.process.executable;

import com.callazo.green.common.foundation.permissions.FromDeviceSummaryMarker;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.core.process.ShellFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionsTest {
    private FieldFixture f;

    @BeforeEach
    void start() throws Exception {
        f = new FieldFixture("permnet", 4451);
    }

    @AfterEach
    void stop() {
        f.stop();
    }

    private void index(String text) {
        f.device.getFieldServices().addFile(94, "index", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void showsTheFirstMarkerOfTheDevicesSummary() throws Exception {
        // Builds a marker for author-7 under the Equipment identity that grants PermitUpload and
        // no other permission, then encodes it with the vendor list v1,v2 into the summary string
        // the command must decode.
        Marker marker = new Marker();
        Manager.setTargetAuthorId(marker, new PermissionsId("author-7"));
        Permissions permissions = new Permissions();
        Manager.setPermission(PermissionsType.PermitUpload, permissions, true);
        Manager.setPermissions(marker, permissions, ProcessIdentity.Equipment);
        String summary = Manager.getEncryptedStringFromDeviceSummaryMarker(new FromDeviceSummaryMarker(new SupportedVendors("v1,v2"), new Marker[]{marker}));
        index("model-name = m\nsummary-marker = " + summary + "\n");
        ShellFixture.Result r = f.at(f.dev, "permissions");
        assertEquals(0, r.status, r.out);
        // Channels come from the vendor list, both author lines show the same id, and Permit
        // Download is false because only PermitUpload was set.
        assertTrue(r.out.contains("Device = " + f.dev + "\nChannels = v1,v2\nAuthor Name = author-7\nPermissions Id = author-7\n"
                + "Permit Upload = true\nPermit Download = false\n"), r.out);
    }

    @Test
    void aDeviceWithoutSummaryOrWithAnAlteredOneIsReported() throws Exception {
        index("model-name = m\n");
        // With no summary-marker key in the index, the command prints a notice instead of an
        // error.
        assertEquals("No permissions found on device.\n", f.at(f.dev, "permissions").out);
        // A summary string that Manager did not produce cannot be read, which gives status -1 and
        // an error message.
        index("summary-marker = AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\n");
        ShellFixture.Result r = f.at(f.dev, "permissions");
        assertEquals(-1, r.status);
        assertTrue(r.out.startsWith("Error getting device permissions! The device summary can't be read"), r.out);
        // A device path with no device behind it fails when file 94 is read, and the message names
        // both the file and the path.
        r = f.at(f.net + "/gone", "permissions");
        assertTrue(r.out.startsWith("Error getting device permissions! Could not read file 94 of " + f.net + "/gone"), r.out);
    }
}
