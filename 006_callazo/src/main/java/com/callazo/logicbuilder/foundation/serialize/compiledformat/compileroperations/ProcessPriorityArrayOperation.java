/*
 * Turns a compile-time value into a reference string by putting a fixed prefix in front and a
 * fixed suffix behind. It reads nothing else from the microblock. The constructor registers the
 * instance in the shared operation map under its ID, and Map.put means a later operation with the
 * same ID would replace it. Validate accepts only an empty setup, with no operation properties and
 * no hint.
 */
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

public class ProcessPriorityArrayOperation implements CompilerOperation
{

    // prefix and suffix for the priority array process operation
    private static String PREFIX = "#schedulecategories/";
    private static String SUFFIX = "/allowedvalues";

    public ProcessPriorityArrayOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }

    /**
     * For example, a value of "3" becomes "#schedulecategories/3/allowedvalues". A null value is
     * concatenated as the text "null" instead of throwing.
     */
    @Override
    public String process(Microblock microblock, CompiledProperty property, String value,
                          ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord)
    {
        // Wrap the value with a prefix and suffix
        return PREFIX + value + SUFFIX;
    }

    @Override
    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    @Override
    public String getID()
    {
        return "process-priority-array";
    }

    @Override
    public String toString()
    {
        return "Priority Array";
    }

    @Override
    public String validate(Evaluator evaluator, Path propertyPath, String hint,
                           List<CompiledProperty.OperationProperty> properties, ValueSetIdentifier valueSetIdentifier, Locale locale,
                           String gqlExpression)
    {
        // Properties are checked before the hint, so when both are wrong only the properties
        // message is returned.
        if ((properties != null) && (!properties.isEmpty()))
        {
            return "Compiler operation properties are not used";
        }
        if ((hint != null) && (!hint.equals("")))
        {
            return "No hint is required";
        }
        return null;
    }

    @Override
    public String getInstructions()
    {
        // The instruction text is built from the PREFIX and SUFFIX fields themselves, so its
        // example stays in line with what process produces.
        return "This operation processes priority array values used in scheduled categories of some clocks."
                + " It surrounds the value with a prefix and a suffix.\n So XXXX becomes"
                + " '" + PREFIX + "XXXX" + SUFFIX + "'\n "
                + " This uses no hint and no compiler operation properties.";
    }
}
