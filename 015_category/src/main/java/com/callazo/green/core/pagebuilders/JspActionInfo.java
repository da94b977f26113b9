package com.callazo.green.core.pagebuilders;

/**
 * A page of a JSP (or other) file below the webroot.
 */
public class JspActionInfo extends ActionInfo {
    public JspActionInfo(String action, String actionCategory, String actionInstance, String facet, String baseUrl,
              boolean isDefault, String uiType) {
        super(action, actionCategory, actionInstance, facet, baseUrl, isDefault, uiType);
    }
}
