package com.callazo.salamander.common.sal;

import com.callazo.green.common.salamander.EquipmentItem;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * This utility class provides ways to get data from an equipment.xml library via a connection.<br>
 * It reads the ccn properties of equipment, resolves real pic_types through the
 * pictype aliases and lists the available pic_types and equipment.<br>
 */

public class GetCcnProperties
{

    /**
     * Find the ccn properties for the input list of equipment and then return a list of ccn properties
     * @param connection The connection that has the equipment xml files
     * @param equipmentList The list of equipment
     * @return The list of ccn properties
     */
    public static List<CcnProperties> getCcnProperties(com.callazo.salamander.foundation.connection.SalConnection connection,
                                                       List<Equipment> equipmentList)
    {
        // Duplicates are removed only within one equipment. Properties shared by two equipment
        // appear once for each.
        List<CcnProperties> ccnProperties = new ArrayList<CcnProperties>();
        Iterator iterator = equipmentList.iterator();
        while(iterator.hasNext())
        {
            Equipment equipment = (Equipment) iterator.next();
            ccnProperties.addAll(getCcnProperties(connection, equipment));
        }

        return ccnProperties;
    }

    /**
     * Find the ccn properties for the input equipment and then return a vector of ccn properties.<br>
     * The properties of every ICE and of its engineering options are added once each.
     * @param connection The SAL connection
     * @param equipment Any equipment including the updatable items.
     * @return All the ccn properties
     */
    public static List<CcnProperties> getCcnProperties(com.callazo.salamander.foundation.connection.SalConnection connection,
                                                       Equipment equipment)
    {
        // Null equipment gives an empty list.
        List<CcnProperties> ccnPropertiesList = new Vector<CcnProperties>();
        if(equipment != null)
        {
            List<ICE> iceList = equipment.getAllIces();
            Iterator iterator = iceList.iterator();
            while(iterator.hasNext())
            {
                ICE ice = (ICE) iterator.next();
                CcnProperties iceCcnProperties = connection.getCcnProperties(ice);
                // An ICE's own properties are added before those of its engineering options, so
                // first occurrences keep that order.
                addUniqueCcnProperties(iceCcnProperties, ccnPropertiesList);

                if(ice.hasEngineeringOptions())
                {
                    List<EngineeringOption> optionList = ice.getEngineeringOptions();
                    Iterator optionIterator = optionList.iterator();
                    while(optionIterator.hasNext())
                    {
                        EngineeringOption option = (EngineeringOption) optionIterator.next();
                        CcnProperties optionCcnProperties = connection.getCcnProperties(option);
                        addUniqueCcnProperties(optionCcnProperties, ccnPropertiesList);
                    }
                }
            }
        }
        return ccnPropertiesList;
    }

    /**
     * Add to list if the item is not already in the list.
     * The data and hash code of an added item are cleared.
     * @param ccnProperties The properties to add
     * @param ccnPropertiesList The list of already added properties
     */
    public static void addUniqueCcnProperties(CcnProperties ccnProperties, List<CcnProperties> ccnPropertiesList)
    {
        if(isUniqueInList(ccnProperties, ccnPropertiesList))
        {
            // The stored item is the caller's object, so clearing its data and hash code below
            // also changes the instance held in the list. The uniqueness check runs before they
            // are cleared.
            ccnPropertiesList.add(ccnProperties);
            ccnProperties.setData("");
            ccnProperties.setHashCode("");
        }
    }

    /**
     * Is this set of properties already in the list?
     * @param ccnProperties The properties to check for
     * @param ccnPropertiesList The list to check against
     * @return true if the properties is not in the list
     */
    public static boolean isUniqueInList(CcnProperties ccnProperties, List<CcnProperties> ccnPropertiesList)
    {
        boolean isUnique = true;
        Iterator iterator = ccnPropertiesList.iterator();
        // Stops at the first match. The result is always the opposite of listContainsProperty,
        // which uses the same two-argument equals.
        while(iterator.hasNext() && isUnique)
        {
            CcnProperties myCcnProperties = (CcnProperties) iterator.next();
            if(ccnProperties.equals(myCcnProperties, false))
            {
                isUnique = false;
            }
        }
        return isUnique;
    }

    /**
     * Is the this ccn property in the list?
     * @param ccnProperties The properties to check for
     * @param ccnPropertiesList The list to check against
     * @return true if the properties is in the list
     */
    public static boolean listContainsProperty(CcnProperties ccnProperties, List<CcnProperties> ccnPropertiesList)
    {
        for(CcnProperties myCcnProperties : ccnPropertiesList)
        {
            if(ccnProperties.equals(myCcnProperties, false))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Given the input pic_type, iterate through the list of input connections to find the most
     * suitable real pic_type. We will use this match if present even though it can be older than
     * another match. We simply just want to match the input pic_type.<br>
     * <br>
     * If not match is found, this will return null!<br>
     *
     * @param connections The list of connections
     * @param rawPicType The pic_ype
     * @return The real pic_type
     */
    public static String getRealPicType(List<com.callazo.salamander.foundation.connection.SalConnection> connections, String rawPicType)
    {
        String realPicType = null;
        // Connections are tried in list order, and the first one that yields a pic_type wins.
        // Within a connection an exact pic_type found in its equipment info beats any alias.
        for (com.callazo.salamander.foundation.connection.SalConnection salConnection : connections)
        {
            try
            {
                // The base part is cut at the first dash and the version at the last dash. For
                // example, "ABC-X-12" gives base "ABC" and version "12".
                String versionlessPicType = getVersionlessPicType(rawPicType);
                List<Element> elementList = salConnection.getEquipmentInfoFromPicType(rawPicType);
                if(elementList.isEmpty() == false)
                {
                    realPicType = rawPicType;
                }
                else
                {
                    String rawVersionAsString = getVersionOfPicType(rawPicType);
                    // With no dash the version is null, and parseInt throws on it as it does on a
                    // non-numeric version. The catch below then moves on to the next connection.
                    int rawVersion = Integer.parseInt(rawVersionAsString);
                    Element pictypes = salConnection.getXmlTemplate("pictype_aliases");
                    List aliases = pictypes.elements("alias");
                    Iterator iterator = aliases.iterator();
                    // The first alias in document order whose base matches, ignoring case, and
                    // whose range covers the version is used. Both bounds are inclusive: min 10,
                    // max 20 accepts 10 and 20.
                    while(iterator.hasNext() && realPicType == null)
                    {
                        Element alias = (Element)iterator.next();
                        int min = Dom4JUtility.attributeValueAsInt(alias, "min");
                        int max = Dom4JUtility.attributeValueAsInt(alias, "max");
                        String aliasedPicType = alias.attributeValue("pictype");
                        String aliasedVersionlessPicType = getVersionlessPicType(aliasedPicType);
                        if(versionlessPicType.equalsIgnoreCase(aliasedVersionlessPicType))
                        {
                            if(rawVersion >= min)
                            {
                                if (rawVersion <= max)
                                {
                                    realPicType = aliasedPicType;
                                }
                            }
                        }
                    }
                }
                // Any exception in this connection skips straight to the next one.
                if(realPicType != null)
                {
                    return realPicType;
                }
            }
            catch(Exception e)
            {
                //ignore and try the next connection
            }
        }
        // Null when no connection gave a match.
        return realPicType;
    }

    /**
     * Get all available pic_types as a list. These are strings in the form "<pictype> (min, max)".
     * @param salConnection The SAL connection
     * @return The available pic_types, empty if they could not be read
     */
    public static List<String> getAvailablePicTypes(com.callazo.salamander.foundation.connection.SalConnection salConnection)
    {
        List<String> picTypes = new ArrayList<String>();
        // A failure part way through returns the entries already gathered, not an empty list.
        try
        {
            Element pictypes = salConnection.getXmlTemplate("pictype_aliases");
            List aliases = pictypes.elements("alias");
            for (Object element : aliases)
            {
                Element alias = (Element) element;
                int min = Dom4JUtility.attributeValueAsInt(alias, "min");
                int max = Dom4JUtility.attributeValueAsInt(alias, "max");
                String aliasedPicType = alias.attributeValue("pictype");
                // For example, pictype "ABC-3" with min 1 and max 5 becomes "ABC-3 (1, 5)".
                aliasedPicType = aliasedPicType + " (" + min + ", " + max + ")";
                picTypes.add(aliasedPicType);
            }
        }
        catch (Exception ex)
        {
            //do nothing
        }
        return picTypes;
    }

    /**
     * Get a list of all discoverable equipment from the connection.
     */
    public static List<EquipmentItem> getAvailableEquipment(com.callazo.salamander.foundation.connection.SalConnection salConnection)
    {
        List<EquipmentItem> equipments = new ArrayList<EquipmentItem>();
        // As with the pic_types, a failure returns whatever equipment was already added.
        try
        {
            List<Element> equipment = salConnection.getDiscoverableEquipment();
            boolean showVersionInMenu =  salConnection.getConnectionInfo().shouldShowEquipmentVersionInMenu();

            for (Element anEquipment : equipment)
            {
                String picType = anEquipment.attributeValue("pic_type");
                String referenceName = anEquipment.attributeValue("reference_name");
                String displayName = anEquipment.attributeValue("display_name");
                // Only restriction and major_version default to an empty string. The pic_type,
                // names and version may be null when absent.
                String restriction = anEquipment.attributeValue("restriction", "");
                String majorVersion = anEquipment.attributeValue("major_version","");
                String minorVersion = anEquipment.attributeValue("version");
                EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(majorVersion, minorVersion);
                String version = versionHandler.getFullVersion();
                equipments.add(new EquipmentItem(referenceName, displayName, version, picType, showVersionInMenu, restriction));
            }
        }
        catch (Exception ex)
        {
            //do nothing
        }
        return equipments;
    }

    /**
     * Return the version part of the pic type (based on last dash)
     */
    private static String getVersionOfPicType(String picType)
    {
        String version = null;
        try
        {
            // The last dash is used. No dash gives null, and a trailing dash as in "ABC-" gives
            // "".
            int dash = picType.lastIndexOf('-');
            if(dash > -1)
            {
                version = picType.substring(dash + 1, picType.length());
            }
        }
        catch(Exception ex)
        {
            //do nothing
        }
        return version;
    }

    /**
     * Get the base pic_type of the input pic_type.  This also works if the
     * input already has no version.  This also works if the version contains
     * any alpha characters since we search for the first dash.
     * @param picType The pic_type
     * @return The versionless part
     */
    public static String getVersionlessPicType(String picType)
    {
        String versionlessPicType = picType;
        // The first dash is used, and input without a dash comes back unchanged. A null pic_type
        // throws.
        int dash = picType.indexOf('-');
        if(dash > -1)
        {
            versionlessPicType = picType.substring(0, dash);
        }
        return versionlessPicType;
    }

}
