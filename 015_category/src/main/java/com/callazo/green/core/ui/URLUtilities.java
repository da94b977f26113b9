package com.callazo.green.core.ui;

/**
 * Helpers for the page URLs of the web UI.
 */
public class URLUtilities {
    private URLUtilities() {
    }

    /**
     * The URL of an action's page: a page given as an absolute path ("/...") stays, any other is
     * taken in the action's directory; ".jsp" is added when the page has no suffix of its own.
     * For example "view" in "/_common/lvl5/actions" gives "/_common/lvl5/actions/view.jsp".
     */
    public static String buildJSPURL(String page, String directory, UserSession session) {
        String url = page.trim();
        if (!url.startsWith("/")) {
            String dir = directory == null ? "" : directory.trim();
            url = (dir.isEmpty() ? "/" : dir.endsWith("/") ? dir : dir + "/") + url;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (name.indexOf('.') < 0 && url.indexOf('?') < 0)
            url += ".jsp";
        return url;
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
