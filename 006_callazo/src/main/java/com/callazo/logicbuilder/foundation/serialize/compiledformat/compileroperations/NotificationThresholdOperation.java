/*
 * Computes a trend log's notification threshold from two other properties named by the compiled
 * property's compiler operation properties: the first gives the buffer size and the second a
 * use-notification-threshold flag. When the flag is true, process keeps the entered value;
 * otherwise it returns 45 percent of the buffer size. Validate checks that the same two properties
 * are present, in that order, before process runs. Process still guards against a wrong property
 * count and, in that case, returns the value unchanged instead of failing. The constructor
 * registers the instance in the shared operation map under its ID.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationThresholdOperation implements CompilerOperation
{
    public NotificationThresholdOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }

    @Override
    public String getID()
    {
        return "notification-threshold";
    }

    @Override
    public String process(Microblock microblock, CompiledProperty property, String value,
                          ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord)
    {
        final List<CompiledProperty.OperationProperty> children = property.getCompilerOperationProperties();
        // Exactly two operation properties are required, matching the check in validate. If there
        // are any other number, or none at all, the message is printed and the compile-time value
        // passes through unchanged, so a badly set up property does not stop compilation.
        if ((children == null) || (children.size() != 2))
        {
            System.out.println("Compiler operation properties not setup correctly for '" + getID() + "' compiler operation on '" + microblock.getDefinitionName() + "'. Run MicroblockBuilder and validate.");
            return value;
        }

        // The order is fixed: index 0 is the buffer size and index 1 is the use flag. Validate
        // enforces this by checking each property's reference name, so swapping them here would
        // break that agreement.
        final CompiledProperty.OperationProperty bufferSizeProperty = children.get(0);
        final CompiledProperty.OperationProperty useNotificationProperty = children.get(1);

        // get current use notification threshold manual value (true/false)
        Path useNotificationPath = useNotificationProperty.getPath();
        // Boolean.parseBoolean treats null, or any text other than "true" in any case, as false,
        // so a missing flag value picks the default threshold branch.
        String useNotification = microblock.getPropertyValue(useNotificationPath, valueSetIdentifier);

        // get current buffer size value as string
        String bufferSizeStr = microblock.getPropertyValue(bufferSizeProperty.getPath(), valueSetIdentifier);

        // Each number is parsed only in the branch that uses it, so a non-numeric value that is
        // not needed for the result does not throw NumberFormatException.

        if (Boolean.parseBoolean(useNotification))
        {
            // if the useNotification value is true -> keep currently manually entered notification threshold
            long notificationThresh = Long.parseLong(value);
            // Round-tripping through a long normalises the entered value, so "0075" becomes "75".
            // A value that is not numeric or is null throws NumberFormatException.
            return Long.toString(notificationThresh);
        }
        else
        {
            // if the useNotificaton value is false -> return default notification threshold value
            long bufferSize = Long.parseLong(bufferSizeStr);
            // Multiplying before dividing keeps integer precision. For example, a buffer size of
            // 1000 gives 1000 * 45 / 100 = 450, and a size of 10 gives 450 / 100 = 4, because
            // integer division truncates.
            long defaultNotifyThreshold = bufferSize * 45 / 100;
            return Long.toString(defaultNotifyThreshold);
        }

    }

    @Override
    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "Notification Threshold";
    }

    @Override
    public String validate(Evaluator evaluator, Path propertyPath, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression)
    {

        // A null or empty hint is accepted, and any other hint text is rejected.
        if ((hint != null) && (!hint.equals("")))
        {
            return "No hint is required";
        }

        if ((compilerOperationProperties == null) || (compilerOperationProperties.size() != 2))
        {
            return "two compiler operation properties are required pointing to 'notification_threshold'.";
        }

        final CompiledProperty.OperationProperty first = compilerOperationProperties.get(0);
        // The first property must end in a node whose reference name is exactly buffer_size.
        final String firstReferenceName = PathInstance.getLastNodeReferenceName(first.getPath());
        if (!BUFFER_SIZE.equals(firstReferenceName))
        {
            return "incorrect first property value of '" + first + "' pointing to '" + BUFFER_SIZE + "'.";
        }

        final CompiledProperty.OperationProperty second = compilerOperationProperties.get(1);
        final String secondReferenceName = PathInstance.getLastNodeReferenceName(second.getPath());
        // The second property only has to start with use_notification_threshold, so reference
        // names that carry a suffix after it are also accepted. A null name is rejected before
        // startsWith is called.
        if ((secondReferenceName == null) || !secondReferenceName.startsWith(USE_NOTIFICATION_THRESHOLD))
        {
            return "incorrect second property value of '" + second + "' pointing to '" + USE_NOTIFICATION_THRESHOLD + "'.";
        }

        // Returning null tells the caller that the hint and properties are valid.
        return null;

    }

    @Override
    public String getInstructions()
    {
        return "Calculates the default notification threshold of a TrendLog object given the TrendLog buffer size. "
                + " ((bufsize) * 45UL / 100UL). The buffer size is  \"number of samples\" on the microblock's property editor.";
    }

    private static final String BUFFER_SIZE = "buffer_size";
    private static final String NOTIFICATION_THRESHOLD = "notification_threshold";
    private static final String USE_NOTIFICATION_THRESHOLD = "use_notification_threshold";
}
