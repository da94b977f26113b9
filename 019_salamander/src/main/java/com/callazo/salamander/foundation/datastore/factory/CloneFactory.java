/*
 * Copies an Equipment by round-tripping it through XML. EquipmentWriter serializes the original
 * into a fresh element, and the original's connection supplies a new instance of the same type,
 * version and locale. EquipmentReader then loads the element into that instance.
 * cloneEquipmentToString writes the clone back out as XML text. Any failure is printed and yields
 * null or an empty string.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class CloneFactory implements PDDConstants {
    /**
     * Returns null if any step throws; on success the clone always has the reference name
     * "equipment", whatever the original's name was.
     */
    public static Equipment cloneEquipment(Equipment equipmentInstance) {
        Equipment cloneEquipment = null;

        try {
            Element equipmentElement = Dom4JUtility.createDocument("equipment");
            EquipmentWriter writer = new EquipmentWriter(equipmentElement, equipmentInstance);
            writer.execute();

            SalConnection connection = equipmentInstance.getConnection();
            // Matching type, version and locale gives the reader a target of the same kind as the
            // element it came from.
            cloneEquipment = connection.getEquipment(equipmentInstance.getType(),
                    new EquipmentVersionHandler(equipmentInstance.getVersion()), equipmentInstance.getLocale());
            EquipmentReader reader = new EquipmentReader(equipmentElement, cloneEquipment);
            reader.execute();
            // Set after reading, so it replaces any name the reader loaded.
            cloneEquipment.setUniqueReferenceName("equipment");

            // wait 100 milliseconds
            Thread.sleep(100L);

        } catch (Exception e) {
            System.out.println("Failure in CloneFactory method cloneEquipment().  " + e.getMessage());
        }

        return cloneEquipment;
    }

    /**
     * The string is the clone, not the original, written out again, so it carries the reference
     * name "equipment"; any exception gives "".
     */
    public static String cloneEquipmentToString(Equipment equipmentInstance) {
        String equipmentAsString = "";
        try {
            // clone the equipment instance
            Equipment cloneEquipment = cloneEquipment(equipmentInstance);

            // write the clone instance as an XML string
            Element equipmentElement = Dom4JUtility.createDocument("equipment");
            EquipmentWriter writer = new EquipmentWriter(equipmentElement, cloneEquipment);
            writer.execute();
            equipmentAsString = equipmentElement.asXML();
        } catch (Exception e) {
            System.out.println("Failure in CloneFactory method cloneEquipmentToString().  " + e.getMessage());
        }
        return equipmentAsString;
    }
}
