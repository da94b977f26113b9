/*
 * Adds no state or behaviour to ActionInfo; its constructor passes all seven arguments unchanged
 * to the superclass.
 */
package com.callazo.green.core.pagebuilders;

/**
 * A page given by its URL alone.
 */
public class SimpleActionInfo extends ActionInfo {
    public SimpleActionInfo(String action, String actionCategory, String actionInstance, String facet, String baseUrl,
              boolean isDefault, String uiType) {
        super(action, actionCategory, actionInstance, facet, baseUrl, isDefault, uiType);
    }
}
