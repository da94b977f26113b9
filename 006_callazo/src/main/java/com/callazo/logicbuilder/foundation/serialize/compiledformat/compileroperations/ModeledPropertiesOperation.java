package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mirrors the values of two properties.  The other property path is specified in the compiler operation properties of
 * the compiled property we're processing.  This just returns the inverse of the value at the defining path.
 */
public class ModeledPropertiesOperation implements CompilerOperation
{
    /**
     * Constructing the operation registers it in the shared map under its ID. A later operation
     * registered with the same ID replaces this one.
     */
    public ModeledPropertiesOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }


    /**
     * This method must be implemented and must operate based on any compile-time compileroperationpropertys.
     *
     *
     * @param microblock an evaluator for the microblock on which the operation is performed Evaluators can be obtained
     *                   from the expander or from the microblock.
     * @param property   the property on which this is being performed
     * @param value      the calculated (compile-time) value
     * @return the value
     */
    public String process(Microblock microblock, CompiledProperty property, final String value,
                          ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord)
    {
        String returnString = null;
        // Only the first compiler operation property is read, and it names the driving path. An
        // empty list makes get(0) throw. The incoming value is ignored, so the result depends only
        // on the driving attribute.
        CompiledProperty.OperationProperty isUploadedPropertyAttribute = property.getCompilerOperationProperties().get(0);
        final String isUploadedValue = microblock.evaluateTextValue(isUploadedPropertyAttribute.getPath(), valueSetIdentifier);

        // If the driving attribute has no value, the result stays null.
        if (isUploadedValue != null)
        {
            // The match is exact and case-sensitive. "true" gives "false" and "false" gives
            // "true". Text such as "TRUE" or " true" reaches the exception below.
            if (isUploadedValue.equals(TRUE))
            {
                returnString = FALSE;
            }
            else if (isUploadedValue.equals(FALSE))
            {
                returnString = TRUE;
            }
            else
            {
                // Any other text stops the compile step instead of producing a guessed value.
                throw new RuntimeException(isUploadedPropertyAttribute.toString() + " has non-boolean value - [" + isUploadedValue + "]");
            }
        }
        return returnString;
    }

    /**
     * Return true if null is a legal return value from process() and if null might be expected (like if the object is
     * not of a certain type).
     *
     * @return true if it's ok for this operation to return null
     */
    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String getID()
    {
        return "modeled-properties";
    }

    public String toString()
    {
        return "Modeled Properties";
    }

    /**
     * Perform any checking required to ensure that the hint is valid
     *
     * @param microblock              an Evaluator for the microblock on which the operation is performed
     * @param path                    the microblock path on which this is placed
     * @param hint                    a hint in a string form.
     * @param compilerOperationProperties   a list of properties this operation uses
     * @return this method should return null if the hint is valid or a string containing an explaination otherwise
     */
    public String validate(Evaluator microblock, Path path, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression)
    {
        // todo: validation
        return null;
    }

    public String getInstructions()
    {
        return "This is used to tie a property-attribute's value (i.e. Object_Name.is-readonly) to the INVERSE of another property attribute. You must specify the driving attribute path as a compiler-operation property";
    }

    private static final String TRUE = "true";
    private static final String FALSE = "false";
}
