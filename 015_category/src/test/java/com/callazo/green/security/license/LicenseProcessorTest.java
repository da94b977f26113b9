/*
 * A licence file of key=value lines for an add-on is written and passed, with the ADDON_LICENSE
 * authority, to decode on the shared LicenseProcessor instance. IOException is expected instead of
 * a decoded result.
 */
package com.callazo.green.security.license;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callazo.green.security.Authority;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An add-on's licence is refused: no licence decodes on this server. */
class LicenseProcessorTest {
    @Test
    void refusesEveryLicence(@TempDir File dir) throws IOException {
        File license = new File(dir, "acme.license");
        Files.write(license.toPath(), "license.type=addon\nlicense.id=acme\n".getBytes());
        assertThrows(IOException.class, () -> LicenseProcessor.getInstance().decode(license, 1, 1, Authority.ADDON_LICENSE));
    }
}
