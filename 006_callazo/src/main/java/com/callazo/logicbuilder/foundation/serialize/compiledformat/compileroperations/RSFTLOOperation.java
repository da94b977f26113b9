/*
 * Maps an operating sequence number and a display-option GQL expression to a true or false flag.
 * The constructor fills a five-slot table with one map per sequence number, keyed by the GQL
 * expression. Process parses the property value as a table index, looks up the compiled property's
 * GQL expression in that row, and returns the Boolean as text. Validate reads the value at the
 * property path and reports a wrong index, a wrong expression, or any operation properties or hint
 * before process relies on them. The instance registers itself in the shared operation map only
 * after the table is filled.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This compiler operation is specific to RSF. Feel free to look at this code,
 * but otherwise most developers don't need to look at this at all.
 */
public class RSFTLOOperation implements CompilerOperation
{
    public RSFTLOOperation(Map<String, CompilerOperation> compilerOperations)
    {
        // one flag map per operating sequence value, indexed by that value
        addValues(NOT_USED, false, false, false, false, false, false);
        addValues(PUSLE_ACC_CANCEL, false, true, false, false, false, false);
        addValues(CONTINUOUS_ON_CANCEL, true, false, false, false, false, false);
        addValues(PULSE_ACC_CONTINUOUS_ON_CANCEL, true, true, false, false, false, false);
        addValues(CONTINUOUS_ON_CANCEL_PULSE_ACC, true, true, true, false, false, false);

        compilerOperations.put(getID(), this);
    }

    private void addValues(int operationValue, boolean turnOnFlag, boolean turnOnEnabFlag,
                           boolean turnOnContFirstFlag, boolean turnOnContPfailFlag,
                           boolean turnOnSteppedFlag, boolean turnOnClearFlag)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The row is stored at the slot named by operationValue, so the value must be between 0
        // and 4 to fit the five-slot array.
        values[operationValue] = map;

        // The map keys are the GQL expressions that process and validate look up. The Boolean
        // objects later become "true" or "false" through toString in process.
        map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_CONTINUOUS, new Boolean(turnOnFlag));
        map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_ENAB_TLO, new Boolean(turnOnEnabFlag));
        map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_FIRST, new Boolean(turnOnContFirstFlag));
        map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_PFAIL, new Boolean(turnOnContPfailFlag));
    }

    public String getID()
    {
        return "rsf-tlo-operating-sequence";
    }

    public String process(Microblock microblock, CompiledProperty property, String value,
                          ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord)
    {
        // Process assumes validate has passed. A non-numeric value throws NumberFormatException,
        // an index outside 0 to 4 throws ArrayIndexOutOfBoundsException, and an unknown GQL
        // expression makes oValue null so the toString call throws. For example, value "3" with
        // the expression Display_Option_Flags/manual_on_enab_tlo finds row 3, whose flag is true,
        // and returns "true".
        int index = Integer.parseInt(value);
        HashMap map = values[index];
        Object oValue = map.get(property.getGqlExpression());

        return oValue.toString();
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String toString()
    {
        return "RSF TLO";
    }

    public String validate(Evaluator microblock, Path propertyPath, String hint,
                           List<CompiledProperty.OperationProperty> properties, ValueSetIdentifier valueSetIdentifier, Locale locale,
                           String gqlExpression)
    {
        if ((properties != null) && (!properties.isEmpty()))
        {
            return "Compiler operation properties are not used";
        }
        if ((hint != null) && (!hint.equals("")))
        {
            return "No hint is required";
        }

        // Validate reads the current value at the property path itself. Integer.parseInt also
        // throws NumberFormatException for null, so a missing value is reported as not valid.
        String value = microblock.evaluateTextValue(propertyPath, valueSetIdentifier);
        int index = 0;
        try
        {
            index = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            return "Value at property is not a valid value.";
        }

        // The bounds come from the array length, so the message reads "between 0 and 4" for the
        // five rows.
        if ((index < 0) || (index >= values.length))
        {
            return "Value at property must be between 0 and " + (values.length - 1) + " (inclusive).";
        }

        try
        {
            HashMap map = values[index];
            // Any non-null entry passes. Every row holds the same four keys, so in practice the
            // check depends only on the GQL expression.
            Object oValue = map.get(gqlExpression);
            if (oValue != null)
                return null;
            return "GQL expression is not valid. It must match one of the pre-defined gql expressions.";
        }
        catch (Exception e)
        {
            return "Unexpected error";
        }
    }

    public String getInstructions()
    {
        return "This operation is just for RSF. See this source code for more information.";
    }

    private static final String DISPLAY_OPTION_FLAGS_MANUAL_ON_CONTINUOUS = "Display_Option_Flags/manual_on_continuous";
    private static final String DISPLAY_OPTION_FLAGS_MANUAL_ON_ENAB_TLO = "Display_Option_Flags/manual_on_enab_tlo";
    private static final String DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_FIRST = "Display_Option_Flags/manual_on_cont_first";
    private static final String DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_PFAIL = "Display_Option_Flags/manual_on_cont_pfail";

    /**
     * The length of 5 matches the five operating sequence constants, 0 to 4, that the constructor
     * fills.
     */
    private HashMap[] values = new HashMap[5];

    private static final int NOT_USED = 0;
    private static final int PUSLE_ACC_CANCEL = 1;
    private static final int CONTINUOUS_ON_CANCEL = 2;
    private static final int PULSE_ACC_CONTINUOUS_ON_CANCEL = 3;
    private static final int CONTINUOUS_ON_CANCEL_PULSE_ACC = 4;
}
