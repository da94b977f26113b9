package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.hardcoded.HardCodedPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldPieceInterface;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.NoRule;
import com.callazo.logicbuilder.foundation.validation.displayedfields.ObjectIDRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.List;

/**
 This is a property displayed field piece that will create a displayed field for a property of an object instance.
 A custom displayed field class may be given, which is loaded by name and must be a HardCodedPropertyDisplayedField.
 @see com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField
 */
public class PropertyDisplayedFieldPiece extends AbstractDisplayedFieldPiece implements PathableDisplayedFieldPiece, PropertyDisplayedFieldPieceInterface {

    /**
     * These fields are protected so subclasses can pass them all back into their constructors in
     * copy.
     */
    protected Path propertyPath;
    protected EditorType editorType;
    protected Object editorHint;
    protected boolean isDesignTimeEditableOnly;
    protected String helpID;

    protected boolean isValueSetOverridable;
    protected boolean isReadOnlyMarkable;

    protected DisplayedFieldRule overriddenRule;
    protected EditorType overrideRuleEditorType;
    private String customDisplayedFieldClass;

    public PropertyDisplayedFieldPiece(Path propertyPath, EditorType editorType, Object editorHint, String helpID, boolean isDesignTimeEditableOnly, boolean isValueSetOverridable, boolean isReadOnlyMarkable, DisplayedFieldRule overriddenRule, EditorType overrideRuleEditorType, String customDisplayedFieldClass) {
        this.helpID = helpID;
        this.propertyPath = propertyPath;
        this.editorType = editorType;
        this.editorHint = editorHint;
        this.isDesignTimeEditableOnly = isDesignTimeEditableOnly;
        this.isValueSetOverridable = isValueSetOverridable;
        this.isReadOnlyMarkable = isReadOnlyMarkable;
        this.overriddenRule = overriddenRule;
        this.overrideRuleEditorType = overrideRuleEditorType;

        this.customDisplayedFieldClass = customDisplayedFieldClass;

    }

    /**
     * A property piece is a leaf in the piece tree; the returned empty list is immutable.
     */
    public List<EditorDefinitionPiece> getChildPieces() {
        return Collections.emptyList();
    }

    /**
     * Change the editor type that determines how the value of the property is shown
     * @param editorType the new editor type that determines how the property is shown
     */
    public void setEditorType(EditorType editorType) { this.editorType = editorType; }

    /**
     Get the editor type that determines how the value of the property is shown in the UI.
     @return the editor type
     @see EditorType
     */
    public EditorType getEditorType() { return editorType; }

    /**
     @return the editor hint for the property editor
     @see EditorType
     */
    public Object getEditorHint() {
        return editorHint;
    }

    public void setEditorHint(Object editorHint) {
        this.editorHint = editorHint;
    }

    /**
     @return true if this field is editable only in design time (as opposed to run time)
     */
    public boolean isDesignTimeEditableOnly() {
        return isDesignTimeEditableOnly;
    }

    /**
     Create the actual displayed field.
     @param displayedFieldEditor the displayed field editor for this editor
     @param valueSetIdentifier the value set for this field if any.
     </p>
     NOTE: if the property can't be found then the <code>getPropertyInfo</code> method in the <code>PropertyDisplayedFieldEditor</code>
     returns null, and an <code>UnknownPropertyDisplayedField</code> is returned instead.
     @return the actual displayed field
     @see PropertyDisplayedFieldEditor#getPropertyInfo(Path)
     @see com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField
     @see UnknownPropertyDisplayedField
     */
    public DisplayedField getDisplayedField(DisplayedFieldEditor displayedFieldEditor, ValueSetIdentifier valueSetIdentifier) {
        // The editor must be a PropertyDisplayedFieldEditor, or this cast throws
        // ClassCastException.
        PropertyDisplayedFieldEditor propertyDisplayedFieldEditor = (PropertyDisplayedFieldEditor)displayedFieldEditor;

        PropertyInfo propertyInfo = propertyDisplayedFieldEditor.getPropertyInfo(propertyPath);

        // An unknown property still produces a field, so this path never returns null; only
        // createKnownDisplayedField can.
        if(propertyInfo == null)
            return new UnknownPropertyDisplayedField(propertyDisplayedFieldEditor, propertyPath, editorType, editorHint, this);

        return createKnownDisplayedField(propertyDisplayedFieldEditor, propertyInfo);
    }


    protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo) {

        // Without a custom class name the standard PropertyDisplayedField is used.
        if(customDisplayedFieldClass == null)
            return new PropertyDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, this, determineRule(propertyInfo));

        try {
            // The class is loaded through this class's own loader. It needs an accessible
            // no-argument constructor and must be a HardCodedPropertyDisplayedField.
            final Class<?> loadedClass = getClass().getClassLoader().loadClass(customDisplayedFieldClass);
            final Object instance = loadedClass.newInstance();
            HardCodedPropertyDisplayedField hardCodedDisplayedField = (HardCodedPropertyDisplayedField) instance;
            hardCodedDisplayedField.initialize(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType,
                    editorHint,this, determineRule(propertyInfo));
            return hardCodedDisplayedField;
        } catch(Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    protected DisplayedFieldRule determineRule(PropertyInfo propertyInfo) { return determineRule(propertyInfo, propertyPath, overriddenRule); }

    /**
     * Priority: the overridden rule, then the property's own rule for the "value" attribute, then
     * ObjectIDRule for "object-instance-number", otherwise NoRule.SINGLETON. The result is never
     * null.
     */
    public static DisplayedFieldRule determineRule(PropertyInfo propertyInfo, Path propertyPath, DisplayedFieldRule overriddenRule) {
        if(overriddenRule != null)
            return overriddenRule;

        DisplayedFieldRule rule = null;

        // The path must be non-null; the string literal is on the left so a null attribute just
        // fails the match.
        if("value".equals(propertyPath.getAttribute())) {
            rule = propertyInfo.getDisplayedFieldRule();
        } else if("object-instance-number".equals(propertyPath.getAttribute())) {
            rule = new ObjectIDRule();
        }

        if(rule == null)
            return NoRule.SINGLETON;

        return rule;
    }

    @Override public Path getPropertyPath() { return propertyPath; }
    /**
     * The path is replaced in place; copies made earlier keep the old path.
     */
    @Override public void correctPropertyPath(Path path) { this.propertyPath = path; }

    /**
     Create a new PropertyDisplayedFieldPiece object that is a copy of this object.
     @return the copy
     */
    public EditorDefinitionPiece copy(boolean deepCopy) {
        // The copy is shallow whatever deepCopy says: path, hint and rule objects are shared.
        return new PropertyDisplayedFieldPiece(propertyPath, editorType, editorHint, helpID,
                isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule,
                overrideRuleEditorType, customDisplayedFieldClass);
    }

    public boolean isEquivalent(EditorDefinitionPiece obj, boolean forHelp) {
        if(!(obj instanceof PropertyDisplayedFieldPiece))
            return false;

        PropertyDisplayedFieldPiece otherPiece = (PropertyDisplayedFieldPiece)obj;
        // Editor types are compared by identity in both modes.
        if(editorType != otherPiece.editorType)
            return false;
        // For help, the full path must match. Otherwise only the last node's reference name, the
        // attribute and the editor hint are compared, so the same property reached through
        // different paths counts as equivalent.
        if(forHelp) {
            if(!propertyPath.equals(otherPiece.propertyPath))
                return false;
            return true;
        }
        else {
            String ourProperty = PathInstance.getLastNodeReferenceName(propertyPath);
            String otherProperty = PathInstance.getLastNodeReferenceName(otherPiece.propertyPath);
            if(!ourProperty.equals(otherProperty))
                return false;

            // Both paths must have a non-null attribute here.
            if(!propertyPath.getAttribute().equals(otherPiece.propertyPath.getAttribute()))
                return false;

            if(editorHint == null)
                return otherPiece.editorHint == null;

            return editorHint.equals(otherPiece.editorHint);
        }
    }

    /**
     * Get the help ID for this piece.
     *
     * @return help ID
     */
    public String getHelpID() {
        return helpID;
    }

    /**
     * Set the help ID.
     *
     * @param id the new help ID
     */
    public void setHelpID(String id) {
        this.helpID = id;
    }

    /**
     @return True if the value set for this property is user definable
     */
    public boolean isValueSetOverridable() {
        return isValueSetOverridable;
    }

    @Override public String toString() {
        StringBuffer buffer = new StringBuffer();
        String referenceName = PathInstance.getLastNodeReferenceName(propertyPath);

        buffer.append("PropertyDisplayedFieldPiece: '").append(referenceName).append('.').append(propertyPath.getAttribute()).append('\'');

        if(editorHint != null)
            buffer.append("  Editor Hint: '").append(editorHint).append('\'');

        buffer.append("  Help ID: '").append(helpID).append("' ");
        return buffer.toString();
    }

    /**
     @return true if the property for this field should only be settable once and should also be read only
     */
    public boolean isReadOnlyMarkable() {
        return isReadOnlyMarkable;
    }

    /**
     Unlike other methods in this class, this method is for developer tools only.
     @param isReadOnlyMarkable true if this field is the read only marker
     */
    public void TOOLS_ONLY_setReadOnlyMarkable(boolean isReadOnlyMarkable) {
        // This changes a flag that copy carries over, so it affects copies made afterwards.
        this.isReadOnlyMarkable = isReadOnlyMarkable;
    }

    /**
     @return the editor type used with the overridden rule, may be null
     */
    public EditorType getOverrideRuleEditorType() { return overrideRuleEditorType; }

    public String getCustomDisplayedFieldClass() {
        return customDisplayedFieldClass;
    }

}
