package com.callazo.salamander.foundation.project;

/**
 * The program specification text of an ICE or engineering option; a missing text is empty.
 */
public class ProgramSpec {
    private final String programSpecText;

    public ProgramSpec(String programSpecText) {
        this.programSpecText = programSpecText == null ? "" : programSpecText;
    }

    public String getProgramSpecText() {
        return programSpecText;
    }
}
