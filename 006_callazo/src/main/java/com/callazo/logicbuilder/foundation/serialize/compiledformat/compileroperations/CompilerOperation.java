package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;

/**
 * Changes a property's value on its way into the compiled output. Each operation registers itself
 * by its ID in the map given to its constructor.
 */
public interface CompilerOperation {

    /**
     * @return the ID the operation is registered and named by in microblock definitions.
     */
    String getID();

    /**
     * @return the value to write for the property, worked out from the property's value.
     */
    String process(Microblock microblock, CompiledProperty property, String value,
                   ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord);

    /**
     * @return true when process may return null (the property is then left out).
     */
    boolean nullIsLegalProcessReturnValue();

    /**
     * Checks that the operation is set up right for a property.
     *
     * @return a message that tells what is wrong, or null when all is well.
     */
    String validate(Evaluator evaluator, Path propertyPath, String hint,
                    List<CompiledProperty.OperationProperty> compilerOperationProperties,
                    ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression);

    /**
     * @return how to use the operation, for the microblock builder.
     */
    String getInstructions();
}
