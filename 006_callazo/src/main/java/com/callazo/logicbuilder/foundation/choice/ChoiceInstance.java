package com.callazo.logicbuilder.foundation.choice;

/**
 * One allowed value with the language key of its name; with no key its text is the value itself.
 */
public class ChoiceInstance implements Choice {
    private final String displayText;
    private final String resourceKey;
    private final String value;

    /**
     * @param displayText the text shown for it, or null to show the name under the resource key
     *                    (or, without one, the value)
     */
    public ChoiceInstance(String displayText, String resourceKey, String value) {
        this.displayText = displayText;
        this.resourceKey = resourceKey;
        this.value = value;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        if (displayText != null)
            return displayText;
        return resourceKey != null ? resourceKey : value;
    }
}
