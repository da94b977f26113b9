package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;

/**
 * Shows a field only when the payload's equipment classification equals the required one. A null
 * requirement always shows it.
 */
public class EquipmentClassificationCondition implements ConditionallyShownInfo
{
   private final EquipmentClassification requiredEquipmentClassification;
   
   
   //**********************************************************
   // Constructors
   //**********************************************************
   public EquipmentClassificationCondition(EquipmentClassification requiredEquipmentClassification)
   {
      this.requiredEquipmentClassification = requiredEquipmentClassification;
   }
   
   
   
   //**********************************************************
   // Methods
   //**********************************************************
   /**
    * This method returns true by default
    * @param conditionalPayload The payload whose Equipment Classification is compared.
    * @return True if there is no requireEquipmentClassification set. Otherwise, it will look at the Equipment Classification within the Payload.
    */
   @Override
   public boolean isShown(ConditionalPayload conditionalPayload)
   {
      if ( requiredEquipmentClassification != null )
      {
         // A payload without a classification is not shown, since equals returns false for null.
         return requiredEquipmentClassification.equals(conditionalPayload.getEquipmentClassification());
      }
      else
      {
         return true;
      }
   }



   public EquipmentClassification getRequiredEquipmentClassification()
   {
      return requiredEquipmentClassification;
   }



   @Override
   public ConditionallyShownInfo copy()
   {
      // The copy shares the same classification instance.
      return new EquipmentClassificationCondition(requiredEquipmentClassification);
   }

}
