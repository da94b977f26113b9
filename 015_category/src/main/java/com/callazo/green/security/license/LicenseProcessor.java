package com.callazo.green.security.license;

import com.callazo.green.security.Authority;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads licence files (an add-on's licence and the like). This server holds no licence keys, so
 * no licence decodes: every licence is refused as not licensed.
 */
public class LicenseProcessor {
    private static final LicenseProcessor instance = new LicenseProcessor();

    private LicenseProcessor() {
    }

    public static LicenseProcessor getInstance() {
        return instance;
    }

    /**
     * The licence's properties.
     * @throws IOException always: the licence is not licensed here
     */
    public InputStream decode(File license, int major, int minor, Authority authority) throws IOException {
        throw new IOException("Not licensed: the licence " + license.getName() + " (" + authority + ") cannot be verified on this server");
    }
}
