/*
 * Maps rows of the attachment table to AttachmentDefInstance objects and back.
 * extractAttachmentDef reads one row, and values builds the column assignments that add and save
 * both write. The find methods run selects through MapperSupport, with extractAttachmentDef as the
 * row mapper. createAttachment fills a new definition from an equipment, inserts it with add and
 * then calls saveSourceControl on it. Every method takes the SALCrossDatabase whose
 * attachmentTable names the columns.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objectmapping;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.Result;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.salamander.foundation.datastore.definitions.*;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.*;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.*;
import com.callazo.salamander.foundation.types.identifier.*;

import java.util.*;

/**
 * Reads and writes attachment rows (the AttachmentDef definitions of an equipment).
 */
public class AttachmentMapper {

    /**
     * Reads each column of one result row. The equipment id goes through MapperSupport.zeroIfNull,
     * while the attachment id is set as read. The stored identifier is turned back into an
     * AttachmentIdentifier with MapperSupport.toEnum, the reverse of the fromEnum used in values.
     */
    public static AttachmentDef extractAttachmentDef(SALCrossDatabase database, Result result) throws DatabaseException {
        AttachmentDefInstance definition = new AttachmentDefInstance(database);
        definition.setID(result.get(database.attachmentTable.attachmentID));
        definition.setEquipmentID(MapperSupport.zeroIfNull(result.get(database.attachmentTable.equipmentID)));
        definition.setName(result.get(database.attachmentTable.name));
        definition.setDescription(result.get(database.attachmentTable.description));
        definition.setData(result.get(database.attachmentTable.data));
        definition.setIdentifier(MapperSupport.toEnum(AttachmentIdentifier.class, result.get(database.attachmentTable.identifier)));
        definition.setFileName(result.get(database.attachmentTable.fileName));
        return definition;
    }

    /**
     * Lists every column written on insert or update except attachmentID, so the key is left to
     * the insert and is used by save only in its where clause. A column added here must also be
     * read in extractAttachmentDef, or it will not come back on a find.
     */
    private static SetExpression[] values(SALCrossDatabase database, AttachmentDef definition) {
        return new SetExpression[] {
            database.attachmentTable.equipmentID.set(definition.getEquipmentID()),
            database.attachmentTable.name.set(definition.getName()),
            database.attachmentTable.description.set(definition.getDescription()),
            database.attachmentTable.data.set(definition.getData()),
            database.attachmentTable.identifier.set(MapperSupport.fromEnum(definition.getIdentifier())),
            database.attachmentTable.fileName.set(definition.getFileName())
        };
    }

    public static void add(SALCrossDatabase database, AttachmentDefInstance definition) throws DatabaseException {
        // The insert returns the new key as a number. Storing it as the definition's id is what
        // lets save, delete and findByID reach the row later.
        definition.setID(database.insert(values(database, definition)).longValue());
    }

    public static void save(SALCrossDatabase database, AttachmentDef definition) throws DatabaseException {
        // Rewrites every column listed in values on the one row whose key equals the definition's
        // id.
        database.execute(database.buildUpdate(values(database, definition)).where(database.attachmentTable.attachmentID.eq(definition.getID())));
    }

    public static void delete(SALCrossDatabase database, long id) throws DatabaseException {
        database.execute(database.buildDelete(database.attachmentTable.tableSchema).where(database.attachmentTable.attachmentID.eq(id)));
    }

    /** The definition with this id; null for a null id or when there is none. */
    public static AttachmentDef findByID(SALCrossDatabase database, Long id) {
        if (id == null)
            return null;
        return MapperSupport.selectSingle(database, database.buildSelect(database.attachmentTable.allColumns()).where(database.attachmentTable.attachmentID.eq(id)),
                result -> extractAttachmentDef(database, result));
    }

    /**
     * Returns the attachments of one equipment in ascending attachment id order.
     */
    public static List<AttachmentDef> findByEquipment(SALCrossDatabase database, long id) {
        return MapperSupport.selectMultiple(database, database.buildSelect(database.attachmentTable.allColumns()).where(database.attachmentTable.equipmentID.eq(id)).orderBy(database.attachmentTable.attachmentID.asc()),
                result -> extractAttachmentDef(database, result));
    }

    public static AttachmentDef createAttachment(SALCrossDatabase database, EquipmentDef equipmentDef, String description,
                                                 String name, byte[] data, String comment,
                                                 AttachmentIdentifier identifier) throws DatabaseException {
        AttachmentDefInstance attachment = new AttachmentDefInstance(database);
        attachment.setEquipment(equipmentDef);
        attachment.setDescription(description);
        attachment.setName(name);
        // The name doubles as the file name, so both columns get the same value.
        attachment.setFileName(name);
        attachment.setData(data);
        attachment.setIdentifier(identifier);
        // The comment, parent id, parent name and source id are not among the columns in values,
        // so the insert does not write them to the row.
        attachment.setComment(comment);
        attachment.setParentID(equipmentDef.getID());
        attachment.setParentName(equipmentDef.getDBTableName());
        // String.valueOf gives identifier.toString(), or the text "null" when the identifier is
        // null.
        attachment.setSourceID(String.valueOf(identifier));
        // add runs before saveSourceControl, so the definition already holds its generated id when
        // that call is made.
        add(database, attachment);
        attachment.saveSourceControl();
        return attachment;
    }

}
