/*
 * Holds one source-control record in memory and hands it to SourceControlMapper for persistence:
 * file bytes, parent ID and name, user, timestamp, file name, type text, source ID and comment.
 * The SALCrossDatabase given to the constructor is kept for the object's life and is used by save,
 * delete and both table-name getters. Setters only change fields; nothing reaches the database
 * until save is called, and delete removes the row by the current id. The user name is a single
 * field reached through two pairs of accessors, getUser/setUser and getUserName/setUserName.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Calendar;
import java.util.Date;

/**
 * An instance of {@code SourceControlDef}.
 */
public class SourceControlDefInstance implements SourceControlDef {
    /**
     * Instance of the driver used to interact with the database.
     */
    private SALCrossDatabase database;

    /**
     * This entry's ID in the database.
     */
    private long id;

    /**
     * The file's data as byte array.
     */
    private byte data[];

    /**
     * The ID of the parent.
     */
    private long parentID;

    /**
     * The name of the parent.
     */
    private String parentName;

    /**
     * The user who is making the change.
     */
    private String userName;

    /**
     * The timestamp of the change.
     */
    private Date timestamp;

    /**
     * The file name of this entry.
     */
    private String fileName;

    /**
     * The definition type of a change item.
     */
    private String type;

    /**
     * The source ID for identifying changes.
     */
    private String sourceID;

    /**
     * The comment to describe the item.
     */
    private String userComment;

    /**
     * The database is the only constructor argument; id starts at 0 and every other field at null
     * until it is set or filled in by the mapper.
     */
    public SourceControlDefInstance (SALCrossDatabase newDatabase) {
        this.database = newDatabase;
    }

    @Override
    public long getID()
    {
        return this.id;
    }

    public void setID(long newID) {
        this.id = newID;
    }

    @Override
    public String getDBTableName() {
        // Returns the same name as getTableName below, taken from the source-control table's
        // schema.
        return database.sourceControlTable.tableSchema.getName();
    }

    @Override
    public byte[] getData() {
        return this.data;
    }

    @Override
    public void setData(byte[] newData) {
        this.data = newData;
    }

    /**
     * A DatabaseException is rethrown unchecked, so the caller can tell whether the save
     * succeeded.
     */
    @Override
    public void save() {
        try {
            SourceControlMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getParentID() {
        return this.parentID;
    }

    @Override
    public void setParentID(long newParentID) {
        this.parentID = newParentID;
    }

    @Override
    public String getParentName() {
        return this.parentName;
    }

    @Override
    public void setParentName(String newParentName) {
        this.parentName = newParentName;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public void setUserName(String newUserName)
    {
        this.userName = newUserName;
    }

    @Override
    public Date getTimestamp() {
        return this.timestamp;
    }

    @Override
    public void setTimestamp(Date newTimestamp) {
        this.timestamp = newTimestamp;
    }

    @Override
    public void setTimestamp() {
        // Drop the milliseconds from the current time.
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance reads the current moment, and zeroing only MILLISECOND turns, for
        // example, 10:15:30.742 into 10:15:30.000 while the seconds and larger fields stay as
        // read.
        cal.set( Calendar.MILLISECOND, 0 );
        this.timestamp = cal.getTime();
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public void setFileName(String newFileName) {
        this.fileName = newFileName;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public void setType(Type newType) {
        // Stores the enum's text form from getText, so getType returns a String whichever overload
        // was used; setType(String) below stores its argument unchanged.
        this.type = newType.getText();
    }

    @Override
    public void setType(String newType) {
        this.type = newType;
    }

    @Override
    public void setUser(String newUserName) {
        // Writes the same userName field as setUserName, so whichever of the two setters runs last
        // wins.
        this.userName = newUserName;
    }

    @Override
    public String getUser() {
        return this.userName;
    }

    @Override
    public void setComment(String newComment) {
        this.userComment = newComment;
    }

    @Override
    public String getComment() {
        return this.userComment;
    }

    @Override
    public void setSourceId(String newSourceID) {
        this.sourceID = newSourceID;
    }

    @Override
    public String getSourceId() {
        return this.sourceID;
    }

    @Override
    public String getTableName() {
        return this.database.sourceControlTable.tableSchema.getName();
    }

    @Override
    public boolean delete() {
        // Starts false and becomes true only once the mapper's delete returns without a
        // DatabaseException; on that exception the stack trace is printed and false is returned
        // instead of propagating it, while other runtime exceptions are not caught here.
        boolean result = false;
        try {
            SourceControlMapper.delete(this.database, this.id);
            result = true;
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        // The timestamp appears twice, first as epoch milliseconds in parentheses (or the word
        // null) and then through Date.toString; data is rendered by
        // SALDefinitionUtility.dumpToStringForData.
        return "id=" + id +
               " data=" + SALDefinitionUtility.dumpToStringForData( data ) +
               " parentID=" + parentID +
               " parentName='" + parentName + '\'' +
               " userName='" + userName + '\'' +
               " timestamp= (" + (timestamp != null ? String.valueOf( timestamp.getTime() ) : "null") + ") " + timestamp +
               " fileName='" + fileName + '\'' +
               " type='" + type + '\'' +
               " sourceID='" + sourceID + '\'' + 
               " userComment='" + userComment + '\'';
    }

    @Override
    public boolean equals( Object check )
    {
        if ( !(check instanceof SourceControlDef) )
            return false;

        SourceControlDef equalsObject = (SourceControlDef)check;

        // Compares against any SourceControlDef through its getters, so an object of another
        // implementing class can be equal; id and parent ID are compared as primitives and the
        // remaining eight values through SALDefinitionUtility.areEqual.
        return (equalsObject.getID() == id) &&
               (equalsObject.getParentID() == parentID) &&
               SALDefinitionUtility.areEqual( equalsObject.getTimestamp(), timestamp ) &&
                SALDefinitionUtility.areEqual( equalsObject.getParentName(), parentName ) &&
                SALDefinitionUtility.areEqual( equalsObject.getUser(), userName ) &&
                SALDefinitionUtility.areEqual( equalsObject.getFileName(), fileName ) &&
                SALDefinitionUtility.areEqual( equalsObject.getType(), type ) &&
                SALDefinitionUtility.areEqual( equalsObject.getSourceId(), sourceID ) &&
                SALDefinitionUtility.areEqual( equalsObject.getComment(), userComment ) &&
                SALDefinitionUtility.areEqual( equalsObject.getData(), data );
    }
}
