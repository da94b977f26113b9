package com.callazo.salamander.foundation.project;

/**
 * The help text of an ICE or engineering option; a missing text is empty.
 */
public class IceHelp {
    private final String helpText;

    public IceHelp(String helpText) {
        this.helpText = helpText == null ? "" : helpText;
    }

    public String getHelpText() {
        return helpText;
    }
}
