package com.callazo.green.common;

import java.util.regex.Pattern;

/**
 * Reference names: the names of nodes, the last element of a node's path. A reference name holds
 * only lower-case letters, digits and underscores, starts with a letter or an underscore and is at
 * most MAX_LENGTH long; a global one (known throughout the tree) starts with '#'. The constants are
 * reference names the server gives nodes of its own.
 */
public class RefName {
    public static final int MAX_LENGTH = 32;

    private static final Pattern NAME = Pattern.compile("#?[a-z_][a-z0-9_]*");

    public static final String REPORTS = "~reports";
    public static final String EVENT_CATEGORIES = "#eventcategories";
    public static final String TREND_CATEGORIES = "#trendcategories";
    public static final String DB_TRENDS = "trends";
    public static final String COLORTREND = "colortrend";
    public static final String ACTIONS = "~actions";
    public static final String DEFAULT_ACTIONS_VIEWS = "~default_actions_views";
    /** The driver of a device: the equipment directly below it that drives it. */
    public static final String DRIVER = "driver";

    private RefName() {
    }

    /**
     * Checks a new reference name.
     * @throws CJDataValueException when it is empty, too long or holds other characters
     */
    public static void validate(String name) throws CJDataValueException {
        if (name == null || name.isEmpty())
            throw new CJDataValueException("A reference name cannot be empty");
        if (name.length() > MAX_LENGTH)
            throw new CJDataValueException("The reference name \"" + name + "\" is longer than " + MAX_LENGTH + " characters");
        if (!NAME.matcher(name).matches())
            throw new CJDataValueException("The reference name \"" + name + "\" may hold only lower-case letters, digits and underscores and must start with a letter or an underscore");
    }

    /** Whether the name is a global one (starts with '#'). */
    public static boolean isGlobal(String name) {
        return name != null && name.startsWith("#");
    }
}
