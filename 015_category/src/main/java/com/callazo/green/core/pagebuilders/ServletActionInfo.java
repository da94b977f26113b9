package com.callazo.green.core.pagebuilders;

/**
 * A page made by a servlet at its URL.
 */
public class ServletActionInfo extends ActionInfo {
    public ServletActionInfo(String action, String actionCategory, String actionInstance, String facet, String baseUrl,
              boolean isDefault, String uiType) {
        super(action, actionCategory, actionInstance, facet, baseUrl, isDefault, uiType);
    }
}
