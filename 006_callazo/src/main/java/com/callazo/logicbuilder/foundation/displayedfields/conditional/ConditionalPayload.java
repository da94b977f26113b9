package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/**
 * What a condition is judged against: the properties of a microblock (through its evaluator) in
 * one value set, and the equipment classification of the control program when it is known.
 */
public class ConditionalPayload
{
   private final Evaluator evaluator;
   private final ValueSetIdentifier valueSetIdentifier;
   private final EquipmentClassification equipmentClassification;

   public ConditionalPayload(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
   {
      this(evaluator, valueSetIdentifier, null);
   }

   public ConditionalPayload(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, EquipmentClassification equipmentClassification)
   {
      this.evaluator = evaluator;
      this.valueSetIdentifier = valueSetIdentifier;
      this.equipmentClassification = equipmentClassification;
   }

   public Evaluator getEvaluator()
   {
      return evaluator;
   }

   public ValueSetIdentifier getValueSetIdentifier()
   {
      return valueSetIdentifier;
   }

   /**
    * @return the equipment classification, or null when it is not known.
    */
   public EquipmentClassification getEquipmentClassification()
   {
      return equipmentClassification;
   }
}
