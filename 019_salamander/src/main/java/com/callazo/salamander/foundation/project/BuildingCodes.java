/*
 * Keeps a project's building codes in insertion order and finds one by description;
 * getBuildingCodes and iterator both work on the same live list.
 */
package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The building codes of a project.
 */
public class BuildingCodes {
    private final List<BuildingCode> codes = new ArrayList<BuildingCode>();

    public void addBuildingCode(BuildingCode code) {
        codes.add(code);
    }

    /** The code with exactly this description, or null. */
    public BuildingCode getBuildingCode(String description) {
        // A linear scan where the first match wins, so with duplicate descriptions the
        // earliest-added code is returned; codes with a null description are skipped and a null
        // argument matches nothing.
        for (BuildingCode code : codes) {
            if (code.getDescription() != null && code.getDescription().equals(description))
                return code;
        }
        return null;
    }

    public List<BuildingCode> getBuildingCodes() {
        return codes;
    }

    public Iterator<BuildingCode> iterator() {
        return codes.iterator();
    }
}
