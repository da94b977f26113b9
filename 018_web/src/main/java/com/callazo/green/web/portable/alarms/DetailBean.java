/*
 * Carries one alarm's display values from AlarmManager.outputDetails to the detail page;
 * DetailRequestServlet stores it in the session under 'alarmdetail'. It only holds values and
 * hands them back, with no checks or conversions.
 */
package com.callazo.green.web.portable.alarms;

import com.callazo.green.web.portable.navigation.OptionLink;

/**
 * This bean is used to package up the information to be displayed on the
 * Small Text alarm details page.
 */
public class DetailBean {
    private String categoryName;

    private String templateName;

    /**
     * AlarmManager sets this to true only when it fills sourceLink; when it sets false it fills
     * sourceText instead, so only one of the two source fields is filled.
     */
    private boolean navigableLink = false;

    private OptionLink sourceLink;

    private String sourceText;

    /**
     * AlarmManager stores the state text here already upper-cased.
     */
    private String stateText;

    private String timestampDisplay;

    /**
     * Filled from FormattedEventRecord.createToDoString for the shown record.
     */
    private String toDoDisplay;

    private String shortText;

    /**
     * Filled only when textExtended is true; otherwise left null.
     */
    private String longText;

    private boolean textExtended;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public boolean isNavigableLink() {
        return navigableLink;
    }

    public void setNavigableLink(boolean navigableLink) {
        this.navigableLink = navigableLink;
    }

    public String getSourceText() {
        return sourceText;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public OptionLink getSourceLink() {
        return sourceLink;
    }

    public void setSourceLink(OptionLink sourceLink) {
        this.sourceLink = sourceLink;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public String getTimestampDisplay() {
        return timestampDisplay;
    }

    public void setTimestampDisplay(String timestampDisplay) {
        this.timestampDisplay = timestampDisplay;
    }

    public String getToDoDisplay() {
        return toDoDisplay;
    }

    public void setToDoDisplay(String toDoDisplay) {
        this.toDoDisplay = toDoDisplay;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public boolean isTextExtended() {
        return textExtended;
    }

    public void setTextExtended(boolean textExtended) {
        this.textExtended = textExtended;
    }
}
