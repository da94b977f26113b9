package com.callazo.salamander.foundation.datastore.definitions;

import java.util.Date;

/**
 * Definition of a library record; the members are those its database implementation
 * (SourceControlDefInstance) provides.
 */
public interface SourceControlDef extends Identifiable {
    /** The kind of file a source-control entry keeps; getText is the name stored. */
    enum Type {
        Attachment, BacviewFile, Driver, EquipmentTouch, Graphic, Logic, LonMapping, ParseFile, Schematic,
        SelectionMapping, Template;

        public String getText() {
            return name();
        }
    }


    long getID();

    void setID(long newID);

    String getDBTableName();

    byte[] getData();

    void setData(byte[] newData);

    void save();

    long getParentID();

    void setParentID(long newParentID);

    String getParentName();

    void setParentName(String newParentName);

    String getUserName();

    void setUserName(String newUserName);

    Date getTimestamp();

    void setTimestamp(Date newTimestamp);

    void setTimestamp();

    String getFileName();

    void setFileName(String newFileName);

    String getType();

    void setType(Type newType);

    void setType(String newType);

    void setUser(String newUserName);

    String getUser();

    void setComment(String newComment);

    String getComment();

    void setSourceId(String newSourceID);

    String getSourceId();

    String getTableName();

    boolean delete();
}
