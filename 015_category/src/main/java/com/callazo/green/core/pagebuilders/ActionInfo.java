package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.auth.IOperator;

import java.io.File;

/**
 * Where a page of the web UI shows: the UI type, action, action category, action instance and
 * facet it is the page of, its display name, the URL of its page (relative to the webroot) and
 * whether it is the default page of its action, hidden or disabled. The values can also be read
 * and set by number (see get and set): 0 UI type, 1 action, 2 category, 3 display name,
 * 4 instance, 5 facet, 6 base URL, 7 default.
 */
public abstract class ActionInfo {
    public static final int UI_TYPE = 0;
    public static final int ACTION = 1;
    public static final int ACTION_CATEGORY = 2;
    public static final int DISPLAY_NAME = 3;
    public static final int ACTION_INSTANCE = 4;
    public static final int FACET = 5;
    public static final int BASE_URL = 6;
    public static final int DEFAULT = 7;

    private final String[] values = new String[8];
    private boolean hidden;
    private boolean disabled;
    private ActionSetFileInfo fileInfo;

    protected ActionInfo(String action, String actionCategory, String actionInstance, String facet, String baseUrl,
                         boolean isDefault, String uiType) {
        values[UI_TYPE] = uiType;
        values[ACTION] = action;
        values[ACTION_CATEGORY] = actionCategory;
        values[ACTION_INSTANCE] = actionInstance;
        values[FACET] = facet;
        values[BASE_URL] = baseUrl;
        values[DEFAULT] = Boolean.toString(isDefault);
    }

    /** The value of the number (see the class comment). */
    public String get(int index) {
        return values[index];
    }

    public void set(int index, String value) {
        values[index] = value;
    }

    public String getUiType() {
        return values[UI_TYPE];
    }

    public String getAction() {
        return values[ACTION];
    }

    public void setAction(String action) {
        values[ACTION] = action;
    }

    public String getActionCategory() {
        return values[ACTION_CATEGORY];
    }

    public void setActionCategory(String actionCategory) {
        values[ACTION_CATEGORY] = actionCategory;
    }

    public String getActionInstance() {
        return values[ACTION_INSTANCE];
    }

    public void setActionInstance(String actionInstance) {
        values[ACTION_INSTANCE] = actionInstance;
    }

    public String getFacet() {
        return values[FACET];
    }

    public void setFacet(String facet) {
        values[FACET] = facet;
    }

    /** The display name; the instance's name when none was set. */
    public String getDisplayName() {
        return values[DISPLAY_NAME] != null ? values[DISPLAY_NAME] : values[ACTION_INSTANCE];
    }

    public void setDisplayName(String displayName) {
        values[DISPLAY_NAME] = displayName;
    }

    public String getBaseUrl() {
        return values[BASE_URL];
    }

    public void setBaseUrl(String baseUrl) {
        values[BASE_URL] = baseUrl;
    }

    public boolean isDefault() {
        return Boolean.parseBoolean(values[DEFAULT]);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Disabled when set so, or when there is no page to show. */
    public boolean isDisabled() {
        return disabled || values[BASE_URL] == null;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** The file the information was read from; null when it was made in memory. */
    public ActionSetFileInfo getFileInfo() {
        return fileInfo;
    }

    void setFileInfo(ActionSetFileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    /** The server-relative URI of the page ("/" and the base URL); null when there is no page. */
    public String getRelativeUri(IOperator operator, String uiType) {
        String url = getBaseUrl();
        if (url == null)
            return null;
        url = url.replace('\\', '/');
        return url.startsWith("/") || url.contains("://") ? url : "/" + url;
    }

    /** Whether the page's document is there: a file below the webroot. */
    public boolean checkActionInfoExistence(IOperator operator, String uiType) {
        String url = getBaseUrl();
        if (url == null)
            return false;
        int query = url.indexOf('?');
        return new File(CJProduct.getWebrootDir(), query < 0 ? url : url.substring(0, query)).exists();
    }

    /** Equal when all the values (see the class comment) are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ActionInfo && java.util.Arrays.equals(values, ((ActionInfo) o).values);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return getUiType() + ":" + getAction() + "/" + getActionCategory() + "/" + getActionInstance() + "/" + getFacet() + " -> " + getBaseUrl();
    }
}
