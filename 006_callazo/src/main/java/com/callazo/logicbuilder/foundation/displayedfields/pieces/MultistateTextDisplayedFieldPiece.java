package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.text.MessageFormat;

/**
 This is a property displayed field piece that will create a displayed field of the type Multistate Text i.e.
 the displayed field created by this piece type should read a sensor and show the text on the appropriate state of that
 sensor.
 */
public class MultistateTextDisplayedFieldPiece extends PropertyDisplayedFieldPiece {

    private Path sensorPath;
    private String enabledStatePathPattern;
    private String enableSensorStateTextTargetFullPath;

    public MultistateTextDisplayedFieldPiece(Path propertyPath, EditorType editorType, Object editorHint, String helpID, boolean isDesignTimeEditableOnly, boolean isValueSetOverridable, boolean isReadOnlyMarkable, DisplayedFieldRule overriddenRule, EditorType overrideRuleEditorType, Path sensorPath, String enabledStatePathPattern, String enableSensorStateTextTargetFullPath) {
        // The custom class is always null here. This class overrides createKnownDisplayedField, so
        // the base class's class-loading path is never used.
        super(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType, null);
        this.sensorPath = sensorPath;
        this.enableSensorStateTextTargetFullPath = enableSensorStateTextTargetFullPath;
        this.enabledStatePathPattern = enabledStatePathPattern;
    }

    /**
     * Copies share the Path objects and keep all three sensor-related settings.
     */
    public EditorDefinitionPiece copy(boolean deepCopy) {
        return new MultistateTextDisplayedFieldPiece(propertyPath, editorType, editorHint, helpID,
                isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule,
                overrideRuleEditorType, sensorPath, enabledStatePathPattern, enableSensorStateTextTargetFullPath);
    }

    @Override protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo) {
        return new MultistateTextDisplayedField(propertyDisplayedFieldEditor, propertyInfo,
                propertyPath, editorType, editorHint, this, determineRule(propertyInfo));
    }

    /**
     @return the path of the sensor that has the states that map to text shown in this field
     */
    public Path getSensorPath() {
        return sensorPath;
    }

    public String getEnabledStatePathPattern() {
        return enabledStatePathPattern;
    }

    public String getEnableSensorStateTextTargetFullPath() {
        return enableSensorStateTextTargetFullPath;
    }

    /**
     Creates a path object from the supplied enabledStatePathPattern, with the index filled into the pattern.
     @param index - index of the string to be added into the string pattern
     @return a path object for the enabled state at the index, or null if there is no pattern
     @see com.callazo.logicbuilder.foundation.properties.PathInstance#createPathObjectFromFullPath(String)
     */
    public Path getEnabledStatePath(int index) {
        // With no pattern there is no per-state path; callers can test hasEnabledStatePath first.
        if(enabledStatePathPattern == null) return null;

        // MessageFormat treats a single quote as the start of quoted text, so literal apostrophes
        // must be doubled. For example, "a'b{0}" becomes "a''b{0}" and formats with index 3 as
        // "a'b3".
        String pattern = enabledStatePathPattern.replace("'", "''"); // must replace single quote with 2 single quotes
        // The index is formatted as a locale number, so large values can gain grouping separators,
        // for example 1234 as "1,234" in an English locale.
        String path = MessageFormat.format(pattern,index);
        return PathInstance.createPathObjectFromFullPath(path);
    }

    public boolean hasEnabledStatePath() {
        return enabledStatePathPattern != null;
    }
}
