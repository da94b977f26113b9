package com.callazo.green.core.ui;

/**
 * Helpers for the page URLs of the web UI.
 */
public class URLUtilities {
    private URLUtilities() {
    }

    /**
     * The page name without its JSP suffix: "pump.jsp" gives "pump" (any case of ".jsp"). A name
     * without the suffix, or null, is returned as it is.
     */
    public static String removeJSPSuffix(String page) {
        if (page != null && page.length() >= 4 && page.regionMatches(true, page.length() - 4, ".jsp", 0, 4))
            return page.substring(0, page.length() - 4);
        return page;
    }
}
