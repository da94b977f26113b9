package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;

import java.util.Locale;

/**
 * The kinds of file users upload to and download from the server, each kept in its own directory
 * below the current system's directory (or the webroot) with the extensions it may have.
 */
public enum CJFileType {
    /** Control programs. */
    program("programs", false, ".equipment", ".logic"),
    /** Graphics (compiled views). */
    view("views", false, ".view", ".jsp"),
    /** Touch screen (BACview and keypad) files. */
    screenfile("screenfiles", false, ".bacview", ".kpd"),
    /** Device drivers. */
    driver("drivers", false, ".driver"),
    /** Archives of the system. */
    archive("archives", false, ".zip"),
    /** Web applications added to the web server. */
    webapp("webapps", true, ".war"),
    /** Sensor calibration tables. */
    calibration("calibration", false, ".csv"),
    /** Equipment report lists. */
    erl("erl", false, ".erl"),
    /** Libraries of equipment definitions. */
    library("library", false, ".library", ".zip"),
    /** The Java time zone updater. */
    tzupdater("tzupdater", true, ".jar"),
    /** Clippings of the controller appliance. */
    aopenclipping("clippings", false, ".clipping"),
    /** Report designs. */
    reportdesign("reportdesigns", false, ".reportdesign", ".xml"),
    /** Permission keys of control programs. */
    permissionskey("permissions", false, ".key");

    private final CJFileHelper helper;

    CJFileType(String directory, boolean belowWebroot, String... extensions) {
        helper = CJFileHelper.create(name(), directory, belowWebroot, extensions);
    }

    /** The helper of the kind's files. */
    public CJFileHelper getHelper() {
        return helper;
    }

    /**
     * The kind of the name (as forms send it, any case).
     * @throws CJException when no kind has that name
     */
    public static CJFileType getType(String name) throws CJException {
        try {
            return valueOf(name.trim().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new CJException("Unknown file type " + name);
        }
    }
}
