package com.callazo.logicbuilder.foundation.displayedfields.conditional;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import org.jdom.Element;

/**
 * This serializes the conditional nature of the Displayed Field, and can 
 * reconstruct it back into memory from the serialized form.
 */
public class ConditionalReaderWriter
{ 
   //***********************************************************************
   // Public Methods
   //***********************************************************************
   /**
    * This will read the contents of the Element, and determine if it defines a 
    * ConditionallyShownInfo.  The serialized version is stored as an attribute of
    * the Element.
    * @param attributeElement
    * @return ConditionallyShownInfo
    */
   public static ConditionallyShownInfo readConditional(Element attributeElement)
   {
      // A missing conditional-type attribute means there is no condition, and null is returned.
      String conditionalType = attributeElement.getAttributeValue("conditional-type");
      if ( conditionalType != null )
      {
         if ( "conditional-property".equals(conditionalType ))
         {
            String conditionalExpression = attributeElement.getAttributeValue("conditional-expression");
            String conditionalValue = attributeElement.getAttributeValue("conditional-value");
            String conditionalAttribute = attributeElement.getAttributeValue("conditional-attribute");
            // Missing expression, attribute or value attributes are passed on as null.
            return new PropertyValueCondition(new PathInstance(conditionalExpression, conditionalAttribute), conditionalValue);            
         }
         //It defines a Conditional License.
         else if ( "conditional-license".equals(conditionalType ) )
         {
            String conditionalLicense = attributeElement.getAttributeValue("conditional-license");
            // The attribute holds the Feature as written by feature.toString() in
            // writeConditional.
            Feature feature = Feature.valueOf(conditionalLicense);
            return new LicenseCondition(feature);
         }
         else if ( "conditional-equipment-classification".equals(conditionalType ) )
         {            
            int value = getEquipmentClassificationValue(attributeElement);            
            EquipmentClassification equipmentClassification = EquipmentClassification.getEquipmentClassificationFromValue(value);
            return new EquipmentClassificationCondition(equipmentClassification);
         }
         else
         {
            // An unknown type is only printed, not thrown, so reading carries on and null is
            // returned.
            System.out.println("Unknown conditional type: " + conditionalType);
         }
      }
      
      return null;
   }


   /**
    * Returns -1 when the attribute is missing or not an integer. Integer.parseInt throws
    * NumberFormatException for null as well.
    */
   private static int getEquipmentClassificationValue(Element attributeElement)
   {
      int value = -1;
      try
      {
         String key = attributeElement.getAttributeValue("conditional-equipment-classification");
         value = Integer.parseInt(key);
      }
      catch(NumberFormatException e)
      {         
      }
      return value;
   }
   
   /**
    * This will write the ConditionallyShownInfo out into the Element as an
    * attribute.
    * @param conditional
    * @param attributeElement
    */
   public static void writeConditional(ConditionallyShownInfo conditional, Element attributeElement)
   {
      // A null condition leaves the element untouched, which reads back as null.
      if ( conditional == null )
         return;
      
      //It is a PropertyValueCondition.
      if ( conditional instanceof PropertyValueCondition )
      {
         PropertyValueCondition propertyValueCondition = (PropertyValueCondition) conditional;
         
         attributeElement.setAttribute("conditional-value", propertyValueCondition.getConditionalValue());
         attributeElement.setAttribute("conditional-expression", propertyValueCondition.getConditionalExpression().getPath());
         attributeElement.setAttribute("conditional-attribute", propertyValueCondition.getConditionalExpression().getAttribute());
         attributeElement.setAttribute("conditional-type", "conditional-property");
      }
      //It is a LicenseCondition.
      else if ( conditional instanceof LicenseCondition )
      {
         LicenseCondition licenseCondition = (LicenseCondition) conditional;
         Feature feature = licenseCondition.getRequiredSupportedFeature();
         
         // With no feature nothing is written, so such a condition reads back as null rather than
         // as a LicenseCondition.
         if ( feature != null )
         {
            attributeElement.setAttribute("conditional-license", feature.toString());
            attributeElement.setAttribute("conditional-type", "conditional-license");
         }
      }
      else if ( conditional instanceof EquipmentClassificationCondition )
      {
         EquipmentClassificationCondition equipmentClassificationCondition = (EquipmentClassificationCondition) conditional;

         EquipmentClassification equipmentClassification = equipmentClassificationCondition.getRequiredEquipmentClassification();

         // With no classification the condition is always shown, so nothing is written and it
         // reads back as null.
         if ( equipmentClassification != null )
         {
            attributeElement.setAttribute("conditional-type", "conditional-equipment-classification");
            // The classification is stored as its string value, and readConditional parses it back
            // with Integer.parseInt.
            attributeElement.setAttribute("conditional-equipment-classification", 
                  equipmentClassification.getValueAsString());         
         }
      }
      else
      {
         // Unlike reading, an unknown class fails with an exception here. Each new
         // ConditionallyShownInfo type needs a branch here and in readConditional.
         throw new RuntimeException("Unknown ConditionallyShownInfo class: " + conditional.getClass());
      }
   }
}
