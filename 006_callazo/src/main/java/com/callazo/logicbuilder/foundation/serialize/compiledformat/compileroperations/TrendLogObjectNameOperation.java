/*
 * Derives a trend log's object name from the object name of the object it sits under, appending
 * "_trend_log". Process and validate share one helper that walks two levels up the property path:
 * the property's parent is taken as the trend log, and that node's parent as the owning object.
 * The helper then builds a path to that object's object_name string value. Process may return null
 * when the parent name is missing or blank, which nullIsLegalProcessReturnValue allows. The
 * constructor registers the instance in the shared operation map under its ID.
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

public class TrendLogObjectNameOperation implements CompilerOperation
{
    public TrendLogObjectNameOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String value,
                          ValueSetIdentifier identifier, ChoiceLord choiceLord)
    {
        // The source path is derived from the compiled property's own path, not from the
        // compile-time value, which process ignores.
        final Path parentObjectNamePath = getPathToParentObjectName(compiledProperty.getPath());
        String parentObjectName = microblock.evaluateTextValue(parentObjectNamePath, identifier);

        // Both a null name and one that is blank after trimming give null. Returning null is
        // allowed here because nullIsLegalProcessReturnValue returns true.
        if (parentObjectName == null)
        {
            return null;
        }

        parentObjectName = parentObjectName.trim();

        if (parentObjectName.equals(""))
        {
            return null;
        }

        // For example, a parent name of " AHU1 " is trimmed and becomes "AHU1_trend_log".
        return parentObjectName + "_trend_log";
    }

    @Override
    public boolean nullIsLegalProcessReturnValue()
    {
        return true;
    }

    @Override
    public String getID()
    {
        return "trend-log-object-name";
    }

    @Override
    public String toString()
    {
        return "Trend Log Object Name";
    }

    /**
     * Figures out the path to the parent's object name.
     *
     * @param propertyPath the path to the object-name property
     * @return the path to the parent's object name (which may be 'null' if the structure doesn't match
     */
    private Path getPathToParentObjectName(Path propertyPath)
    {
        // The first step up gives the trend log node, the parent of the object-name property. Null
        // means the property has no parent at all.
        final String trendLogPath = PathInstance.getParentPath(propertyPath);

        if (trendLogPath == null)
        {
            // root node?!
            return null;
        }

        // The trend log path string is wrapped in a PathInstance so that getParentPath can be
        // applied a second time to reach the owning object.
        final String parentObjectPath = PathInstance.getParentPath(new PathInstance(trendLogPath, "value"));
        if (parentObjectPath == null)
        {
            // trend log is at the top?!
            return null;
        }

        // For example, a parent object path "P" gives "P/CHRSTR[@reference-name='object_name']"
        // with the "value" attribute, which is the text process evaluates.
        return new PathInstance(parentObjectPath + '/' + "CHRSTR[@reference-name='" + OBJECT_NAME + "']", "value");
    }

    public String validate(Evaluator evaluator, Path propertyPath, String hint,
                           List<CompiledProperty.OperationProperty> properties, ValueSetIdentifier valueSetIdentifier, Locale locale,
                           String gqlExpression)
    {
        // Validate only checks that the path structure is deep enough to reach an owning object.
        // It does not check that an object_name node actually exists there, so process can still
        // get a null name.
        final Path pathToParentObjectName = getPathToParentObjectName(propertyPath);
        if (pathToParentObjectName == null)
        {
            return "Microblock property does not have a parent trend log. The '" + getID() + "' compiler operation requires that the property in question has a parent node that has a child named '" + OBJECT_NAME + "'";
        }

        return null;
    }

    public String getInstructions()
    {
        return "Place this on a trend log's object-name property and it will write out the trend log's object-name based it's parent object. This assumes that there is a parent object (trend logs are usually placed under their corresponding object).";
    }

    private static final String OBJECT_NAME = "object_name";
}
