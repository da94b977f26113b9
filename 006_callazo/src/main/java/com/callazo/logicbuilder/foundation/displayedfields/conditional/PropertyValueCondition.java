package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * This ConditionallyShownInfo has a class variable that is a Path object
 * which points to another Displayed Field or Attribute value.
 */
public class PropertyValueCondition implements ConditionallyShownInfo
{
   //***********************************************************************
   // Member Attributes
   //***********************************************************************
   private Path conditionalExpression;
   /**
    * This is compared with equals, so case and whitespace must match the evaluated text exactly.
    * It must be non-null for isShown.
    */
   private String conditionalValue;

   //***********************************************************************
   // Constructors
   //***********************************************************************
   /**
    * This is the proper Constructor for PropertyValueCondition.
    * @param conditionalExpression
    * @param conditionalValue
    */
   public PropertyValueCondition(Path conditionalExpression, String conditionalValue)
   {
      // Either argument may be null when read from a serialized element with missing attributes.
      this.conditionalExpression = conditionalExpression;
      this.conditionalValue = conditionalValue;
   }
   
   
   //***********************************************************************
   // Public Methods
   //***********************************************************************
   /**
    * Get the Path object that contains the Expression to this Displayed Field
    * value.
    * @return the Conditional Expression
    */
   public Path getConditionalExpression()
   {
      return conditionalExpression;
   }

   /**
    * Set the Path that contains the Conditional Expression.
    * @param conditionalExpression
    */
   public void setConditionalExpression(Path conditionalExpression)
   {
      this.conditionalExpression = conditionalExpression;
   }

   /**
    * Get the Conditional Value.  This is a String that returns the value
    * that the referenced Object should have for this Displayed Field
    * to be visible.
    * @return the Conditional Value
    */
   public String getConditionalValue()
   {
      return conditionalValue;
   }

   /**
    * Set the Conditional Value.
    * @see #getConditionalValue()
    * @param conditionalValue
    */
   public void setConditionalValue(String conditionalValue)
   {
      this.conditionalValue = conditionalValue;
   }

   /**
    * @see ConditionallyShownInfo
    */   
   @Override
   public boolean isShown(ConditionalPayload conditionalPayload)
   {      
      // The path is evaluated against the payload's value set, so the same condition can give
      // different results for different value sets.
      final String evalutedText = conditionalPayload.getEvaluator().evaluateTextValue(conditionalExpression, conditionalPayload.getValueSetIdentifier());
      // A null evaluated text gives false rather than an error, since conditionalValue is the
      // receiver.
      return conditionalValue.equals(evalutedText);
   }

   /**
    * @see ConditionallyShownInfo
    */
   @Override
   public ConditionallyShownInfo copy()
   {
      // The copy shares the same Path instance, while the setters of the two conditions stay
      // independent.
      return new PropertyValueCondition(conditionalExpression, conditionalValue);
   }
   
   
}
