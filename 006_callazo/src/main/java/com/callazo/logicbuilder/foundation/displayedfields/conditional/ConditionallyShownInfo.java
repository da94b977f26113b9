package com.callazo.logicbuilder.foundation.displayedfields.conditional;

/**
 * A condition under which a piece of a property page is shown.
 */
public interface ConditionallyShownInfo
{
   /**
    * @param conditionalPayload what the condition is judged against.
    * @return true when the piece is to be shown.
    */
   boolean isShown(ConditionalPayload conditionalPayload);

   /**
    * @return a condition of the same kind and settings.
    */
   ConditionallyShownInfo copy();
}
