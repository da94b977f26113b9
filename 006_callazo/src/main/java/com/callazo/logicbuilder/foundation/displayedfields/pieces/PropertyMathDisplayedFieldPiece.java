package com.callazo.logicbuilder.foundation.displayedfields.pieces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyMathDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

/**
 * A property displayed field piece whose value is converted by a mathematical operation between what is stored
 * and what is shown. The editor type selects the operation and the editor hint gives the amount used in it.
 */
public class PropertyMathDisplayedFieldPiece extends PropertyDisplayedFieldPiece {
    private MathFunction function;
    private Float amount;


    public enum MathFunction {
        DivideAmountByValue {
            // Amount divided by value is its own inverse, so save and read are the same. Example
            // with amount 100: stored 4 shows 25, and entering 25 saves 4. A value of 0 gives
            // Infinity rather than an exception.
            @Override public float performSave(float value, Float amount) {
                return amount / value;
            }

            @Override public float performRead(float value, Float amount) {
                return amount / value;
            }
        }, Multiply {
            // Save divides and read multiplies, so the two undo each other. Example with amount 2:
            // stored 5 shows 10, and entering 10 saves 5.
            @Override public float performSave(float value, Float amount) {
                return value / amount;
            }

            @Override public float performRead(float value, Float amount) {
                return value * amount;
            }
        };


        /**
         * Converts a value entered in the UI into the value to be stored.
         *
         * @param value  the value entered in the UI
         * @param amount the amount used in the operation
         * @return the value to store
         */
        public abstract float performSave(float value, Float amount);

        /**
         * Converts a stored value into the value to be shown in the UI.
         *
         * @param value  the stored value that is about to be displayed
         * @param amount the amount used in the operation
         * @return the value to display
         */
        public abstract float performRead(float value, Float amount);}

        public PropertyMathDisplayedFieldPiece(Path propertyPath, EditorType editorType, Object editorHint, String helpID, boolean isDesignTimeEditableOnly, boolean isValueSetOverridable, boolean isReadOnlyMarkable,
                DisplayedFieldRule overriddenRule, EditorType overrideRuleEditorType) {
            super(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType, null);
            // Any editor type other than MULTIPLY or DIVIDE_AMOUNT_BY_VALUE makes construction
            // throw.
            this.function = getMathFunction(editorType); // set up an enum that will indicate which mathematical operation to pass onto the displayed field.
            // The editor hint must be a Float or null; any other type throws ClassCastException
            // here.
            this.amount = (Float)editorHint; // value to be used in the operation
        }

        /**
         * Each supported EditorType maps to exactly one MathFunction. A new math editor type needs
         * a branch here, or construction fails.
         */
        private MathFunction getMathFunction(EditorType editorType) {
            if(editorType == EditorType.MULTIPLY) {
                return MathFunction.Multiply;
            }
            if(editorType == EditorType.DIVIDE_AMOUNT_BY_VALUE) {
                return MathFunction.DivideAmountByValue;
            }
            throw new RuntimeException("Failed to specify valid editor type! Must have an equivalent MathFunction!");
        }

        public MathFunction getFunction() {
            return this.function;
        }

        public Float getAmount() {
            return this.amount;
        }

        public EditorDefinitionPiece copy(boolean deepCopy) {
            // Function and amount are derived again from editorType and editorHint. After
            // setEditorType or setEditorHint, the copy reflects the new values while this piece
            // keeps the values it was built with.
            return new PropertyMathDisplayedFieldPiece(propertyPath, editorType, editorHint, helpID, isDesignTimeEditableOnly, isValueSetOverridable, isReadOnlyMarkable, overriddenRule, overrideRuleEditorType);
        }

        @Override protected DisplayedField createKnownDisplayedField(PropertyDisplayedFieldEditor propertyDisplayedFieldEditor, PropertyInfo propertyInfo) {
            return new PropertyMathDisplayedField(propertyDisplayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, this, determineRule(propertyInfo));
        }
    }
