package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

/**
 * Factory for retrieving Schematic data from the Salamander data store
 *
 */
public abstract class SchematicFactory
{
    /**
     * Returns the schematic as a InputStream
     *
     *
     * @param equipReference
     * @param equipVersion
     * @param schematicType
     * @param crossDatabase
     * @return InputStream of the schematic, or null if there is none
     * @throws Exception
     */
    public static InputStream loadAsStream(String equipReference,
                                           String equipVersion,
                                           SchematicType schematicType,
                                           SALCrossDatabase crossDatabase) throws Exception
    {
        // This stays null when there is no base schematic of the requested type, so callers must
        // handle a null stream.
        ByteArrayInputStream drawingStream = null;
         // Construct a version handler with the appropriate version number
        EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipVersion);
        // Begin the process of retrieving the schematic information from the database
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(crossDatabase, equipReference,
                                                                                  versionHandler.getMajorVersion(),
                                                                                  versionHandler.getMinorVersion());
        // Only the SchematicIdentifier.base schematic is looked up, for the equipment found from
        // the reference name and from the major and minor parts of equipVersion.
        SchematicDef schematicDef = SchematicMapper.findByEquipmentIDAndSchematicIdentifierAndType(crossDatabase,
                                                      equipmentDef.getID(), SchematicIdentifier.base, schematicType);
        // Handle the retrieved schematic data as a stream
        if ( schematicDef != null )
        {
            byte[] schematicBytes = schematicDef.getData();
            // The bytes pass through a String using ISO-8859-1 for both decoding and encoding,
            // which maps every byte value one to one.
            String drawingAsString = new String(schematicBytes, StandardCharsets.ISO_8859_1);
            drawingStream = new ByteArrayInputStream(drawingAsString.getBytes(StandardCharsets.ISO_8859_1));
        }
        // The stream wraps an in-memory byte array, so closing it releases nothing that matters.
        return drawingStream;
    }

    /**
     *
     * @param equipReference
     * @param equipVersion
     * @param schematicType
     * @param crossDatabase
     * @return Document document containing schematic
     * @throws Exception
     */
    public static Document loadAsXML(String equipReference,
                                     String equipVersion,
                                     SchematicType schematicType,
                                     SALCrossDatabase crossDatabase) throws Exception
    {
        // When no schematic exists, the stream is null and is handed to loadDocument as it is.
        InputStream inputStream = loadAsStream(equipReference, equipVersion, schematicType, crossDatabase);
        XMLDocument xmlDoc = new XMLDocument();
        return xmlDoc.loadDocument(inputStream);
    }
}
