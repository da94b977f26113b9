/*
 * Holds one attachment row with its binary data and hands saves, copies and deletes to
 * AttachmentMapper. Changing name or description through update, and every delete, bumps the
 * version of the owning equipment, which is looked up by id through EquipmentMapper.
 * Source-control values set by the setters (parent id and name, source id, comment) stay pending
 * until the next save, which records them as one source-control entry and then clears them.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.salamander.foundation.datastore.definitions.AttachmentDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;

public class AttachmentDefInstance implements AttachmentDef
{
	private SALCrossDatabase database;
    private long id;
    private long equipmentID;
    private String name;
    private String description;
	private byte[] data;
	private AttachmentIdentifier identifier;
	private String comment;
	private String fileName;
	/**
	 * parent_id, parent_name and source_id are pending values for the next source-control entry; a
	 * non-null parent_name is what marks them as set.
	 */
	private long parent_id;
    private String parent_name;
    private String source_id;

    public AttachmentDefInstance(SALCrossDatabase database)
    {
        this.database = database;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public String getDBTableName()
    {
        return database.attachmentTable.tableSchema.getName();
    }

    public long getEquipmentID()
    {
        return equipmentID;
    }

    /**
     * Only the id is kept; the equipment is looked up again on each getEquipment call.
     */
    public void setEquipment(EquipmentDef equipmentDef)
    {
        this.equipmentID = equipmentDef.getID();
    }

    public void setEquipmentID(long equipmentID)
    {
        this.equipmentID = equipmentID;
    }

    /**
     * Runs a query on every call; copy calls it three times.
     */
    public EquipmentDef getEquipment()
    {
        return EquipmentMapper.findByID(database, equipmentID);
    }

    /**
     * The version check runs before the fields change because it compares the new values with the
     * current ones; the increment happens before the save.
     */
    public void update(String fileName, String description)
    {
        if(shouldUpdateEquipmentVersion(fileName, description))
        {
            //Increment the Equipment versions
            incrementEquipmentVersions();
        }

        setName(fileName);
        setDescription(description);

        save();
    }

    private boolean shouldUpdateEquipmentVersion(String fileName, String description)
    {
        // Checks description first, then the new file name against the name field rather than
        // fileName; e.g. same description with name "a.pdf" replaced by "b.pdf" returns true.
        if(!this.description.equals(description))
        {
            return true;
        }

        if(!fileName.equals(getName()))
        {
            return true;
        }

        return false;
    }

    public void save()
    {
        try
        {
            // The source-control entry is written before the attachment row, and if it throws the
            // row is not saved.
            saveSourceControl();
            AttachmentMapper.save(database, this);
        }
        catch (DatabaseException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void saveSourceControl() throws DatabaseException
    {
        // Runs only after setParentName gave a non-null name; the pending fields are then reset,
        // parent_id to -1, so a second save does not record the same entry again.
        if(parent_name != null)
        {
        // Uses the current user from the database and the fileName and data fields as they stand.
        SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.Attachment,source_id, database.getCurrentUserName(),comment, fileName ,data);
            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }


    }

    public AttachmentDef copy(EquipmentDef equipmentDef)
    {
        try
        {
            // The comment joins the source equipment's reference name and its full version with a
            // hyphen after "Copied from: ".
            EquipmentVersionHandler equipmentVersionHandler = new EquipmentVersionHandler(getEquipment().getMajorVersion(), getEquipment().getMinorVersion());
            final String comment = "Copied from: " + getEquipment().getReferenceName() + "-" + equipmentVersionHandler.getFullVersion();
            // Creates a new attachment row on the target equipment with this one's description,
            // name, data and identifier; null is returned if the insert fails.
            return AttachmentMapper.createAttachment(database, equipmentDef,getDescription(),getName(), getData() , comment,getIdentifier());
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public void incrementEquipmentVersions()
    {
        getEquipment().incrementVersion();
    }

    public boolean delete()
    {
        try
        {
            // The version is incremented before the row is removed and stays incremented if the
            // delete then fails.
            incrementEquipmentVersions();
            AttachmentMapper.delete(database,id);
            return true;
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public AttachmentIdentifier getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(AttachmentIdentifier identifier)
	{
		this.identifier = identifier;
	}


	public void setComment(String comment)
	{
		this.comment = comment;
	}


	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}


	public String getFileName()
	{
		return this.fileName;
	}

	public void setParentID(long parent_id)
	{
		this.parent_id = parent_id;
	}

    public void setParentName(String parent_name)
    {
        this.parent_name = parent_name;
    }

    public void setSourceID(String sourceID)
    {
        this.source_id = sourceID;
    }


    @Override
    public String toString()
    {
        // Data goes through SALDefinitionUtility.dumpToStringForData instead of printing the raw
        // array.
        return "id=" + id +
                " equipmentID=" + equipmentID +
                " fileName='" + fileName + '\'' +
                " description=" + description +
                " name='" + name + '\'' +
                " identifier=" + identifier +
                " data=" + SALDefinitionUtility.dumpToStringForData(data) +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';
    }

    @Override
    public boolean equals(Object object)
    {
        if(!(object instanceof AttachmentDef))
            return false;

        AttachmentDef otherObject = (AttachmentDef)object;
        // identifier is compared with ==, so by reference; file name, comment and the pending
        // source-control fields take no part.
        return otherObject.getID() == this.id &&
                otherObject.getEquipmentID() == this.equipmentID &&
                otherObject.getIdentifier() == this.identifier &&
                SALDefinitionUtility.areEqual(otherObject.getDescription(), this.description) &&
                SALDefinitionUtility.areEqual(otherObject.getName(), this.name) &&
                SALDefinitionUtility.areEqual(otherObject.getData(), this.data);
    }
}
