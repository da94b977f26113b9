package com.callazo.salamander.common;

import org.dom4j.Element;

/**
 * Helpers over a view source document ("source.cjv"). In the view files of this tree the root
 * element "view" (in the view-source namespace, or in none) is the view's one screen: it holds
 * the controls, whose attributes name the microblocks they show by expression paths such as
 * "zone_temp/present_value".
 */
public class CJVUtility {

    private static final String SCREEN_ELEMENT = "view";

    private CJVUtility() {
    }

    /** The screen of the view whose source root is given; null for no root or one that is no view. */
    public static Element getScreenElement(Element cjvRoot) {
        if (cjvRoot == null || !SCREEN_ELEMENT.equals(cjvRoot.getName()))
            return null;
        return cjvRoot;
    }

    /**
     * The microblock an expression path starts from: the trimmed text before the first "/", or the
     * whole text when it has none. An absolute path ("/...") names no microblock and gives "", as
     * does null.
     */
    public static String getMicroblockNameFromExpression(String expression) {
        if (expression == null)
            return "";
        String path = expression.trim();
        int slash = path.indexOf('/');
        return (slash < 0 ? path : path.substring(0, slash)).trim();
    }
}
