package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.green.common.LanguageManager;
import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.ConfigurationText;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.units.UnitConversion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Reads the equipment element and extracts the values into the equipment instance.
 */
public class EquipmentReader implements Command, PDDConstants {

    private Element equipmentElement;

    private Equipment equipmentInstance;

    /**
     * Constructor...
     * @param equipmentElement the XML element.
     * @param equipmentInstance the instance.
     */
    public EquipmentReader(final Element equipmentElement,
                           final Equipment equipmentInstance) {
        this.equipmentElement = equipmentElement;
        this.equipmentInstance = equipmentInstance;
    }

    /**
     * Implements the Command interface.
     * @throws Exception if an error occurs
     */
    public void execute() throws Exception {
        // Steps run in this fixed order, and each reads one child part of the equipment element.
        readEquipmentAttributes();
        readSelections();
        readOverrides();
        readUserSequences();
        readUserPoints();
        readGlobalIceUsages();
    }

    /**
     * Reads all the 'equipment' attributes from the element and sets them into the instance.
     */
    private void readEquipmentAttributes() {
        String referenceName = equipmentElement.attributeValue("reference_name");
        String displayName = equipmentElement.attributeValue("name");
        String quantityAsString = equipmentElement.attributeValue("qty");
        String salID = equipmentElement.attributeValue("sal_id");
        // Driver name, LON mapping and restriction default to empty strings. Reference name, name
        // and sal_id come back null when absent.
        String selectedDriverName = equipmentElement.attributeValue("selected_driver_name", "");
        String selectedLonMappingFileName = equipmentElement.attributeValue("selected_lon_mapping", "");
        String restriction = equipmentElement.attributeValue("restriction", "");
        // Only "true", in any case, gives true. A missing or other value gives false.
        boolean isMetric = Boolean.parseBoolean(equipmentElement.attributeValue("is_metric"));
        // A missing locale attribute falls back to English.
        Locale locale = LanguageManager.createLocaleFromString(equipmentElement.attributeValue("locale", Locale.ENGLISH.toString()));

        equipmentInstance.setReferenceName(referenceName);
        equipmentInstance.setDisplayName(displayName);
        equipmentInstance.setSalID(Sal.getSalFromId(salID));
        // A missing or non-numeric qty makes parseInt throw NumberFormatException, which ends
        // execute().
        equipmentInstance.setQuantity(Integer.parseInt(quantityAsString));
        equipmentInstance.setMetric(isMetric);
        equipmentInstance.setLocale(locale);
        equipmentInstance.setRestriction(restriction);
        equipmentInstance.setSelectedDriverName(selectedDriverName);
        equipmentInstance.setSelectedLonMappingFileName(selectedLonMappingFileName);
    }

    /**
     * Reads all the 'selections' from the element and sets them into the instance.
     */
    private void readSelections() {
        // Selections are reset before any listed ice is marked, so this element's list is applied
        // from a fresh state.
        equipmentInstance.resetIceSelections();

        // The selections element is required. If it is absent, elementIterator is called on null
        // and throws.
        Element selections = equipmentElement.element("selections");

        // Add each ice to the instance.
        Element selection;
        Iterator selectionIterator = selections.elementIterator("ice");
        while (selectionIterator.hasNext()) {
            selection = (Element) selectionIterator.next();
            String referenceName = selection.attributeValue("reference_name");
            equipmentInstance.setIceSelection(referenceName, true);

            ICE ice = equipmentInstance.getIce(referenceName);

            Element overridesElement = selection.element("overrides");
            // Overrides are skipped when the ice is unknown to the instance or has no
            // configuration text. When applied, the whole list is passed in one call.
            if (overridesElement != null && ice != null) {
                List<Element> overrideElements = overridesElement.elements("override");
                ConfigurationText configText = ice.getConfigurationText();
                if(configText != null) {

                    List<Overridable> overrides = new ArrayList<Overridable>();
                    for (Element overrideElement : overrideElements) {
                        String name = overrideElement.attributeValue("name");
                        String value = overrideElement.attributeValue("value");
                        String type = overrideElement.attributeValue("type");
                        boolean isMetric = Dom4JUtility.attributeValueAsBoolean(overrideElement, "is_metric");

                        Overridable override = new com.callazo.salamander.foundation.project.Override(type, name, value, isMetric);
                        overrides.add(override);
                    }

                    configText.setOverrides(overrides);
                }
            }

            String optionReferenceName = selection.attributeValue("engineering_option");
            // The engineering option is applied only when the attribute is present and the ice
            // exists and offers options.
            if (optionReferenceName != null && ice != null && ice.hasEngineeringOptions()) {
                ice.setSelectedEngineeringOption(optionReferenceName);
            }
        }
    }

    /**
     * Reads all the 'global overrides' from the element and sets them into the instance.
     */
    private void readOverrides() {
        Element overrides = equipmentElement.element("overrides");
        if (overrides != null) {
            Element overrideElement;
            Iterator overrideIterator = overrides.elementIterator("override");
            while (overrideIterator.hasNext()) {
                overrideElement = (Element) overrideIterator.next();

                String name = overrideElement.attributeValue("name");
                String value = overrideElement.attributeValue("value");
                String type = overrideElement.attributeValue("type");
                boolean isMetric = Dom4JUtility.attributeValueAsBoolean(overrideElement, "is_metric");

                // Parse file overrides carry a unit conversion method as well as the metric flag.
                String conversionMethod = overrideElement.attributeValue("conversion_method");
                // Parse-file rows build their override from conversion_method; is_metric says
                // whether the stored value is already converted.
                if("parse_file".equals(type)) {
                    com.callazo.salamander.foundation.project.Override override = new com.callazo.salamander.foundation.project.Override(type, name, value, UnitConversion.valueOf(conversionMethod));
                    override.setMetric(isMetric);
                    equipmentInstance.addOverride(override);
                }
                else{
                    equipmentInstance.addOverride(type, name, value, isMetric);
                }
            }
        }
    }

    /**
     * Reads the sequence of operations from the XML and sets it.
     * If this has been overridden by the user, the user data will be here.
     */
    private void readUserSequences() {
        Element sequenceElement = equipmentElement.element("sequenceofoperation");
        if (sequenceElement != null) {
            equipmentInstance.setUserSequenceOfOperation(sequenceElement);
        }
    }

    /**
     * Reads the pointlist elements from the XML and sets it.
     * If this has been overridden by the user, the user data will be here.
     */
    private void readUserPoints() throws Exception {
        Element pointListElement = equipmentElement.element("pointlist");
        if (pointListElement != null) {
            PointList pointListInstance = null;
            try {
                pointListInstance = new PointList();
                PointListReader reader = new PointListReader(pointListElement, pointListInstance);
                // If the point list reader fails, the message is printed and the exception is
                // passed on, so no partly filled or null list is set.
                reader.execute();
            }
            catch (Exception e) {
                System.out.println("Failure in EquipmentReader method readUserPoints().  " + e.getMessage());
                throw e;
            }
            equipmentInstance.setUserPoints(pointListInstance);
        }
    }

    /**
     * Reads the 'global_ices' from the element and sets it into the instance.
     * If this has been overridden by the user, the user data will be here.  This is a list.
     */
    private void readGlobalIceUsages() {
        Element globalIceElement = equipmentElement.element("global_ices");
        if (globalIceElement != null) {
            List<Element> iceElements = globalIceElement.elements("ice");
            // The index advances for every ice element, even when addGlobalICE returns null, so
            // each one gets its file position. For example, the third ice is added at 2.
            int i = 0;
            for (Element iceElement : iceElements) {
                String referenceName = iceElement.attributeValue("reference_name");
                ICE ice = equipmentInstance.addGlobalICE(referenceName, i++);

                Element overridesElement = iceElement.element("overrides");
                // Same override handling as for selections: an unknown ice or missing
                // configuration text means the overrides are ignored.
                if (overridesElement != null && ice != null) {
                    List<Element> overrideElements = overridesElement.elements("override");
                    ConfigurationText configText = ice.getConfigurationText();
                    if(configText != null) {
                        List<Overridable> overrides = new ArrayList<Overridable>();
                        for (Element overrideElement : overrideElements) {
                            String name = overrideElement.attributeValue("name");
                            String value = overrideElement.attributeValue("value");
                            String type = overrideElement.attributeValue("type");
                            boolean isMetric = Dom4JUtility.attributeValueAsBoolean(overrideElement, "is_metric");

                            Overridable override = new com.callazo.salamander.foundation.project.Override(type, name, value, isMetric);
                            overrides.add(override);
                        }

                        configText.setOverrides(overrides);
                    }
                }

                String optionReferenceName = iceElement.attributeValue("engineering_option");
                if (optionReferenceName != null && ice != null && ice.hasEngineeringOptions()) {
                    ice.setSelectedEngineeringOption(optionReferenceName);
                }
            }
        }
    }

    /**
     * Implements the Command interface.
     * @return title
     */
    public String getTitle() {
        // Like getName and getErrorMessage, this gives callers of the Command interface null.
        return null;
    }

    /**
     * Implements the Command interface.
     * @return name
     */
    public String getName() {
        return null;
    }

    /**
     * Implements the Command interface.
     * @return error message
     */
    public String getErrorMessage() {
        return null;
    }
}
