package com.callazo.logicbuilder.foundation.resources;

/**
 * The kinds of resource a program keeps.
 */
public class ResourceTypeConstants {
    /** A file of the program (an image, for example). */
    public static final int FILE = 0;

    /**
     * The texts of one language: "key=text" lines, for the "@key" values of the program's
     * localized fields; its file name's suffix names the language (see LocaleSuffixHelper).
     */
    public static final int INTERNATIONALIZATION_FILE = 1;

    private ResourceTypeConstants() {
    }
}
