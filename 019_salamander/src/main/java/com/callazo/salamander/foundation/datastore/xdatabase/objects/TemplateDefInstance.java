/*
 * Holds one template (reference name, content bytes and Type) and writes it through
 * TemplateMapper, optionally followed by a source-control record. comment, parent_id, parent_name
 * and source_id are pending details for that record. Setting a non-null comment before save makes
 * save create one SourceControlDef of type Template from the current file name, data and database
 * user, after which the pending details are cleared. update bundles the name, data, comment and
 * source ID changes with that save.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

/**
 * An instance of {@code TemplateDef}.
 */
public class TemplateDefInstance implements TemplateDef
{
    /**
     * Instance of the driver used to interact with the database.
     */
    private SALCrossDatabase database;

    /**
     * This entry's ID in the database.
     */
    private long id;

    /**
     * A name referencing the object.
     */
    private String referenceName;

    /**
     * The file's data.
     */
    private byte data[];

    /**
     * The {@code TemplateDefs} content type.
     */
    private Type type;

    /**
     * Pending source-control details: a non-null comment is what triggers a record, and all four
     * are reset once one is written.
     */
    private String comment;
    private long parent_id;
    private String parent_name;
    private String source_id;

    public TemplateDefInstance(SALCrossDatabase oDatabase) {
        this.database = oDatabase;
    }

    @Override
    public long getID()
    {
        return this.id;
    }

    @Override
    public String getDBTableName()
    {
        return database.templateTable.tableSchema.getName();
    }

    public void setID( long newID )
    {
        this.id = newID;
    }

    @Override
    public String getReferenceName() {
        return this.referenceName;
    }

    @Override
    public void setReferenceName(String newReferenceName) {
        this.referenceName = newReferenceName;
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public void setData(byte[] newData) {
        this.data = newData;
    }

    @Override
    public Type getType() {
        return this.type;
    }

    @Override
    public void setType(Type newTemplateDefType) {
        this.type = newTemplateDefType;
    }

    @Override
    public void save() {
        try
        {
            // The template row is written before the source-control record. If it throws,
            // saveSourceControl is skipped and the pending details are kept.
            TemplateMapper.save(this.database, this);
            saveSourceControl();
        }
        catch ( DatabaseException e )
        {
            throw new RuntimeException( e );
        }
    }

    public void saveSourceControl() throws DatabaseException
    {
        // Runs only when a comment is pending. After a successful create, comment and the other
        // strings return to null and parent_id to -1, so a second save without a new comment
        // writes no further record. If createSourceControlDef throws, the pending values stay as
        // they were.
        if (comment != null)
        {
            SourceControlMapper.createSourceControlDef( this.database, this.parent_id, this.parent_name, SourceControlDef.Type.Template, this.source_id, this.database.getCurrentUserName(), this.comment, getFileName(), this.data );

            comment = null;
            parent_id = -1;
            parent_name = null;
            source_id = null;
        }
    }

    public String getFileName() {
        // Joins the reference name and the type's string form with a dot, for example reference
        // name "invoice" with a type printing as "html" gives "invoice.html", while a null type
        // gives "invoice.null".
        return this.referenceName +  "." + this.getType();
    }

    @Override
    public boolean delete() {
        boolean result = false;
        try {
            TemplateMapper.delete(this.database, this.id);
            result = true;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void update(String templateRefName, byte[] templateFileData, String comment) {
        this.setReferenceName(templateRefName);
        this.setData(templateFileData);
        this.setComment( comment );
        // The reference name doubles as the record's source ID. Parent ID and name are not set
        // here, so they keep earlier values: 0 and null on a new instance, or -1 and null after
        // the last record.
        this.setSourceID( templateRefName );
        this.save();
    }

    @Override
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    @Override
    public void setParentID(long parent_id)
    {
        this.parent_id = parent_id;
    }

    @Override
    public void setParentName(String parent_name)
    {
        this.parent_name = parent_name;
    }

    @Override
    public void setSourceID(String source_id)
    {
        this.source_id = source_id;
    }

    @Override
    public String toString()
    {
        return "id=" + id +
                " referenceName='" + referenceName + '\'' +
                " data=" + data +
                " type=" + type +
                " comment='" + comment + '\'' +
                " parent_id=" + parent_id +
                " parent_name='" + parent_name + '\'' +
                " source_id='" + source_id + '\'';
    }

    @Override
    public boolean equals( Object check )
    {
        if ( !(check instanceof TemplateDef) )
            return false;

        TemplateDef equalsObject = (TemplateDef)check;

        // Compares id, Type by reference, data and reference name; the pending source-control
        // details are left out.
        return (equalsObject.getID() == id) && 
                (equalsObject.getType() == type) &&
                SALDefinitionUtility.areEqual( equalsObject.getData(), data ) &&
                SALDefinitionUtility.areEqual( equalsObject.getReferenceName(), referenceName );
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, for example id 5
        // gives 5 and id 4294967297 (high 1, low 1) gives 0. Only id is used, and equals requires
        // equal ids, so equal objects share a hash.
        return (int)(id ^ (id >>> 32));
    }
}
