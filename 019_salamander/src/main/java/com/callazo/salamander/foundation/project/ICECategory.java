package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of ICEs (selectable items) of an equipment. In a single-select category choosing one
 * ICE clears the others.
 */
public class ICECategory extends Instance {
    private final Equipment equipment;
    private final boolean multiSelect;
    private final boolean showInSpec;
    private final boolean showInEngineering;
    private final List<ICE> ices = new ArrayList<ICE>();

    public ICECategory(Equipment equipment, String referenceName, String displayName, boolean multiSelect,
                       boolean showInSpec, boolean showInEngineering) {
        this.equipment = equipment;
        setReferenceName(referenceName);
        setDisplayName(displayName);
        this.multiSelect = multiSelect;
        this.showInSpec = showInSpec;
        this.showInEngineering = showInEngineering;
    }

    public Equipment getEquipment() {
        return equipment;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isShowInSpec() {
        return showInSpec;
    }

    public boolean isShowInEngineering() {
        return showInEngineering;
    }

    public void addIce(ICE ice) {
        ices.add(ice);
    }

    public List<ICE> getIces() {
        return ices;
    }

    /** Unselects every selected ICE of the category; what they included is released. */
    public void clearSelection() {
        for (ICE ice : ices) {
            if (ice.isSelected())
                ice.setSelection(false, true);
        }
    }

    /** The selected ICEs; with includeIncluded also those included through another ICE's link. */
    public List<ICE> getSelectedIces(boolean includeIncluded) {
        List<ICE> selected = new ArrayList<ICE>();
        for (ICE ice : ices) {
            if (ice.isSelected() || (includeIncluded && ice.isIncluded()))
                selected.add(ice);
        }
        return selected;
    }
}
