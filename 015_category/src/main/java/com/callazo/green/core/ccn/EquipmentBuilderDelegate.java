package com.callazo.green.core.ccn;

import java.util.List;

/**
 * The equipment builder: the program that makes equipment (control programs and pages) for CCN
 * devices from the equipment libraries. It is a program of its own that this server starts (see
 * SetupPageContext); this server ships none, so it is never ready.
 */
public class EquipmentBuilderDelegate {
    /** Manages the equipment libraries the builder has loaded. */
    public interface LibraryClient {
        /** The names of the loaded libraries. @throws IllegalStateException when the builder is not running */
        List<String> getCurrentLibraries();

        /**
         * Loads the library file into the builder.
         * @param replace whether a loaded library of the same name is replaced
         * @return whether it was loaded
         * @throws IllegalStateException when the builder is not running
         */
        boolean addLibrary(String libraryPath, java.util.Locale locale, boolean replace);
    }

    /** Makes equipment of BACnet devices up to date from the libraries. */
    public interface BacnetClient {
        /**
         * The files of the libraries' latest versions for the current files given (each may be
         * null).
         * @throws com.callazo.green.common.CJException when the builder cannot make them
         * @throws IllegalStateException when the builder is not running
         */
        GeneratedEngineeringFiles updateEquipment(java.io.File equipment, java.io.File defaultView, java.io.File bacview,
                                                  java.io.File driver) throws com.callazo.green.common.CJException;
    }

    private EquipmentBuilderDelegate() {
    }

    /**
     * Checks that the builder runs.
     * @throws CcnDiscoveryException FAILED_EQ_BUILDER_START_UP when it does not
     */
    public static void isReady() throws CcnDiscoveryException {
        if (!SetupPageContext.isEquipmentBuilderReady())
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.FAILED_EQ_BUILDER_START_UP);
    }

    private static boolean running() {
        try {
            return SetupPageContext.isEquipmentBuilderReady();
        } catch (CcnDiscoveryException e) {
            return false;
        }
    }

    /** A client of the builder's equipment updates; its calls fail while the builder does not run. */
    public static BacnetClient createBacnetClient() {
        return new BacnetClient() {
            public GeneratedEngineeringFiles updateEquipment(java.io.File equipment, java.io.File defaultView, java.io.File bacview,
                                                             java.io.File driver) {
                if (!running())
                    throw new IllegalStateException("The equipment builder is not running");
                return new GeneratedEngineeringFiles(null, null, null, null);
            }
        };
    }

    /** A client of the builder's libraries; its calls fail while the builder does not run. */
    public static LibraryClient createLibraryClient() {
        return new LibraryClient() {
            public List<String> getCurrentLibraries() {
                if (!running())
                    throw new IllegalStateException("The equipment builder is not running");
                return java.util.Collections.emptyList();
            }

            public boolean addLibrary(String libraryPath, java.util.Locale locale, boolean replace) {
                if (!running())
                    throw new IllegalStateException("The equipment builder is not running");
                return false;
            }
        };
    }
}
