package com.callazo.salamander.common.license;

import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

/**
 * Tells which libraries the product licence allows to open (their licence ids).
 */
public interface LicensePreferences {

    /** @throws SalConnectionException when the licensed libraries can't be found */
    public List<String> getSupportedLibraries() throws SalConnectionException;
}
