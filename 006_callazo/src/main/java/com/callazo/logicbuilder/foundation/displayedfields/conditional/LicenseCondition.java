package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;

/**
 * This ConditionallyShownInfo has a class variable that is a Feature object.
 * The Feature says what product feature is needed to support the represented
 * Micro Block or Displayed Field.  If the product has the feature supported,
 * then the method will return that it is shown.
 */
public class LicenseCondition implements ConditionallyShownInfo
{
   //***********************************************************************
   // Member Attributes
   //***********************************************************************
   private Feature requiredSupportedFeature;

   //***********************************************************************
   // Constructors
   //***********************************************************************
   /**
    * This is the constructor - you must pass in the Feature that is 
    * needed.
    * @param requiredSupportedFeature
    */
   public LicenseCondition(Feature requiredSupportedFeature)
   {
      // isShown needs a non-null feature, and writeConditional writes nothing for a null one.
      this.requiredSupportedFeature = requiredSupportedFeature;
   }
   
   
   //***********************************************************************
   // Public Methods
   //***********************************************************************
   /**
    * Get the needed Feature.
    * @return the Required, Supported Feature.
    */
   public Feature getRequiredSupportedFeature()
   {
      return requiredSupportedFeature;
   }

   /**
    * Set the needed Feature.
    * @param requiredSupportedFeature
    */
   public void setRequiredSupportedFeature(Feature requiredSupportedFeature)
   {
      this.requiredSupportedFeature = requiredSupportedFeature;
   }


   /**
    * This will ask the Feature if it is supported.
    * @param conditionalPayload This parameter is ignored.
    * @return true if the Feature is supported
    */
   @Override
   public boolean isShown(ConditionalPayload conditionalPayload)
   {
      // The payload is ignored, so for a given feature the result is the same for every field and
      // block.
      return requiredSupportedFeature.isSupported();
   }
   

   /**
    * @see ConditionallyShownInfo
    */
   @Override
   public ConditionallyShownInfo copy()
   {
      // The copy refers to the same Feature, but later setRequiredSupportedFeature calls on either
      // condition do not affect the other.
      return new LicenseCondition(requiredSupportedFeature);
   }

}
