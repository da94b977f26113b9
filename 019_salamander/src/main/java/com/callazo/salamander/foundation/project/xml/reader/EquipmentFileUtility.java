package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.LogicResourceType;
import com.callazo.salamander.foundation.connection.ConnectionInteraction;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalEquipmentException;
import com.callazo.salamander.foundation.connection.SalException;
import com.callazo.salamander.foundation.project.Equipment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Shared helpers for creating an equipment from an element or an equipment file.
 */

public class EquipmentFileUtility
{
    /**
     * Creates an equipment from an element.
     *
     * @param equipmentElement The 'equipment' element.
     * @param connection the connection
     * @param getLatestVersion passed on to the connection when creating the equipment
     * @return equipment instance
     * @throws SalException if the equipment cannot be created.
     */
    public static Equipment loadEquipmentFromFile(Element equipmentElement, SalConnection connection, boolean getLatestVersion) throws SalException
    {
        try
        {
            // Any exception from the connection, not only SalException, is wrapped. The message
            // carries the equipment type attribute and the connection's unique identifier, and the
            // cause is kept.
            return connection.getEquipmentFromUserData(equipmentElement, getLatestVersion);
        }
        catch(Exception e)
        {
            throw new SalEquipmentException("Unable to create equipment of type '" +
                                            equipmentElement.attributeValue("type") +
                                            "' from sal file - " +
                                            connection.getConnectionInfo().getUniqueSalIdentifier(),
                                            e);
        }
    }


    /**
     * This will attempt to find the original library the equipment was loaded from.  If can't find it,
     * it will just use the latest version it loaded in it's place and show a warning.
     *
     * @param equipmentFile file
     * @param connectionList list of connections
     * @param logicApi api
     * @param connectionInteraction interactions
     * @return matching equipment
     * @throws SalEquipmentException if something fails
     */
    public static Equipment loadEquipmentFromFile(File equipmentFile,
                                                  List<SalConnection> connectionList,
                                                  LogicRendererAPI logicApi,
                                                  ConnectionInteraction connectionInteraction) throws SalEquipmentException
    {

        List<Equipment> equipmentList = new ArrayList<Equipment>();
        Equipment equipment;

        // open up the original file and get all the selection info
        Element equipmentElement = loadEquipmentSelectionsFromEquipmentFile(equipmentFile, logicApi);

        // find ALL the objects created from the original file.  It could exist in
        // multiple libraries.
        for (SalConnection salConnection : connectionList)
        {
            try
            {
                // Each library is asked for its latest version of the equipment. Null results and
                // libraries that throw are left out, so one failing library does not stop the
                // search.
                equipment = loadEquipmentFromFile(equipmentElement, salConnection, true);
                if (equipment != null)
                {
                    equipmentList.add(equipment);
                }
            }
            catch (SalException e)
            {
                // libraries that cannot create this equipment are skipped
            }
        }

        // Empty means no connection could build the equipment.
        if (equipmentList.isEmpty())
        {
            throw new SalEquipmentException(equipmentFile.getName() + " could not be found in the existing libraries.");
        }

        // The list is non-empty here, so findBestMatch always returns an equipment.
        equipment = findBestMatch(equipmentElement, equipmentList, connectionInteraction);

        // verify that the version doesn't exceed our current version
        EquipmentVersionHandler realVersionHandler = Dom4JUtility.getVersionFromPddElement(equipmentElement);
        EquipmentVersionHandler libraryVersionHandler = new EquipmentVersionHandler(equipment.getVersion());

        // A file saved with a newer version than the chosen library equipment is refused. Equal or
        // older versions load.
        if (realVersionHandler.compareTo(libraryVersionHandler) > 0)
        {
            throw new SalEquipmentException("Equipment failed to load! The library contains an older version that is incompatible.");
        }

        return equipment;
    }

    /**
     * Loads just the selections from the project file.
     *
     * @param equipmentFile the equipment to load
     * @param logicApi the api to access the file data
     * @return an element for the equipment_selections.xml
     * @throws SalEquipmentException if something fails
     */
    private static Element loadEquipmentSelectionsFromEquipmentFile(File equipmentFile, LogicRendererAPI logicApi) throws SalEquipmentException
    {
        ControlProgramDescriptor controlProgramDescriptor = logicApi.openControlProgram(equipmentFile);
        List<String> resourceKeys = controlProgramDescriptor.getResources(LogicResourceType.EquipmentBuilderInternal);

        for(String resourceKey : resourceKeys)
        {
            // Only this exact resource key is used. An entry with null bytes is skipped and
            // scanning continues.
            if("equipmentbuilder/equipment_selections.xml".equals(resourceKey))
            {
                byte[] resourceBytes = controlProgramDescriptor.getResource(resourceKey);
                if(resourceBytes != null)
                {
                    // Decoded with the platform default charset.
                    String equipmentSelectionsFileData = new String(resourceBytes);
                    return Dom4JUtility.loadXMLDocumentFromString(equipmentSelectionsFileData);
                }
            }
        }

        // Reached when the selections resource is absent or every matching entry had no bytes.
        throw new SalEquipmentException("The file " +equipmentFile.getName() +" was edited in another application and cannot be loaded.");
    }

    private static Equipment findBestMatch(Element equipmentElement, final List<Equipment> equipmentList, ConnectionInteraction connectionInteraction)
    {
        // check if the sal_id and version matches one of our libraries.  If not,
        // we will fallback to the latest version and send up a warning to the user.
        String equipmentSalID = equipmentElement.attributeValue("sal_id");
        String version = Dom4JUtility.getVersionFromPddElement(equipmentElement).getFullVersion();

        for(Equipment equipment : equipmentList)
        {
            String connectionSalID = equipment.getConnection().getConnectionInfo().getSalID();

            // The sal_id comparison ignores case. A file without sal_id never matches exactly and
            // always falls through to the latest-version choice.
            if((equipmentSalID != null) && (equipmentSalID.equalsIgnoreCase(connectionSalID)))
            {
                EquipmentVersionHandler pddVersionHandler         = new EquipmentVersionHandler(version);
                EquipmentVersionHandler equipmentVersionHandler   = new EquipmentVersionHandler(equipment.getVersion());

                // this is our best match
                if(pddVersionHandler.compareTo(equipmentVersionHandler) == 0)
                {
                    return equipment;
                }
            }
        }

        // if we got here, we didn't find it.  Let's just grab the latest version
        // and throw up a warning alert
        Equipment candidate = getLatestVersion(equipmentList);

        // Candidate is null only for an empty list, so the warning appears only when a substitute
        // is actually returned.
        if(candidate != null)
        {
            connectionInteraction.displayMessage("couldnt-find-original-library-warning");
        }

        return candidate;
    }

    /**
     * Returns null for an empty list. On equal versions the earlier entry is kept, because a later
     * one replaces it only when strictly greater.
     */
    private static Equipment getLatestVersion(List<Equipment> equipmentList)
    {
        Equipment candidate = null;

        for(Equipment equipment : equipmentList)
        {
            if(candidate == null)
            {
                candidate = equipment;
            }
            else
            {
                EquipmentVersionHandler candidateVersionHandler   = new EquipmentVersionHandler(candidate.getVersion());
                EquipmentVersionHandler equipmentVersionHandler   = new EquipmentVersionHandler(equipment.getVersion());

                if(equipmentVersionHandler.compareTo(candidateVersionHandler) > 0)
                {
                    candidate = equipment;
                }
            }
        }

        return candidate;
    }
}
