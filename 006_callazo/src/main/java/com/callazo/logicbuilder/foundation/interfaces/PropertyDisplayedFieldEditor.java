package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

/**
 * A displayed field editor whose fields show properties.
 */
public interface PropertyDisplayedFieldEditor extends DisplayedFieldEditor {

    /**
     * @return what is known about the property at the path, or null when there is no such property.
     */
    PropertyInfo getPropertyInfo(Path path);

    /**
     * @return the value of the property at the path in the value set the editor shows.
     */
    String getPropertyValue(Path path);

    /**
     * Sets the property to a value the user entered in the field.
     *
     * @param changeType the kind of change, handed on to the program's Modifiable
     * @return the error that refuses the value, or null when it was set
     */
    /**
     * Checks the property's value against the rest of the program (beyond its field's rule).
     *
     * @return the error, or null when there is none
     */
    DisplayedFieldError validateGlobalProperty(Path propertyPath);

    /**
     * Sets the property at the path to the value in the value set the editor shows, as a change
     * that can be undone (a program change, not one the user typed: no field rule is applied).
     *
     * @return the error that refuses the value, or null when it was set
     */
    DisplayedFieldError setPropertyValue(Path path, String value);

    /**
     * As setPropertyValue(Path, String), as a change of that type (handed on to the program's
     * Modifiable).
     */
    DisplayedFieldError setPropertyValue(PropertyInfo propertyInfo, Path pathToProperty, String value, int changeType);

    /**
     * @return the field of the editor's page showing the property, or null when there is none.
     */
    PropertyDisplayedField getPropertyDisplayedField(Path path);

    /**
     * @return true when the property is marked read-only for the controller's user.
     */
    boolean hasReadOnlyProperty(Path propertyPath);

    void setReadOnlyProperty(Path propertyPath, boolean isReadOnly);

    /**
     * Told while the edited thing is being written out.
     */
    void setSerializing(boolean serializing);

    /**
     * Checks a field of the page against the rest of the edited thing.
     */
    void validate(PropertyDisplayedField propertyDisplayedField);

    DisplayedFieldError setPropertyValueFromUser(DisplayedField displayedField, PropertyInfo propertyInfo, Path pathToProperty, String newValue, int changeType);
}
